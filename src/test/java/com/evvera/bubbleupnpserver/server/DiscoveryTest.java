/*
 * Builds one Main over a temporary data directory and, through reflection, installs it and freshly
 * loaded Options in Main's static fields. It then feeds hand-built jupnp RemoteDevices to
 * ClientDeviceDiscovery and checks which are listed as renderers or media servers. It also calls
 * Main's private discoverLANIPAddress with chosen bind addresses, interfaces and default route.
 * Both tests reach the network layer only through a dynamic-proxy UpnpService whose getRouter
 * returns a test-supplied NetworkRouter.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evvera.common.utils.DefaultMediaServerContext;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jupnp.UpnpService;
import org.fourthline.cling.bridge.BridgeUpnpService;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.transport.NetworkRouter;
import org.junit.BeforeClass;
import org.junit.Test;

// discovery's exclusions, and the LAN address chosen from the default route
public class DiscoveryTest {
    /**
     * Shared by both tests; lanAddress replaces its _upnpService on every call.
     */
    private static Main main;

    @BeforeClass
    public static void setUpMain() throws Exception {
        File dataDir = Files.createTempDirectory("discovery").toFile();
        main = new Main(new String[]{"-dataDir", dataDir.getPath()});
        // Puts the instance and its options where Main's static accessors read them, since no
        // launcher runs here.
        setStatic("_instance", main);
        setStatic("_options", Options.load(dataDir.getPath()));
    }

    private static void setStatic(String name, Object value) throws Exception {
        // Static fields, so the instance argument of set is null.
        Field field = Main.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static UpnpService upnpService(final NetworkRouter router) {
        // getRouter returns the given router and every other method returns null; a method with a
        // primitive return type would throw NullPointerException when the proxy's null is unboxed.
        return (UpnpService) Proxy.newProxyInstance(DiscoveryTest.class.getClassLoader(), new Class[]{UpnpService.class},
                (proxy, method, args) -> method.getName().equals("getRouter") ? router : null);
    }

    /**
     * Builds a device whose UDN is name + "-udn", so the tests look up "tv-udn" and the like. Each
     * service name becomes a UDA service type and id with descriptor, control and event URIs under
     * /name. With a null manufacturerUrl the manufacturer details carry no URL.
     */
    private static RemoteDevice device(String name, DeviceType type, String manufacturerUrl, String... services) throws Exception {
        List<RemoteService> list = new ArrayList<>();
        for (String service : services) {
            list.add(new RemoteService(new UDAServiceType(service), new UDAServiceId(service),
                    URI.create("/" + service + ".xml"), URI.create("/" + service + "/control"), URI.create("/" + service + "/event")));
        }
        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(new UDN(name + "-udn"), 1800,
                new URL("http://10.88.2.9:1234/" + name + ".xml"), null, InetAddress.getByName("10.88.2.1"));
        DeviceDetails details = new DeviceDetails(name, manufacturerUrl == null ? new ManufacturerDetails("maker") : new ManufacturerDetails("maker", manufacturerUrl),
                new ModelDetails("model"), (String) null, (String) null);
        return new RemoteDevice(identity, type, details, list.toArray(new RemoteService[0]));
    }

    @Test
    public void excludedDevicesAreNotListed() throws Exception {
        // The bridge's service has a null router; the URL points at port 1 on loopback.
        ClientDeviceDiscovery discovery = new ClientDeviceDiscovery(
                new BridgeUpnpService(upnpService(null), new URL("http://127.0.0.1:1")), main.getOptions(), new DefaultMediaServerContext());
        DeviceType renderer = new UDADeviceType("MediaRenderer", 1);
        DeviceType server = new UDADeviceType("MediaServer", 1);

        // The asserts below show what each addition yields: sonos and gateway are listed nowhere,
        // linn is not a renderer, plain (AVTransport only) is not listed, tv and both are
        // renderers, and nas is the only media server.
        discovery.remoteDeviceAdded(null, device("sonos", Constants.DEVICE_TYPE_SONOS_ZONEPLAYER, null, "RenderingControl", "ContentDirectory"));
        discovery.remoteDeviceAdded(null, device("gateway", Constants.DEVICE_TYPE_HOME_AUTOMATION_GATEWAY, null, "RenderingControl"));
        discovery.remoteDeviceAdded(null, device("linn", renderer, "http://www.linn.co.uk", "RenderingControl"));
        discovery.remoteDeviceAdded(null, device("plain", renderer, null, "AVTransport"));
        discovery.remoteDeviceAdded(null, device("tv", renderer, "http://maker.example", "RenderingControl", "AVTransport"));
        discovery.remoteDeviceAdded(null, device("nas", server, null, "ContentDirectory", "ConnectionManager"));
        discovery.remoteDeviceAdded(null, device("both", renderer, null, "RenderingControl", "ContentDirectory"));

        // the devices are handled in order on one thread: wait for the last one
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 seconds; if "both" never appears the asserts below fail
        // rather than the loop.
        while (discovery.getRendererById("both-udn") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }

        // Exactly two renderers, which the next lines show are tv and both.
        assertEquals(2, discovery.getRenderers().size());
        assertNotNull(discovery.getRendererById("tv-udn"));
        assertNotNull(discovery.findRendererClientDevice("both-udn"));
        assertEquals(1, discovery.getMediaServers().size());
        assertEquals("nas", discovery.getMediaServerById("nas-udn").getFriendlyName());
        // both offers ContentDirectory yet is a renderer type, and it is not listed as a media
        // server.
        assertNull(discovery.getMediaServerById("both-udn"));
        assertNull(discovery.getMediaServerById("sonos-udn"));
        assertNull(discovery.getRendererById("linn-udn"));
        assertNull(discovery.getRendererById("gateway-udn"));
        // the settings of a listed device are kept by UDN
        assertNotNull(main.getOptions().getRendererDeviceOptions("tv-udn"));
    }

    private String lanAddress(final InetAddress[] bindAddresses, final List<NetworkInterface> interfaces, String routeLocal) throws Exception {
        NetworkRouter router = new NetworkRouter(null, null) {
            @Override
            public InetAddress[] getBindAddresses() {
                return bindAddresses;
            }

            @Override
            public List<NetworkInterface> getNetworkInterfaces() {
                return interfaces;
            }
        };
        Field field = Main.class.getDeclaredField("_upnpService");
        field.setAccessible(true);
        // Replaces the proxy set by an earlier call, so each call sees only its own addresses.
        field.set(main, upnpService(router));
        Method method = Main.class.getDeclaredMethod("discoverLANIPAddress", com.evvera.common.utils.NetworkUtils.DefaultRoute.class);
        method.setAccessible(true);
        return (String) method.invoke(main, routeLocal == null ? null : new com.evvera.common.utils.NetworkUtils.DefaultRoute(routeLocal, "10.88.2.254"));
    }

    @Test
    public void lanAddressChoice() throws Exception {
        InetAddress[] addresses = {InetAddress.getByName("203.0.113.7"), InetAddress.getByName("10.88.2.1"), InetAddress.getByName("192.168.5.5")};
        List<NetworkInterface> none = Collections.emptyList();

        // the route's local end is a site-local bind address: that one
        assertEquals("10.88.2.1", lanAddress(addresses, none, "10.88.2.1"));
        assertEquals("192.168.5.5", lanAddress(addresses, none, "192.168.5.5"));
        // a public bind address is not taken from the route: the first bind address
        assertEquals("203.0.113.7", lanAddress(addresses, none, "203.0.113.7"));
        // no route: the first bind address
        assertEquals("203.0.113.7", lanAddress(addresses, none, null));

        // the route's interface has only loopback addresses: the first bind address
        NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        // Skipped when no interface holds the loopback address; the route's local end is then
        // given as an interface name rather than an address.
        if (loopback != null) {
            assertEquals("203.0.113.7", lanAddress(addresses, Collections.singletonList(loopback), loopback.getName()));
        }
    }
}
