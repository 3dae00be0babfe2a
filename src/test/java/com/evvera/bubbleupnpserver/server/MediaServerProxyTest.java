/*
 * Checks end to end that a proxied media server is republished under a new UDN and that its item
 * links point at this program's stream URLs. Three UPnP services have separate roles: serverSide
 * announces the MediaServerStandIn device, program runs ClientDeviceDiscovery and hosts the
 * republished copy, and control browses and searches that copy over the network. The static fields
 * join the test to its helpers: find polls a registry, and run calls ContentDirectory actions on
 * whatever device proxy holds, so proxy must be set before run is used. The test is skipped unless
 * an interface that is up has an address with the expected prefix.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.*;

import com.evvera.common.utils.DefaultMediaServerContext;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;

import java.lang.reflect.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.link.proxy.CombinedDescriptorBinder;
import org.junit.Assume;
import org.junit.Test;
import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.*;

import standin.mediaserver.MediaServerStandIn;
import standin.renderer.AVRendererStandIn;

// The media server proxy with the stand-in media server; multicasts: only beside a 10.88.x.x address (test namespace)
public class MediaServerProxyTest {
    /**
     * Client side, used by run and by the final disappearance check; assigned in proxy and shut
     * down in its finally block.
     */
    static UpnpService control;
    /**
     * Republished device as seen by control; run sends every action to its ContentDirectory
     * service.
     */
    static RemoteDevice proxy;
    /**
     * One context builds the program's discovery and HTTP server and also encodes the expected
     * tokens, so the asserted URLs line up with the produced ones.
     */
    static final DefaultMediaServerContext CONTEXT = new DefaultMediaServerContext();

    /**
     * Polls until the device is present (present true) or absent (present false), for at most 150
     * rounds of 200 ms, about 30 seconds. Returns the device, or null when absence was awaited,
     * and throws AssertionError on timeout.
     */
    static RemoteDevice find(UpnpService upnp, UDN udn, boolean present) throws Exception {
        // The sleep sits in the update clause, so it also runs after the last unmatched round
        // before the loop ends.
        for (int i = 0; i < 150; i++, Thread.sleep(200)) {
            if ((upnp.getRegistry().getRemoteDevice(udn, true) != null) == present)
                return upnp.getRegistry().getRemoteDevice(udn, true);
            // Sends a search with a 1-second MX on rounds 10, 30, 50 and so on.
            if (i % 20 == 10)
                upnp.getControlPoint().search(1);
        }
        throw new AssertionError(udn + (present ? " not found" : " not gone"));
    }

    // "title URL" of the items
    static List<String> run(String action, String id, String flag, String start, String count) throws Exception {
        // Looks up the action on the proxy's ContentDirectory service, so proxy must already be
        // set.
        ActionInvocation inv = new ActionInvocation(proxy.findService(new UDAServiceType("ContentDirectory")).getAction(action));
        boolean browse = action.equals("Browse");
        // Browse and Search share the last four arguments and differ only in the first two names,
        // so id is the ObjectID or ContainerID and flag is the BrowseFlag or SearchCriteria. Names
        // and values alternate, hence the step of two.
        String[] in = {browse ? "ObjectID" : "ContainerID", id, browse ? "BrowseFlag" : "SearchCriteria", flag, "Filter", "*", "SortCriteria", "",
                "StartingIndex", start, "RequestedCount", count};
        for (int i = 0; i < in.length; i += 2)
            inv.setInput(in[i], in[i + 1]);
        // Runs on the calling thread, so output or failure is ready when it returns.
        new ActionCallback.Default(inv, control.getControlPoint()).run();
        assertNull(inv.getFailure());
        List<String> found = new ArrayList<>();
        // Keeps items only, each as its title, a space and its first resource URI; get(0) throws
        // for an item without resources.
        for (DIDLItem i : DIDLLite.create(inv.getOutput("Result").toString()).getItems())
            found.add(i.getTitle() + " " + i.getResources().get(0).getURI());
        return found;
    }

    @Test
    public void proxy() throws Exception {
        // Takes the first matching address on an up interface and limits jUPnP to that interface
        // by name; the property is set before any UpnpService starts.
        String host = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (host == null && ni.isUp() && a.getHostAddress().startsWith("10.88.")) {
                    host = a.getHostAddress();
                    System.setProperty("org.jupnp.network.useInterfaces", ni.getName());
                }
        Assume.assumeTrue(host != null);
        String dataDir = Files.createTempDirectory("proxy").toString();
        // Main's static _instance and _options are filled by reflection so
        // Main.getInstance().getOptions() returns options backed by the temporary data directory.
        for (String name : new String[]{"_instance", "_options"}) {
            Field f = Main.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("_options") ? Options.load(dataDir) : new Main(new String[]{"-dataDir", dataDir}));
        }
        Options options = Main.getInstance().getOptions();
        options.setDiscoveredLANIPAddress(host);
        // Raw identifier, reused for the server device, the registry lookup and
        // getMediaServerById.
        String udn = "proxied-server";
        MediaServerStandIn server = new MediaServerStandIn("Proxied", new UDN(udn), host, true);
        // Marked as proxied before the device is added to serverSide below.
        options.getMediaServerDeviceOptions(server.device).setIsProxyfied(true);

        UpnpService serverSide = AVRendererStandIn.startUpnpService(), program = AVRendererStandIn.startUpnpService();
        control = AVRendererStandIn.startUpnpService();
        try {
            ClientDeviceDiscovery discovery = new ClientDeviceDiscovery(new BridgeUpnpService(program, new URL("http://127.0.0.1:1")), options, CONTEXT);
            // Listener added before the device so its arrival is seen.
            program.getRegistry().addListener(discovery);
            serverSide.getRegistry().addDevice(server.device);

            // Waits until program sees the original device and derives the UDN of its republished
            // copy, which control must then find.
            UDN proxyUdn = CombinedDescriptorBinder.proxyUdn(find(program, new UDN(udn), true));
            proxy = find(control, proxyUdn, true);
            // Expected link prefix: host, configured HTTP port and /stream/audio/p, followed
            // directly by the encoded original URL.
            String stream = " http://" + host + ":" + options.getHttpPort() + "/stream/audio/p";
            // Index 0 with count 0 asks for all children, and the root holds only Chime. Index 1
            // with count 1 returns just the second music item, Tone B. The title search puts Tone
            // C third.
            assertEquals(Arrays.asList("Chime" + stream + CONTEXT.encodeToken(server.baseUrl + "chime.wav")), run("Browse", "0", "BrowseDirectChildren", "0", "0"));
            assertEquals(Arrays.asList("Tone B" + stream + CONTEXT.encodeToken(server.baseUrl + "b.wav")), run("Browse", "music", "BrowseDirectChildren", "1", "1"));
            assertEquals("Tone C" + stream + CONTEXT.encodeToken(server.baseUrl + "c.wav"), run("Search", "0", "dc:title contains \"tone\"", "0", "0").get(2));

            // a Browse sent to the control URL of the description that this server's HTTP port gives (/dev)
            MediaHttpServerTest.set(Main.class, Main.getInstance(), "_upnpService", program);
            // Port 0 makes the server choose a free port, read back later from its connector.
            MediaHttpServerTest.set(Options.class, options, "httpPort", 0);
            options.setNetmask("255.255.255.0");
            MediaHttpServer http = new MediaHttpServer(options, new BridgeUpnpService(program, new URL("http://127.0.0.1:1")), CONTEXT);
            // Login required; the request below sends matching Basic credentials.
            http.configureLogin("admin", "secret");
            http.addConnector(http.createHttpConnector(host, options));
            http.start();
            try {
                // Control URL: /dev/, the republished UDN's identifier, the ContentDirectory
                // service path and /action.
                HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + http.getConnectors()[0].getLocalPort() + "/dev/"
                        + proxyUdn.getIdentifierString() + "/svc/upnp-org/ContentDirectory/action").openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("User-Agent", "foobar2000");
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()));
                c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                // The SOAPACTION value names the service type and the Browse action that the body
                // also holds.
                c.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:ContentDirectory:1#Browse\"");
                c.getOutputStream().write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:Browse xmlns:u=\"urn:schemas-"
                        + "upnp-org:service:ContentDirectory:1\"><ObjectID>0</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter>"
                        + "<StartingIndex>0</StartingIndex><RequestedCount>0</RequestedCount><SortCriteria></SortCriteria></u:Browse></s:Body></s:Envelope>").getBytes());
                assertEquals(200, c.getResponseCode());
                // The raw SOAP response must carry Chime's rewritten stream path and token.
                assertTrue(new String(c.getInputStream().readAllBytes()).contains("/stream/audio/p" + CONTEXT.encodeToken(server.baseUrl + "chime.wav")));
            } finally {
                http.stop();
            }

            // Clearing the flag must drop the copy from program at once and, within find's
            // timeout, from control.
            discovery.getMediaServerById(udn).getOptions().setIsProxyfied(false);
            assertNull(program.getRegistry().getLocalDevice(proxyUdn, true));
            find(control, proxyUdn, false);
        } finally {
            // Shuts down in reverse order of creation.
            for (UpnpService s : new UpnpService[]{control, program, serverSide})
                s.shutdown();
        }
    }
}
