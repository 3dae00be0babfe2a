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

    /** An OpenHomeControl that records the calls of the service: "setTrack uri", "play", "seek 6"... */
    static class Recorder implements java.lang.reflect.InvocationHandler {
        final List<String> calls = new ArrayList<String>();
        String uri, nextUri;

        String last() {
            return calls.get(calls.size() - 1);
        }

        public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("setTrack"))
                uri = (String) args[0];
            else if (name.equals("setNextTrack"))
                nextUri = (String) args[0];
            else if (name.equals("getTrackUri"))
                return uri;
            else if (name.equals("getPlayingPosition"))
                return 10L;
            if (name.equals("setPaused"))
                calls.add((Boolean) args[0] ? "pause" : "play");
            else if (!name.startsWith("add") && !name.equals("setNextTrack"))
                calls.add(args != null && args.length > 0 ? name + " " + args[0] : name);
            Class<?> t = m.getReturnType();
            return t == boolean.class ? Boolean.FALSE : t == long.class ? Long.valueOf(0) : null;
        }

        static OpenHomeControl create(Recorder r) {
            return (OpenHomeControl) java.lang.reflect.Proxy.newProxyInstance(OpenHomeControl.class.getClassLoader(),
                    new Class<?>[] {OpenHomeControl.class}, r);
        }
    }

    Recorder control = new Recorder();
    PlaylistService playlist;

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Before
    public void setUp() throws Exception {
        LocalService service = new AnnotationLocalServiceBinder().read(PlaylistService.class);
        BaseServiceManager<PlaylistService> m = new BaseServiceManager<PlaylistService>(service) {
            @Override
            protected PlaylistService createServiceInstance() {
                return new PlaylistService(this, Recorder.create(control), null);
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
        assertEquals("setTrack http://h/a", control.calls.get(0));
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
        assertEquals("setPlayingPosition 6", control.last());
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
