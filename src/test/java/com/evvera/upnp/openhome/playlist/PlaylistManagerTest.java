/*
 * Exercises PlaylistManager directly: insert after an id with 0 for the head, deletes that report
 * the item taking over, the id array as bytes, and saving to a DIDL .dpl file before loading it
 * into a fresh manager. The Events listener records each notification, so tests can check which
 * events fire and in what order. Listeners added after setup see only later changes. Loading may
 * take a Registry to repoint saved URIs at the current address of their owner device.
 */
package com.evvera.upnp.openhome.playlist;

import static org.junit.Assert.*;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.Registry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlaylistManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a one-item DIDL document; extra is spliced in before res, so tests can add album,
	 * owner or art elements.
	 */
	static String track(String title, String uri, String extra) {
		return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"" + title + "\" parentID=\"0\">"
				+ "<dc:title>" + title + "</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>" + extra
				+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\">" + uri + "</res></item></DIDL-Lite>";
	}

	/** Records the deleted item and the next item each delete reports. */
	static class Events implements PlaylistManager.PlaylistListener {
		/**
		 * Notifications in order of arrival.
		 */
		List<String> log = new ArrayList<String>();
		/**
		 * Overwritten by each delete.
		 */
		PlaylistItem next;
		public void onPlaylistCleared() { log.add("cleared"); }
		public void onPlaylistChanged() { log.add("changed"); }
		public void onPlaylistItemDeleted(PlaylistItem deleted, PlaylistItem nextItem) { log.add("deleted " + deleted.getUri()); next = nextItem; }
		public void onPlaylistItemInserted(PlaylistItem inserted) { log.add("inserted " + inserted.getUri()); }
	}

	static List<String> uris(PlaylistManager m) {
		List<String> uris = new ArrayList<String>();
		for (PlaylistItem item : m.getItems())
			uris.add(item.getUri());
		return uris;
	}

	// --- main cases ---

	@Test
	public void insertsAfterAnIdAndDeletesPickingTheNextItem() {
		PlaylistManager m = new PlaylistManager();
		Events events = new Events();
		m.addListener(events);
		// Ids come out as 1, 2, 3 in insert order; putting c at the head pushes a and b to indexes
		// 1 and 2.
		long a = m.insertItem(0, "a", "");
		long b = m.insertItem(a, "b", "");
		long c = m.insertItem(0, "c", "");
		assertEquals(List.of("c", "a", "b"), uris(m));
		assertEquals(1, m.getItemById(a).getIndex());
		assertEquals(2, m.getItemAt(2).getIndex());
		// Each insert fires inserted before changed.
		assertEquals(List.of("inserted a", "changed"), events.log.subList(0, 2));

		// the middle one: its successor takes its place
		assertTrue(m.deleteItem(a));
		assertEquals("b", events.next.getUri());
		assertEquals(1, m.getItemById(b).getIndex());
		// the last one: the new last is next
		assertTrue(m.deleteItem(b));
		assertEquals("c", events.next.getUri());
		assertTrue(m.deleteItem(c));
		// Deleting the only remaining item leaves no next item.
		assertNull(events.next);
		assertEquals(0, m.size());
	}

	@Test
	public void idBytesAreFourBigEndianBytesPerItem() {
		PlaylistManager m = new PlaylistManager();
		// An empty list gives an empty array.
		assertEquals(0, m.getIdBytes().length);
		for (int i = 0; i < 258; i++)
			m.insertItem(0, "u" + i, "");
		// head inserts: the item with id 258 is first
		byte[] bytes = m.getIdBytes();
		assertEquals(4 * 258, bytes.length);
		// 258 is 0x0102, giving 0,0,1,2; the second item, id 257, gives 0,0,1,1.
		assertArrayEquals(new byte[] {0, 0, 1, 2, 0, 0, 1, 1}, java.util.Arrays.copyOf(bytes, 8));
	}

	@Test
	public void savesToDplAndLoadsIntoANewManager() throws Exception {
		PlaylistManager m = new PlaylistManager();
		long one = m.insertItem(0, "http://h/1.mp3", track("One", "http://h/1.mp3", ""));
		m.insertItem(one, "http://h/2.mp3", track("Two", "http://h/2.mp3", "<upnp:album>Al</upnp:album>"));
		String path = new File(tmp.getRoot(), "uuid-x.dpl").getPath();
		assertTrue(m.savePlaylist(path));

		PlaylistManager loaded = new PlaylistManager();
		assertTrue(loaded.loadPlaylist(path, null));
		// Loaded items keep their URIs, order, title, album and index.
		assertEquals(uris(m), uris(loaded));
		assertEquals("One", DIDLItem.fromDIDL(loaded.getFirstItem().getMetadata()).getTitle());
		assertEquals("Al", DIDLItem.fromDIDL(loaded.getItemAt(1).getMetadata()).getAlbum());
		assertEquals(1, loaded.getItemAt(1).getIndex());
	}

	// --- rules ---

	@Test
	public void idsStayUniqueAcrossClearAndUnknownAfterIdInsertsNothing() {
		PlaylistManager m = new PlaylistManager();
		Events events = new Events();
		m.insertItem(0, "a", "");
		m.addListener(events);
		// The listener is added after the first insert, so clear yields exactly cleared and then
		// changed.
		m.clear();
		assertEquals(List.of("cleared", "changed"), events.log);
		// Clear does not reset the id counter, so the next id is 2, not 1.
		assertEquals(Long.valueOf(2), m.insertItem(0, "b", ""));
		// An unknown after-id inserts nothing and returns null; deleting an unknown id returns
		// false, and out-of-range positions give null.
		assertNull(m.insertItem(99, "c", ""));
		assertFalse(m.deleteItem(99));
		assertNull(m.getItemAt(1));
		assertNull(m.getItemAt(-1));
	}

	@Test
	public void saveLeavesOutBadMetadataAndLoadSkipsItemsWithoutResource() throws Exception {
		PlaylistManager m = new PlaylistManager();
		// Metadata that is not DIDL is accepted on insert; the item is dropped when saving.
		long one = m.insertItem(0, "http://h/1.mp3", "not didl");
		m.insertItem(one, "http://h/2.mp3", track("Two", "http://h/2.mp3", ""));
		String path = new File(tmp.getRoot(), "p.dpl").getPath();
		assertTrue(m.savePlaylist(path));

		PlaylistManager loaded = new PlaylistManager();
		assertTrue(loaded.loadPlaylist(path, null));
		assertEquals(List.of("http://h/2.mp3"), uris(loaded));

		File noRes = tmp.newFile("nores.dpl");
		// Strips the res element, leaving an item with no resource; loading still succeeds but
		// adds nothing.
		Files.write(noRes.toPath(), track("T", "x", "").replace("<res protocolInfo=\"http-get:*:audio/mpeg:*\">x</res>", "")
				.getBytes(StandardCharsets.UTF_8));
		assertTrue(loaded.loadPlaylist(noRes.getPath(), null));
		assertEquals(0, loaded.size());
	}

	@Test
	public void loadPointsLocalURIsAtTheOwnerDevice() throws Exception {
		PlaylistManager m = new PlaylistManager();
		m.insertItem(0, "http://192.168.1.10:9000/1.mp3", track("One", "http://192.168.1.10:9000/1.mp3",
				"<ownerUdn>uuid:ms-1</ownerUdn><upnp:albumArtURI>http://example.org/a.jpg</upnp:albumArtURI>"));
		String path = new File(tmp.getRoot(), "r.dpl").getPath();
		assertTrue(m.savePlaylist(path));

		final RemoteDevice device = new RemoteDevice(new RemoteDeviceIdentity(UDN.valueOf("uuid:ms-1"), 1800,
				new URL("http://192.168.1.77:5000/desc.xml"), null, null));
		Registry registry = (Registry) Proxy.newProxyInstance(Registry.class.getClassLoader(), new Class<?>[] {Registry.class},
				(proxy, method, args) -> method.getName().equals("getRemoteDevice") && args[0].equals(new UDN("ms-1")) ? device : null);

		PlaylistManager loaded = new PlaylistManager();
		assertTrue(loaded.loadPlaylist(path, registry));
		assertEquals("http://192.168.1.77:9000/1.mp3", loaded.getFirstItem().getUri());
		assertEquals("http://example.org/a.jpg", DIDLItem.fromDIDL(loaded.getFirstItem().getMetadata()).getAlbumArtURI());
	}

	// --- error paths ---

	@Test
	public void missingOrUnparseablePlaylistFileLeavesThePlaylistAlone() throws Exception {
		PlaylistManager m = new PlaylistManager();
		Events events = new Events();
		m.insertItem(0, "a", "");
		m.addListener(events);
		// A missing file makes load return false.
		assertFalse(m.loadPlaylist(new File(tmp.getRoot(), "missing.dpl").getPath(), null));

		File bad = tmp.newFile("bad.dpl");
		Files.write(bad.toPath(), "<DIDL-Lite><item>".getBytes(StandardCharsets.UTF_8));
		assertFalse(m.loadPlaylist(bad.getPath(), null));
		assertEquals(List.of("a"), uris(m));
		// Neither failure changes the items or fires any event.
		assertTrue(events.log.isEmpty());

		// A path whose directories do not exist makes save return false.
		assertFalse(m.savePlaylist(new File(tmp.getRoot(), "no/such/dir/p.dpl").getPath()));
	}
}
