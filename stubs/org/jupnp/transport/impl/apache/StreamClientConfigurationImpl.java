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

    private int maxTotalConnections = 1024;
    private int maxTotalPerRoute = 100;
    private int socketBufferSize = -1;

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

    public StreamClientConfigurationImpl(ExecutorService timeoutExecutorService, int timeoutSeconds) {
        super(timeoutExecutorService, timeoutSeconds);
    }

    public int getMaxTotalConnections() {
        return maxTotalConnections;
    }

    public void setMaxTotalConnections(int maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
    }

    public int getMaxTotalPerRoute() {
        return maxTotalPerRoute;
    }

    public void setMaxTotalPerRoute(int maxTotalPerRoute) {
        this.maxTotalPerRoute = maxTotalPerRoute;
    }

    public int getSocketBufferSize() {
        return socketBufferSize;
    }

    // -1: the HTTP client's own
    public void setSocketBufferSize(int socketBufferSize) {
        this.socketBufferSize = socketBufferSize;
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
