// Stand-in for Cling's org.fourthline.cling.transport.impl.StreamServerConfigurationImpl, which jUPnP
// 2.7.1 does not have: the settings of the StreamServerImpl stand-in (listen port, backlog).
package org.jupnp.transport.impl;

import org.jupnp.transport.spi.StreamServerConfiguration;

public class StreamServerConfigurationImpl implements StreamServerConfiguration {
    private final int listenPort;
    private final int tcpConnectionBacklog;

    // listenPort 0: any free port
    public StreamServerConfigurationImpl(int listenPort) {
        this(listenPort, 0);
    }

    public StreamServerConfigurationImpl(int listenPort, int tcpConnectionBacklog) {
        this.listenPort = listenPort;
        this.tcpConnectionBacklog = tcpConnectionBacklog;
    }

    @Override
    public int getListenPort() {
        return listenPort;
    }

    public int getTcpConnectionBacklog() {
        return tcpConnectionBacklog;
    }
}
