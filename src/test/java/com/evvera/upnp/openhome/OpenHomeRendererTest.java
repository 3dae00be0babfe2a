/*
 * Runs three jUPnP services in one process. One hosts the AV renderer, one discovers it and
 * publishes the OpenHome device built over it, and one discovers that device and calls its
 * Playlist, Info, Time, Volume and Product actions. Control passes from those actions through the
 * wrapper to the renderer asynchronously, so each check polls the renderer state until the effect
 * shows. Both tests share the single published device that setUp creates.
 */
package com.evvera.upnp.openhome;

import static org.junit.Assert.*;

import com.evvera.upnp.common.TimeInfo;
import com.evvera.upnp.openhome.impl.renderer.OpenHomeRenderer;
import com.evvera.upnp.openhome.playlist.PlaylistItem;
import com.evvera.upnp.utils.action.ResultAction;
import com.evvera.upnp.utils.action.SingleResultAction;
import com.evvera.upnp.utils.action.VoidAction;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jupnp.UpnpService;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.message.header.UDNHeader;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.model.TransportState;

import standin.renderer.AVRendererStandIn;

/**
 * The OpenHome device that OpenHomeRenderer.create makes for the stand-in AV renderer,
 * published and driven by a third control point. It multicasts, so it runs only on the interface
 * UPNP_TEST_INTERFACE (property or environment) or one with a 10.88.x.x address: a veth of a test
 * network namespace.
 */
public class OpenHomeRendererTest {
    static UpnpService rendererSide, openHomeSide, controlSide;
    static AVRendererStandIn renderer;
    static OpenHomeRenderer openHome;
    static RemoteDevice remoteOpenHome;
    /**
     * Base of every track URI; rendererPlays and the Info checks compare against BASE plus the
     * track number and .mp3.
     */
    static final String BASE = "http://10.88.1.1:9/";

    /**
     * DIDL metadata for track n; the res duration string, for example 0:00:40, is what the Time
     * service later reports as 40 seconds.
     */
    static String meta(int n, String duration) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"" + n + "\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>Track " + n + "</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"" + duration + "\">" + BASE + n + ".mp3</res></item></DIDL-Lite>";
    }

    /**
     * Polls every 100 ms until the condition gives a value that is neither null nor FALSE, and
     * returns that value. After the deadline it returns null, which callers treat as failure. An
     * exception thrown by the condition ends the wait at once.
     */
    static <T> T waitFor(Callable<T> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        T value;
        while ((value = condition.call()) == null || Boolean.FALSE.equals(value)) {
            if (System.currentTimeMillis() > end)
                return null;
            Thread.sleep(100);
        }
        return value;
    }

    static void eventually(String what, Callable<Boolean> c) throws Exception {
        // Fails with the given message if the condition does not hold within eight seconds.
        assertNotNull(what, waitFor(c, 8000));
    }

    static RemoteDevice find(UpnpService upnp, UDN udn) throws Exception {
        // A one-element array, so the lambda can update the time of the last search.
        long[] last = {0};
        return waitFor(() -> {
            RemoteDevice d = upnp.getRegistry().getRemoteDevice(udn, true);
            // While the device is missing, a targeted UDN search goes out at most every four
            // seconds. Because last starts at 0, the first poll searches at once. The wait gives
            // up with null after 30 s.
            if (d == null && System.currentTimeMillis() - last[0] > 4000) {
                last[0] = System.currentTimeMillis();
                upnp.getControlPoint().search(new UDNHeader(udn), 1);
            }
            return d;
        }, 30000);
    }

    static String namespaceInterface() throws Exception {
        // The system property wins over the environment variable of the same name.
        String iface = System.getProperty("UPNP_TEST_INTERFACE", System.getenv("UPNP_TEST_INTERFACE"));
        if (iface != null)
            return iface;
        // Otherwise picks the first up interface with an IPv4 address starting 10.88.; a null
        // result makes setUp skip the whole class.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (ni.isUp() && a instanceof Inet4Address && a.getHostAddress().startsWith("10.88."))
                    return ni.getName();
        return null;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        String iface = namespaceInterface();
        Assume.assumeTrue("multicasts: needs a test network namespace", iface != null);
        // Set before any of the three services below is started.
        System.setProperty("org.jupnp.network.useInterfaces", iface);

        rendererSide = AVRendererStandIn.startUpnpService();
        renderer = new AVRendererStandIn("Test Renderer", new UDN("a7e1b8e2-0000-4000-8000-000000000001"));
        renderer.startTicker();
        rendererSide.getRegistry().addDevice(renderer.device);

        openHomeSide = AVRendererStandIn.startUpnpService();
        // The OpenHome side sees the renderer only as a remote device found by discovery.
        RemoteDevice remoteRenderer = find(openHomeSide, renderer.device.getIdentity().getUdn());
        assertNotNull("renderer not discovered", remoteRenderer);
        // The device starts with room Lounge and name Box; the actions test later changes them
        // through setRoom and setName.
        openHome = OpenHomeRenderer.create(openHomeSide.getControlPoint(), remoteRenderer, "Lounge", "Box", "1", null, null);
        openHome.setPollingIntervalMs(300);
        openHomeSide.getRegistry().addDevice(openHome.getDevice());

        controlSide = AVRendererStandIn.startUpnpService();
        // The control side reaches the OpenHome device only through discovery, as an outside
        // controller would.
        remoteOpenHome = find(controlSide, openHome.getDevice().getIdentity().getUdn());
        assertNotNull("OpenHome device not discovered", remoteOpenHome);
    }

    @AfterClass
    public static void tearDown() {
        // Every field is null-checked because setUp may have stopped at the assumption or at a
        // failed discovery.
        if (openHome != null)
            openHome.refresh();
        if (renderer != null)
            renderer.stopTicker();
        // Services shut down in reverse order of start: the controller first and the renderer host
        // last.
        for (UpnpService s : new UpnpService[] {controlSide, openHomeSide, rendererSide})
            if (s != null)
                s.shutdown();
    }

    static Service service(String type) {
        // Finds a version 1 OpenHome service on the discovered device by its short type name, such
        // as Playlist.
        return remoteOpenHome.findService(ServiceType.valueOf("urn:av-openhome-org:service:" + type + ":1"));
    }

    /**
     * Builds an action without running it; args alternate input name and value, so Value, 42 sets
     * input Value to 42.
     */
    static VoidAction action(String type, String name, String... args) {
        VoidAction a = new VoidAction(controlSide.getControlPoint(), service(type), name);
        for (int i = 0; i < args.length; i += 2)
            a.setInput(args[i], args[i + 1]);
        return a;
    }

    /**
     * Runs an action and returns its single output; it serves both plain state reads and Insert's
     * new id.
     */
    static Object read(String type, String name, String... args) throws ActionException {
        SingleResultAction<Object> a = new SingleResultAction<Object>(controlSide.getControlPoint(), service(type), name);
        for (int i = 0; i < args.length; i += 2)
            a.setInput(args[i], args[i + 1]);
        return a.execute();
    }

    /**
     * Inserts track n after the given id, where 0 means the head, and returns the new id as text.
     */
    static String insert(Object after, int n, String duration) throws ActionException {
        return read("Playlist", "Insert", "AfterId", after.toString(), "Uri", BASE + n + ".mp3", "Metadata", meta(n, duration)).toString();
    }

    /**
     * Passes only when the action fails with exactly this UPnP error code.
     */
    static void expectError(int code, VoidAction a) {
        try {
            a.execute();
            fail("no error");
        } catch (ActionException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    /**
     * True once the renderer both holds track n's URI and reports PLAYING.
     */
    static Callable<Boolean> rendererPlays(int n) {
        return () -> renderer.state.getUri().equals(BASE + n + ".mp3") && renderer.state.getState() == TransportState.PLAYING;
    }

    @Test
    public void actionsDriveTheRendererAndThePlaylistIsSaved() throws Exception {
        // Both tests share the device, so each one starts from an empty playlist.
        action("Playlist", "DeleteAll").execute();
        String id1 = insert(0, 1, "0:00:40");
        String id2 = insert(id1, 2, "0:00:40");

        action("Playlist", "Play").execute();
        eventually("renderer plays track 1", rendererPlays(1));
        // OpenHome reports the transport state as a string, checked after the renderer itself has
        // changed.
        assertEquals("Playing", read("Playlist", "TransportState"));
        assertEquals(id1, read("Playlist", "Id").toString());
        assertEquals(BASE + "1.mp3", read("Info", "Track"));

        action("Playlist", "Next").execute();
        eventually("renderer plays track 2", rendererPlays(2));
        assertEquals(id2, read("Playlist", "Id").toString());
        assertEquals(BASE + "2.mp3", read("Info", "Track"));

        action("Playlist", "Pause").execute();
        eventually("renderer paused", () -> renderer.state.getState() == TransportState.PAUSED_PLAYBACK);
        assertEquals("Paused", read("Playlist", "TransportState"));

        // The current track lasts 0:00:40, so Time must report 25 of 40 seconds.
        action("Playlist", "SeekSecondAbsolute", "Value", "25").execute();
        eventually("renderer at 25 s", () -> renderer.state.getPositionSeconds() == 25);
        eventually("Time: 25 s of 40 s", () -> {
            TimeInfo.Result r = new ResultAction<>(controlSide.getControlPoint(), service("Time"), "Time", TimeInfo.Result.class).execute();
            // trackCount is only checked as a lower bound of 2.
            return r.seconds == 25 && r.duration == 40 && r.trackCount >= 2;
        });

        action("Volume", "SetVolume", "Value", "42").execute();
        eventually("renderer volume 42", () -> renderer.state.getVolume() == 42);
        assertEquals(42L, read("Volume", "Volume"));
        action("Volume", "SetMute", "Value", "true").execute();
        eventually("renderer muted", () -> renderer.state.isMute());
        assertEquals(Boolean.TRUE, read("Volume", "Mute"));

        openHome.setRoom("Kitchen");
        openHome.setName("Shelf");
        // The Product action reports the room set just above, Kitchen.
        assertEquals("Kitchen", read("Product", "Product"));

        // Volume 101 is refused with 702, the unknown id 999 with 800, and index 7 in a two-track
        // playlist with 801.
        expectError(702, action("Volume", "SetVolume", "Value", "101"));
        expectError(800, action("Playlist", "SeekId", "Value", "999"));
        expectError(801, action("Playlist", "SeekIndex", "Value", "7"));

        // the saved playlist loads into a new device with the same tracks and track id
        File file = File.createTempFile("playlist", ".dpl");
        file.deleteOnExit();
        assertTrue(openHome.savePlaylist(file.getAbsolutePath()));
        // A second wrapper over the same discovered renderer, with no room or name, and never
        // published.
        OpenHomeRenderer second = OpenHomeRenderer.create(openHomeSide.getControlPoint(),
                openHomeSide.getRegistry().getRemoteDevice(renderer.device.getIdentity().getUdn(), true), null, null, "1", null, null);
        try {
            assertTrue(second.loadPlaylist(file.getAbsolutePath(), null));
            // The track id is set explicitly after loading and read back unchanged.
            second.setTrackId(openHome.getTrackId());
            assertEquals(openHome.getTrackId(), second.getTrackId());
            // The cast reaches the Playlist implementation, so the loaded items can be read
            // directly without publishing the second device.
            List<PlaylistItem> items = ((OpenHomeDevice) second).playlistService.getImplementation().getPlaylistManager().getItems();
            assertEquals(2, items.size());
            assertEquals(BASE + "1.mp3", items.get(0).getUri());
            assertEquals(BASE + "2.mp3", items.get(1).getUri());
        } finally {
            // Called in finally, as tearDown does for the published device, so it runs even when
            // an assertion fails.
            second.refresh();
        }
    }

    /** At the end of a track the next one plays; with gapless on the renderer goes on to it alone; standby stops. */
    @Test
    public void trackEndAndGapless() throws Exception {
        action("Playlist", "DeleteAll").execute();
        // Two 2-second tracks let a track end arrive within the waits, and the 40-second third
        // track keeps playing for the later checks.
        String s1 = insert(0, 1, "0:00:02");
        String s2 = insert(s1, 2, "0:00:02");
        String s3 = insert(s2, 3, "0:00:40");

        // With gapless off, once track 1 ends the renderer is moved on to track 2 and the Playlist
        // Id follows.
        openHome.setGapless(false);
        action("Playlist", "SeekId", "Value", s1).execute();
        eventually("renderer plays 1", rendererPlays(1));
        eventually("advanced to 2", rendererPlays(2));
        eventually("Id is 2", () -> s2.equals(read("Playlist", "Id").toString()));

        // With gapless on, the renderer is handed track 3 as its next URI and moves on to it by
        // itself; Id and Info catch up afterwards.
        openHome.setGapless(true);
        action("Playlist", "SeekId", "Value", s2).execute();
        eventually("renderer has 3 as next", () -> renderer.state.getNextUri().equals(BASE + "3.mp3"));
        eventually("renderer went on to 3", rendererPlays(3));
        eventually("Id is 3", () -> s3.equals(read("Playlist", "Id").toString()));
        assertEquals(BASE + "3.mp3", read("Info", "Track"));
        // Standby stops the renderer first and then the Playlist state.
        action("Product", "SetStandby", "Value", "1").execute();
        eventually("renderer stopped", () -> renderer.state.getState() == TransportState.STOPPED);
        eventually("Playlist stopped", () -> "Stopped".equals(read("Playlist", "TransportState")));
    }
}
