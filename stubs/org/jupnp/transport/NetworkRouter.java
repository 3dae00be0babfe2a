// Stand-in for the router of the Cling that the program was written for, on top of jUPnP 2.7.1's
// RouterImpl: it gives its network address factory (getNetworkAddressFactory, and the bind addresses
// and interfaces as the arrays and lists Cling gave), sends a stream request without a checked
// exception (null when it fails), and lets NoNetworkException out of startup() as Cling did.
package org.jupnp.transport;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.NoNetworkException;

public class NetworkRouter extends RouterImpl {
    private static final Logger log = Logger.getLogger(NetworkRouter.class.getName());

    public NetworkRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory) {
        super(configuration, protocolFactory);
    }

    public NetworkAddressFactory getNetworkAddressFactory() {
        return networkAddressFactory;
    }

    public InetAddress[] getBindAddresses() {
        List<InetAddress> addresses = new ArrayList<>();
        for (Iterator<InetAddress> it = networkAddressFactory.getBindAddresses(); it.hasNext(); ) {
            addresses.add(it.next());
        }
        return addresses.toArray(new InetAddress[0]);
    }

    public List<NetworkInterface> getNetworkInterfaces() {
        List<NetworkInterface> interfaces = new ArrayList<>();
        for (Iterator<NetworkInterface> it = networkAddressFactory.getNetworkInterfaces(); it.hasNext(); ) {
            interfaces.add(it.next());
        }
        return interfaces;
    }

    @Override
    public StreamResponseMessage send(StreamRequestMessage msg) {
        try {
            return super.send(msg);
        } catch (RouterException e) {
            log.warning("cannot send " + msg + ": " + e);
            return null;
        }
    }

    @Override
    public void handleStartFailure(InitializationException ex) throws InitializationException {
        if (ex instanceof NoNetworkException) {
            throw ex;
        }
        super.handleStartFailure(ex);
    }
}
