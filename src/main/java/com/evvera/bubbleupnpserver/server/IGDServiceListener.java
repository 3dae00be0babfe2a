package com.evvera.bubbleupnpserver.server;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.registry.Registry;
import org.jupnp.support.igd.PortMappingListener;
import org.jupnp.support.model.PortMapping;

/**
 * Waits for the WAN IP (or PPP) connection service of an internet gateway device, found the way
 * jUPnP support's PortMappingListener finds it, and counts the latch down when it is there.
 */
public class IGDServiceListener extends PortMappingListener {
    private static final Logger log = Logger.getLogger(IGDServiceListener.class.getName());

    private final CountDownLatch latch;
    private volatile Service connectionService;

    public IGDServiceListener(CountDownLatch latch) {
        super(new PortMapping[0]);
        this.latch = latch;
    }

    @Override
    public synchronized void deviceAdded(Registry registry, Device device) {
        if (connectionService != null) {
            return;
        }
        Service service = discoverConnectionService(device);
        if (service == null) {
            return;
        }
        log.info("found IGD connection service: " + service.getServiceType() + " on " + device.getDetails().getFriendlyName());
        connectionService = service;
        latch.countDown();
    }

    @Override
    public synchronized void deviceRemoved(Registry registry, Device device) {
    }

    @Override
    public synchronized void beforeShutdown(Registry registry) {
    }

    public Service getConnectionService() {
        return connectionService;
    }
}
