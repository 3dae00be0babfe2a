package com.evvera.bubbleupnpserver.server;

import com.evvera.common.utils.HttpUtils;

import java.util.Locale;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

// checks with the probe service whether this server's HTTP port answers from the internet (MediaProbe's cloud probe)
public class ExternalConnectivity {
    private static final Logger log = Logger.getLogger(ExternalConnectivity.class.getName());

    // the HTTP status that the service answers ("200": reachable), or the error
    public static String doExternalConnectivityTest(String protocol) {
        Options options = Main.getInstance().getOptions();
        HttpGet get = new HttpGet(String.format(Locale.ROOT, "%s/connectivitytest?protocol=%s&port=%d",
                "https://probe-service.example:58052", protocol, options.getHttpPort()));
        HttpUtils.setTimeout(get, 10000);
        try {
            HttpResponse response = Main.getInstance().getHttpClient().execute(get);
            EntityUtils.consumeQuietly(response.getEntity());
            return String.valueOf(response.getStatusLine().getStatusCode());
        } catch (Exception e) {
            log.warning("external connectivity test failed: " + e);
            return e.toString();
        } finally {
            get.releaseConnection();
        }
    }
}
