package com.evvera.upnp.openhome.service;

import com.evvera.upnp.stream.StreamResource;

import java.net.InetAddress;
import java.net.URI;

import org.jupnp.model.action.ActionException;

import standin.tidal.TidalApiStandIn;

/**
 * Run by CredentialsRulesTest in a JVM of its own, started with the API host name pointed at
 * 127.0.0.1 and the stand-in's certificate trusted: the Tidal provider against the API stand-in.
 * Prints each failed check and exits 1 if there is one. args: keystore, store password.
 */
public class TidalApiRun {

    static int failures = 0;

    static void check(boolean ok, String what) {
        System.out.println((ok ? "ok: " : "FAILED: ") + what);
        if (!ok)
            failures++;
    }

    public static void main(String[] args) throws Exception {
        TidalApiStandIn api = new TidalApiStandIn(TidalCredentialsProvider.API_TOKEN, "http://10.88.1.1:9/tidal");
        api.start(InetAddress.getByName("127.0.0.1"), 443, args[0], args[1]);
        try {
            TidalCredentialsProvider provider = new TidalCredentialsProvider(null);

            String error = null;
            try {
                provider.loginImpl(TidalApiStandIn.USER, "wrong");
            } catch (RuntimeException e) {
                error = e.getMessage();
            }
            // the JDK's HTTP client drops the body of a 401 to a streamed POST: the status is what is left
            check(error != null && error.contains("401"), "a wrong password is refused: " + error);

            String session = provider.loginImpl(TidalApiStandIn.USER, TidalApiStandIn.PASSWORD);
            check(session != null && !session.isEmpty(), "login gives a session: " + session);
            check(TidalApiStandIn.COUNTRY.equals(provider.getData()), "the country code is the provider's data");

            String didl = "<DIDL-Lite><item><res>tidal://track?version=1&amp;trackId=123</res></item></DIDL-Lite>";
            StreamResource resource = provider.rewriteUrlMetadata(null, null, new URI("tidal://track?version=1&trackId=123"), didl);
            check(resource.getUrl().equals("http://10.88.1.1:9/tidal/123-lossless.flac"), "stream URL of the default quality: " + resource.getUrl());
            check(resource.getMetadata().contains("<res>http://10.88.1.1:9/tidal/123-lossless.flac</res>"), "metadata carries the stream URL: " + resource.getMetadata());

            provider.setAudioQuality("HIGH");
            resource = provider.rewriteUrlMetadata(null, null, new URI("tidal://track?trackId=456"), "");
            check("HIGH".equals(api.lastSoundQuality) && resource.getUrl().endsWith("456-high.m4a"), "the audio quality reaches the API: " + resource.getUrl());

            // through the service: Set cannot decrypt (the key is hidden), Login then reaches the API and is refused
            CredentialsService service = CredentialsRulesTest.credentialsService(null);
            int before = api.logins;
            service.set(TidalCredentialsProvider.ID, TidalApiStandIn.USER, new byte[] {1, 2, 3});
            CredentialsProvider p = service.getAction(TidalCredentialsProvider.ID);
            check(!p.getStatus().isEmpty(), "Set reports the decryption failure: " + p.getStatus());
            try {
                service.login(TidalCredentialsProvider.ID);
                check(false, "login without a decrypted password fails");
            } catch (ActionException e) {
                check(e.getErrorCode() == 801 && api.logins == before + 1, "Login reached the API and failed with 801: " + e.getMessage());
            }
        } finally {
            api.stop();
        }
        System.exit(failures == 0 ? 0 : 1);
    }
}
