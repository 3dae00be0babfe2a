package com.evvera.upnp.openhome.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvera.upnp.common.BaseServiceManager;
import com.evvera.upnp.openhome.OpenHomeControl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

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

    static class RecordingControl implements OpenHomeControl {
        final List<String> calls = new ArrayList<String>();
        final List<TransportListener> transportListeners = new ArrayList<TransportListener>();
        volatile String uri, nextUri;

        synchronized void call(String c) { calls.add(c); }
        synchronized String last() { return calls.get(calls.size() - 1); }

        public void refresh() { }
        public long getPlayingPosition() { return 10; }
        public long getPlayingLength() { return 100; }
        public void setPlayingPosition(long seconds) { call("seek " + seconds); }
        public boolean isPlaying() { return "play".equals(last()); }
        public void setMuted(boolean mute) { }
        public String getStatus() { return "OK"; }
        public void setPaused(boolean pause) { call(pause ? "pause" : "play"); }
        public void play() { call("play"); }
        public void stop() { call("stop"); }
        public void setVolume(long newVolume) { }
        public void setCredentials(String provider, String password) { }
        public void setProductName(String room, String name) { }
        public void addVolumeListener(VolumeListener listener) { }
        public void addTransportListener(TransportListener l) { transportListeners.add(l); }
        public void addPositionListener(PlayingPositionListener positionListener) { }
        public void addPlayingLengthListener(PlayingLengthListener playingLengthListener) { }
        public void addMetadataListener(MetadataListener metadataListener) { }
        public void setStandby(boolean standby) { }
        public boolean isStandby() { return false; }
        public void setCredentialsService(CredentialsService impl) { }
        public void setTrack(String uri, String metadata) { this.uri = uri; call("track " + uri); }
        public void setNextTrack(String uri, String metadata) { nextUri = uri; }
        public String getTrackUri() { return uri; }
        public long getVolume() { return 0; }
        public boolean isMuted() { return false; }
    }

    RecordingControl control = new RecordingControl();
    PlaylistService playlist;

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Before
    public void setUp() throws Exception {
        LocalService service = new AnnotationLocalServiceBinder().read(PlaylistService.class);
        BaseServiceManager<PlaylistService> m = new BaseServiceManager<PlaylistService>(service) {
            @Override
            protected PlaylistService createServiceInstance() {
                return new PlaylistService(this, control, null);
            }
        };
        service.setManager(m);
        playlist = m.getImplementation();
    }

    long insert(long after, String name) throws ActionException {
        return playlist.insert(new UnsignedIntegerFourBytes(after), "http://h/" + name, "").getValue();
    }

    static UnsignedIntegerFourBytes u(long v) {
        return new UnsignedIntegerFourBytes(v);
    }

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
        long a = insert(0, "a");
        long c = insert(a, "c");
        long b = insert(a, "b");
        long z = insert(0, "z");
        assertEquals("<TrackList><Entry><Id>" + b + "</Id><Uri>http://h/b</Uri><Metadata></Metadata></Entry></TrackList>",
                playlist.readList("99 " + b));
        assertArrayEquals(new byte[] {0, 0, 0, (byte) z, 0, 0, 0, (byte) a, 0, 0, 0, (byte) b, 0, 0, 0, (byte) c},
                playlist.idArray().getArray());
        UnsignedIntegerFourBytes token = playlist.idArray().getToken();
        assertFalse(playlist.idArrayChanged(token));
        playlist.deleteId(u(c));
        assertTrue(playlist.idArrayChanged(token));
        assertEquals("http://h/b", playlist.read(u(b)).getUri());
    }

    @Test
    public void unknownIdsAndIndexesAreErrors() throws Exception {
        long a = insert(0, "a");
        expectError(800, () -> insert(a + 7, "x"));
        expectError(800, () -> playlist.read(u(a + 7)));
        expectError(800, () -> { playlist.deleteId(u(a + 7)); return null; });
        expectError(800, () -> { playlist.seekId(u(a + 7)); return null; });
        expectError(801, () -> { playlist.seekIndex(u(1)); return null; });
        playlist.seekIndex(u(0));
        assertEquals("track http://h/a", control.calls.get(0));
        playlist.setTrackId(a + 7);
        assertEquals(a, playlist.getTrackId());
    }

    @Test
    public void playNextPreviousAndRepeat() throws Exception {
        long a = insert(0, "a");
        long b = insert(a, "b");
        playlist.play();
        assertEquals(a, playlist.getTrackId());
        assertEquals("http://h/a", control.uri);
        assertEquals("http://h/b", control.nextUri);
        assertEquals("Playing", playlist.transportState);
        playlist.pause();
        assertEquals("Paused", playlist.transportState);
        playlist.play();
        assertEquals("play", control.last());
        assertEquals("http://h/a", control.uri);
        playlist.next();
        assertEquals(b, playlist.getTrackId());
        assertNull(control.nextUri);
        playlist.next();
        assertEquals("Stopped", playlist.transportState);
        assertEquals(b, playlist.getTrackId());
        playlist.setRepeat(true);
        assertEquals("http://h/a", control.nextUri);
        playlist.next();
        assertEquals(a, playlist.getTrackId());
        playlist.previous();
        assertEquals(b, playlist.getTrackId());
        playlist.seekSecondRelative(-4);
        assertEquals("seek 6", control.last());
    }

    @Test
    public void deletingTheCurrentTrackPlaysTheOneInItsPlace() throws Exception {
        long a = insert(0, "a");
        long b = insert(a, "b");
        playlist.play();
        playlist.deleteId(u(a));
        assertEquals(b, playlist.getTrackId());
        assertEquals("http://h/b", control.uri);
        playlist.deleteAll();
        assertEquals(0, playlist.getTrackId());
        assertEquals("Stopped", playlist.transportState);
    }

    @Test
    public void shufflePlaysEveryTrackOnce() throws Exception {
        long first = insert(0, "t0");
        long after = first;
        for (int i = 1; i < 8; i++)
            after = insert(after, "t" + i);
        playlist.setShuffle(true);
        playlist.seekId(u(first));
        Set<Long> played = new HashSet<Long>();
        played.add(playlist.getTrackId());
        for (int i = 1; i < 8; i++) {
            playlist.next();
            assertTrue("played twice", played.add(playlist.getTrackId()));
        }
        playlist.next();
        assertEquals("Stopped", playlist.transportState);
    }
}
