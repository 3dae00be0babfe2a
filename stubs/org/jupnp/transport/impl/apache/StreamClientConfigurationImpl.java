// Stand-in for Cling's org.fourthline.cling.transport.impl.apache.StreamClientConfigurationImpl, which
// jUPnP 2.7.1 does not have: the settings of the Apache HttpClient stream client stand-in.
package org.jupnp.transport.impl.apache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jupnp.model.ServerClientTokens;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;

public class StreamClientConfigurationImpl extends AbstractStreamClientConfiguration {
    // the product token of the User-Agent header (Cling's UserConstants, which jUPnP made final)
    public static String PRODUCT_TOKEN_NAME = null;
    public static String PRODUCT_TOKEN_VERSION = null;

    private final int maxTotalConnections = 1024;
    private final int maxTotalPerRoute = 100;

    // requests run on a pool of their own
    public StreamClientConfigurationImpl() {
        this(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "upnp-stream-client");
            t.setDaemon(true);
            return t;
        }));
    }

    public StreamClientConfigurationImpl(ExecutorService timeoutExecutorService) {
        super(timeoutExecutorService);
    }

    public int getMaxTotalConnections() {
        return maxTotalConnections;
    }

    public int getMaxTotalPerRoute() {
        return maxTotalPerRoute;
    }

    @Override
    public String getUserAgentValue(int majorVersion, int minorVersion) {
        ServerClientTokens tokens = new ServerClientTokens(majorVersion, minorVersion);
        if (PRODUCT_TOKEN_NAME != null) {
            tokens.setProductName(PRODUCT_TOKEN_NAME);
            tokens.setProductVersion(PRODUCT_TOKEN_VERSION);
        }
        return tokens.toString();
    }
}
