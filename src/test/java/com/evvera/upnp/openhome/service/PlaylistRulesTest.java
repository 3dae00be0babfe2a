/*
 * Tests PlaylistService's rules for ids, error codes, play order, repeat, shuffle, track end and
 * save and load, driving it through its action methods. The renderer is a dynamic proxy of
 * OpenHomeControl whose handler, Recorder, logs calls as strings and remembers the last current
 * and next URI, so a test asserts on what the service told the renderer. setUp builds a fresh
 * service around the same Recorder through the jUPnP annotation binder. One test calls it again to
 * get a second service that loads a saved file. HANDLER rewrites the URLs of one host.
 */
package com.evvera.upnp.openhome.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvera.upnp.common.BaseServiceManager;
import com.evvera.upnp.openhome.OpenHomeControl;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.stream.StreamResource;

import java.io.File;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * The rules of the Playlist service (ids, errors, play order, repeat, shuffle, the renderer's
 * track end), on an OpenHomeControl that records what it is told.
 */
public class PlaylistRulesTest {

    /** An OpenHomeControl that records the calls of the service: "setTrack uri", "play", "seek 6"... */
    static class Recorder implements java.lang.reflect.InvocationHandler {
        /**
         * One entry per proxied call, except calls whose names start with add and setNextTrack,
         * which are not logged.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * The last URI given to setTrack and to setNextTrack; nextUri becomes null when the
         * service clears the next track.
         */
        String uri, nextUri;

        /**
         * Throws IndexOutOfBoundsException when nothing has been recorded.
         */
        String last() {
            return calls.get(calls.size() - 1);
        }

        /**
         * getPlayingPosition returns 10 before anything is logged, which is why
         * seekSecondRelative(-4) later yields position 6.
         */
        public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("setTrack"))
                uri = (String) args[0];
            else if (name.equals("setNextTrack"))
                nextUri = (String) args[0];
            else if (name.equals("getPlayingPosition"))
                return 10L;
            if (name.equals("setPaused"))
                calls.add((Boolean) args[0] ? "pause" : "play");
            else if (!name.startsWith("add") && !name.equals("setNextTrack"))
                calls.add(args != null && args.length > 0 ? name + " " + args[0] : name);
            // Any other call gets a neutral result: false for boolean, 0 for long, and null
            // otherwise.
            Class<?> t = m.getReturnType();
            return t == boolean.class ? Boolean.FALSE : t == long.class ? Long.valueOf(0) : null;
        }

        /**
         * The proxy implements only OpenHomeControl and sends every call to r.
         */
        static OpenHomeControl create(Recorder r) {
            return (OpenHomeControl) java.lang.reflect.Proxy.newProxyInstance(OpenHomeControl.class.getClassLoader(),
                    new Class<?>[] {OpenHomeControl.class}, r);
        }
    }

    /** Gives the URLs of host g another one, as the program's handler does for its proxied streams. */
    static final OpenHomeDevice.CredentialsHandler HANDLER = new OpenHomeDevice.CredentialsHandler(null) {
        public StreamResource getStreamResource(String url, String didl) {
            return url.startsWith("http://g/") ? new StreamResource(url.replace("http://g/", "http://local/proxy/"), didl) : null;
        }

        public boolean canTranscodeTo(String mimeType) {
            return false;
        }

        public String buildStreamUrl(String url, int upnpClassId, String format) {
            return null;
        }
    };

    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty log;
     * calling setUp again keeps this Recorder.
     */
    Recorder control = new Recorder();
    PlaylistService playlist;

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Before
    public void setUp() throws Exception {
        LocalService service = new AnnotationLocalServiceBinder().read(PlaylistService.class);
        BaseServiceManager<PlaylistService> m = new BaseServiceManager<PlaylistService>(service) {
            @Override
            protected PlaylistService createServiceInstance() {
                // The service receives a proxy over the shared control, so the tests can read what
                // it was told.
                return new PlaylistService(this, Recorder.create(control), HANDLER);
            }
        };
        service.setManager(m);
        playlist = m.getImplementation();
    }

    long insert(long after, String name) throws ActionException {
        return playlist.insert(new UnsignedIntegerFourBytes(after), "http://h/" + name, "").getValue();
    }

    // the id of the current track
    long current() {
        // The current track's id, which the tests expect to be 0 once the list is empty.
        return playlist.id.getValue();
    }

    // the renderer ends the current track (it is not playing any more)
    void trackEnds() throws InterruptedException {
        // onTrackAdvance hands its work to the service's executor; the test waits until a task
        // queued after it has run before it checks the results.
        playlist.onTrackAdvance();
        CountDownLatch done = new CountDownLatch(1);
        playlist._executor.runLater(done::countDown);
        done.await();
    }

    static UnsignedIntegerFourBytes ui4(long v) {
        return new UnsignedIntegerFourBytes(v);
    }

    /**
     * Passes only when c throws an ActionException carrying the given code.
     */
    static void expectError(int code, Callable<?> c) throws Exception {
        try {
            c.call();
            fail("no error " + code);
        } catch (ActionException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void insertKeepsOrderAndIdsAndIdArray() throws Exception {
        // Trace: a at the head gives [a]; c after a gives [a, c]; b after a gives [a, b, c]; z at
        // the head gives [z, a, b, c], the order of the id array below.
        long a = insert(0, "a");
        long c = insert(a, "c");
        long b = insert(a, "b");
        long z = insert(0, "z");
        // Each id is four big-endian bytes; the byte casts match because these first ids fit in
        // the low byte.
        assertArrayEquals(new byte[] {0, 0, 0, (byte) z, 0, 0, 0, (byte) a, 0, 0, 0, (byte) b, 0, 0, 0, (byte) c},
                playlist.idArray().getArray());
        // The token marks the id array's state: it reads as unchanged until deleteId alters the
        // list.
        UnsignedIntegerFourBytes token = playlist.idArray().getToken();
        assertFalse(playlist.idArrayChanged(token));
        playlist.deleteId(ui4(c));
        assertTrue(playlist.idArrayChanged(token));
        assertEquals("http://h/b", playlist.read(ui4(b)).getUri());
    }

    @Test
    public void unknownIdsAndIndexesAreErrors() throws Exception {
        long a = insert(0, "a");
        // Only id a exists, so a + 7 is an unknown id and gives 800, while index 1 is past the
        // single track and gives 801.
        expectError(800, () -> insert(a + 7, "x"));
        expectError(800, () -> playlist.read(ui4(a + 7)));
        expectError(800, () -> { playlist.deleteId(ui4(a + 7)); return null; });
        expectError(800, () -> { playlist.seekId(ui4(a + 7)); return null; });
        expectError(801, () -> { playlist.seekIndex(ui4(1)); return null; });
        playlist.seekIndex(ui4(0));
        assertEquals("setTrack http://h/a", control.calls.get(0));
        // setTrackId with an unknown id throws nothing and leaves a current.
        playlist.setTrackId(a + 7);
        assertEquals(a, current());
    }

    @Test
    public void playNextPreviousAndRepeat() throws Exception {
        long a = insert(0, "a");
        long b = insert(a, "b");
        // Play starts at the first track and hands the renderer the following URI in advance.
        playlist.play();
        assertEquals(a, current());
        assertEquals("http://h/a", control.uri);
        assertEquals("http://h/b", control.nextUri);
        assertEquals("Playing", playlist.transportState);
        playlist.pause();
        assertEquals("Paused", playlist.transportState);
        // Resuming from pause sends setPaused(false), logged as "play", and keeps a as the current
        // URI.
        playlist.play();
        assertEquals("play", control.last());
        assertEquals("http://h/a", control.uri);
        playlist.next();
        assertEquals(b, current());
        // b is last, so no next URI is given to the renderer.
        assertNull(control.nextUri);
        // Next past the end stops playback and leaves b current.
        playlist.next();
        assertEquals("Stopped", playlist.transportState);
        assertEquals(b, current());
        // With repeat on, the track after b wraps to a, so the renderer gets a's URI as the next
        // one at once.
        playlist.setRepeat(true);
        assertEquals("http://h/a", control.nextUri);
        playlist.next();
        assertEquals(a, current());
        // Previous from a wraps back to b under repeat.
        playlist.previous();
        assertEquals(b, current());
        // The position of 10 from the proxy minus 4 gives 6.
        playlist.seekSecondRelative(-4);
        assertEquals("setPlayingPosition 6", control.last());
    }

    @Test
    public void deletingTheCurrentTrackPlaysTheOneInItsPlace() throws Exception {
        long a = insert(0, "a");
        long b = insert(a, "b");
        playlist.play();
        // Deleting the playing track a makes b, which takes its place, current, and b is set on
        // the renderer.
        playlist.deleteId(ui4(a));
        assertEquals(b, current());
        assertEquals("http://h/b", control.uri);
        // After deleteAll, no track is current (id 0) and the transport is stopped.
        playlist.deleteAll();
        assertEquals(0, current());
        assertEquals("Stopped", playlist.transportState);
    }

    @Test
    public void shufflePlaysEveryTrackOnce() throws Exception {
        // Builds eight tracks, t0 to t7, each inserted after the previous one.
        long first = insert(0, "t0");
        long after = first;
        for (int i = 1; i < 8; i++)
            after = insert(after, "t" + i);
        playlist.setShuffle(true);
        playlist.seekId(ui4(first));
        Set<Long> played = new HashSet<Long>();
        played.add(current());
        // Seven nexts after the first track must each give an unplayed id, so all eight tracks
        // play once; the eighth next then stops.
        for (int i = 1; i < 8; i++) {
            playlist.next();
            assertTrue("played twice", played.add(current()));
        }
        playlist.next();
        assertEquals("Stopped", playlist.transportState);
    }

    @Test
    public void theSameUriTwiceInARowPlaysAgainAtTheTrackEnd() throws Exception {
        long a = insert(0, "a");
        long b = insert(a, "a");
        playlist.play();
        // The log is cleared so that only the calls made for the track end are checked.
        control.calls.clear();
        trackEnds();
        assertEquals(b, current());
        assertTrue(control.calls.contains("setTrack http://h/a"));
        assertEquals("play", control.last());
    }

    @Test
    public void theNextTrackIsRewrittenAsAPlayedOne() throws Exception {
        // Both URLs pass through HANDLER, so the current and the next URI reach the renderer in
        // their rewritten form.
        long a = playlist.insert(ui4(0), "http://g/a", "").getValue();
        playlist.insert(ui4(a), "http://g/b", "");
        playlist.play();
        assertEquals("http://local/proxy/a", control.uri);
        assertEquals("http://local/proxy/b", control.nextUri);
    }

    /**
     * Inserts a track with full DIDL-Lite metadata (title, music track class, one res), so that
     * save has metadata to write.
     */
    long insertWithMetadata(long after, String name) throws ActionException {
        return playlist.insert(ui4(after), "http://h/" + name, "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"" + name + "\" parentID=\"0\"><dc:title>" + name + "</dc:title><upnp:class>object.item.audioItem.musicTrack"
                + "</upnp:class><res protocolInfo=\"http-get:*:audio/mpeg:*\">http://h/" + name + "</res></item></DIDL-Lite>").getValue();
    }

    @Test
    public void theCurrentTrackIsCurrentAgainAfterTheSavedPlaylistLoads() throws Exception {
        long t1 = insertWithMetadata(0, "t1");
        long t2 = insertWithMetadata(t1, "t2");
        insertWithMetadata(t2, "t3");
        // t2 becomes current, then t1 is deleted, so the saved list is t2, t3 with t2 current.
        playlist.seekId(ui4(t2));
        playlist.deleteId(ui4(t1));
        File file = File.createTempFile("playlist", ".dpl");
        file.deleteOnExit();
        assertTrue(playlist.save(file.getPath()));
        // The current id is read before setUp replaces the service.
        long trackId = playlist.getTrackId();
        setUp();
        assertTrue(playlist.load(file.getPath(), null));
        // The id read before the reload selects t2 again in the new service.
        playlist.setTrackId(trackId);
        assertEquals("http://h/t2", playlist.read(playlist.id).getUri());
    }
}
