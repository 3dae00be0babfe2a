/*
 * Tests the DIDL-Lite model: parsing DIDLLite and DIDLItem from XML strings and writing them back,
 * class inference from MIME types, album keys, album art and thumbnail choice, metadata for an
 * AVTransport URI, subtitles, track numbers, resource details for the Info service, and rejection
 * of bad input. HEAD opens a DIDL-Lite root with the dc, upnp and dlna prefixes, and item() wraps
 * a body in one item element and parses it, so most tests state only the elements they care about.
 */
package com.evvera.upnp.utils.didl;

import static org.junit.Assert.*;

import org.junit.Test;
import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DIDLItemTest {

	/**
	 * Left unclosed so that callers can append items and the closing tag.
	 */
	static final String HEAD = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
			+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
			+ " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">";

	/** Two music items (title, artist, album, an audio and an image resource each). */
	static final String TWO_TRACKS = HEAD
			+ "<item id=\"t1\" parentID=\"a1\" restricted=\"1\"><dc:title>01 - Intro</dc:title>"
			+ "<upnp:artist>Band</upnp:artist><upnp:artist role=\"AlbumArtist\">Various</upnp:artist>"
			+ "<upnp:album>First Album</upnp:album><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
			+ "<res protocolInfo=\"http-get:*:audio/flac:*\" duration=\"0:03:25.500\" bitrate=\"176400\" size=\"1234\">http://192.168.1.10:9000/t1.flac</res>"
			+ "<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN\" resolution=\"160x160\">http://192.168.1.10:9000/t1.jpg</res></item>"
			+ "<item id=\"t2\" parentID=\"a1\" restricted=\"1\"><dc:title>Second</dc:title>"
			+ "<upnp:artist>Band</upnp:artist><upnp:album>First Album</upnp:album><upnp:class>object.item</upnp:class>"
			+ "<upnp:albumArtURI>http://192.168.1.10:9000/cover.jpg</upnp:albumArtURI>"
			+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"0:04:00\">http://192.168.1.10:9000/t2.mp3</res>"
			+ "<res protocolInfo=\"http-get:*:image/png:*\">http://192.168.1.10:9000/t2.png</res></item>"
			+ "</DIDL-Lite>";

	static DIDLItem item(String body) throws Exception {
		// The body goes inside an item with id i and parent p, then the whole document is closed
		// and parsed.
		return DIDLItem.fromDIDL(HEAD + "<item id=\"i\" parentID=\"p\">" + body + "</item></DIDL-Lite>");
	}

	// --- main cases ---

	@Test
	public void parsesTwoMusicItemsAndCommitsThem() throws Exception {
		DIDLLite didl = DIDLLite.create(TWO_TRACKS);
		// TWO_TRACKS declares two items, and both are parsed.
		assertEquals(2, didl.getCount());
		DIDLItem first = didl.getItems().get(0), second = didl.getItems().get(1);

		// explicit audio class; the image resource is dropped and becomes the album art
		assertEquals(100, first.getUpnpClassId());
		assertEquals("01 - Intro", first.getTitle());
		// Of the two artists, the one with role AlbumArtist becomes the album artist.
		assertEquals("Various", first.getAlbumArtist());
		assertEquals(1, first.getResources().size());
		assertEquals("http://192.168.1.10:9000/t1.jpg", first.getAlbumArtURI());
		// The album "First Album" and album artist "Various" give "firstalbumvarious": lower case
		// with spaces removed.
		assertEquals("firstalbumvarious", first.getAlbumKey());
		// Duration 0:03:25.500 gives 3 × 60 + 25 = 205 seconds with the fraction dropped, shown as
		// "3:25".
		assertEquals(205, first.getDuration());
		assertEquals("3:25", first.getDurationString());

		// class 99 inferred from the first resource's MIME type; album art already set is kept
		assertEquals(100, second.getUpnpClassId());
		// The image res is dropped here as well, leaving the mp3 resource.
		assertEquals(1, second.getResources().size());
		assertEquals("http://192.168.1.10:9000/t2.mp3", second.getFirstURI());
		assertEquals("http://192.168.1.10:9000/cover.jpg", second.getAlbumArtURI());
		// The second item has no AlbumArtist role and its plain artist Band is left out, so the
		// key is the album alone.
		assertEquals("firstalbum", second.getAlbumKey());
	}

	@Test
	public void serializesAndParsesBackEqual() throws Exception {
		DIDLLite didl = DIDLLite.create(TWO_TRACKS);
		// Null options means the default serialization.
		String xml = didl.serialize(null);
		DIDLLite back = DIDLLite.create(xml);

		// Serializing the parsed output gives the same string again, so one round trip is stable.
		assertEquals(xml, back.serialize(null));
		for (int i = 0; i < 2; i++) {
			DIDLItem a = didl.getItems().get(i), b = back.getItems().get(i);
			assertEquals(a.getTitle(), b.getTitle());
			assertEquals(a.getAlbum(), b.getAlbum());
			assertEquals(a.getAlbumKey(), b.getAlbumKey());
			assertEquals(a.getAlbumArtURI(), b.getAlbumArtURI());
			assertEquals(a.getUpnpClassId(), b.getUpnpClassId());
			assertEquals(a.getDuration(), b.getDuration());
			assertEquals(a.getHashCode(), b.getHashCode());
		}
	}

	@Test
	public void cloneItemCopiesIntoANewItem() throws Exception {
		DIDLItem item = DIDLLite.create(TWO_TRACKS).getItems().get(0);
		DIDLContainer album = new DIDLContainer("a1");
		// A parent and a track id are set after parsing, to check that cloneItem carries them
		// over.
		item.setParent(album);
		item.setTrackId(7);

		DIDLItem clone = item.cloneItem();
		assertNotSame(item, clone);
		assertEquals(item.toDIDL(null), clone.toDIDL(null));
		assertEquals(7, clone.getTrackId());
		// The clone shares the parent object itself, while its resource list is its own, since
		// clearing it leaves the original with one resource.
		assertSame(album, clone._parent);

		clone.getResources().clear();
		assertEquals(1, item.getResources().size());
	}

	@Test
	public void toDIDLAVTransportURIKeepsOneResourceAndStripsDetails() throws Exception {
		DIDLItem item = item("<dc:title>T</dc:title><upnp:class>object.item.audioItem</upnp:class>"
				+ "<dc:description>d</dc:description><upnp:longDescription>ld</upnp:longDescription><ownerUdn>uuid:1</ownerUdn>"
				+ "<upnp:albumArtURI dlna:profileID=\"JPEG_TN\">http://h/tn.jpg</upnp:albumArtURI>"
				+ "<res protocolInfo=\"http-get:*:audio/flac:*\">http://h/a.flac</res>"
				+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\">http://h/a.mp3</res>");

		// Only the res whose URI matches is kept, and the owner UDN is not written.
		DIDLItem sent = DIDLItem.fromDIDL(item.toDIDLAVTransportURI("http://h/a.mp3", null));
		assertEquals(1, sent.getResources().size());
		assertEquals("http://h/a.mp3", sent.getFirstURI());
		assertNull(sent.getOwnerUdn());
		String xml = item.toDIDLAVTransportURI("http://h/a.mp3", null);
		// Descriptions and the thumbnail's profile id are removed from the metadata sent to the
		// renderer.
		assertFalse(xml.contains("description") || xml.contains("longDescription") || xml.contains("JPEG_TN"));
		// album art kept (it is not an image item), this item untouched
		assertEquals("http://h/tn.jpg", sent.getAlbumArtURI());
		// toDIDLAVTransportURI only builds a string; the item keeps its owner UDN and both
		// resources.
		assertEquals("uuid:1", item.getOwnerUdn());
		assertEquals(2, item.getResources().size());
	}

	// --- rules ---

	@Test
	public void avTransportURIOptionsAndUnknownURI() throws Exception {
		DIDLItem item = item("<dc:title>T</dc:title><upnp:albumArtURI dlna:profileID=\"PNG_TN\">http://h/tn.png</upnp:albumArtURI>"
				+ "<res protocolInfo=\"http-get:*:audio/flac:*\">http://h/a.flac</res><res protocolInfo=\"http-get:*:audio/mpeg:*\">http://h/a.mp3</res>");
		DIDLLite.SerializeOptions keep = new DIDLLite.SerializeOptions();
		keep.keepAlbumArtThumbnail = true;
		// keepAlbumArtThumbnail keeps the PNG_TN profile on the album art.
		assertTrue(item.toDIDLAVTransportURI("http://h/a.flac", keep).contains("PNG_TN"));
		// no resource with that URI: all are kept
		assertEquals(2, DIDLItem.fromDIDL(item.toDIDLAVTransportURI("http://h/other", null)).getResources().size());

		DIDLItem image = item("<dc:title>P</dc:title><upnp:class>object.item.imageItem.photo</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:image/jpeg:*\">http://h/p.jpg</res>");
		// An image item without albumArtURI takes its own image res as album art.
		assertEquals("http://h/p.jpg", image.getAlbumArtURI());
		// an image item is sent without album art
		assertFalse(image.toDIDLAVTransportURI("http://h/p.jpg", null).contains("albumArtURI"));
	}

	@Test
	public void imageItemKeepsImagesAndPicksArtAndThumbnail() throws Exception {
		DIDLItem image = item("<dc:title>P</dc:title><upnp:class>object.item.imageItem</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG\" resolution=\"1920x1080\">http://h/big.jpg</res>"
				+ "<res protocolInfo=\"http-get:*:image/jpeg:*\">http://h/nosize.jpg</res>"
				+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\">http://h/a.mp3</res>"
				+ "<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN\" resolution=\"160x120\">http://h/tn.jpg</res>");
		assertTrue(image.isImage());
		// An image item keeps its three image resources and drops the audio one; the first URI is
		// the first image in document order.
		assertEquals(3, image.getResources().size());
		assertEquals("http://h/big.jpg", image.getFirstURI());
		// smallest known width, not the resource without resolution
		assertEquals("http://h/tn.jpg", image.getAlbumArtURI());
		// The chosen thumbnail's profile id is written as dlna:profileID.
		assertTrue(image.toDIDL(null).contains("dlna:profileID=\"JPEG_TN\""));
	}

	@Test
	public void classInferenceFromMimeType() throws Exception {
		// Without upnp:class the item starts at 99, and the MIME type raises it: video gives 101,
		// image gives 102.
		assertEquals(101, item("<res protocolInfo=\"http-get:*:video/mp4:*\">http://h/v</res>").getUpnpClassId());
		assertEquals(102, item("<res protocolInfo=\"http-get:*:image/png:*\">http://h/i</res>").getUpnpClassId());
		// unparseable protocol info skipped, nothing recognized: stays 99
		DIDLItem unknown = item("<res protocolInfo=\"bad\">http://h/x</res><res protocolInfo=\"http-get:*:text/plain:*\">http://h/t</res>");
		assertEquals(99, unknown.getUpnpClassId());
		// A class of 99 means the item is not playable.
		assertFalse(unknown.isPlayable());
		// an explicit class is not overridden
		assertEquals(101, item("<upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:audio/mpeg:*\">http://h/a</res>").getUpnpClassId());
	}

	@Test
	public void videoSubtitles() throws Exception {
		DIDLItem video = item("<upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:video/mp4:*\">http://h/v.mp4</res>"
				+ "<res protocolInfo=\"http-get:*:text/srt:*\">http://h/v.srt</res>");
		// A text/srt resource of a video becomes its subtitle URI.
		assertEquals("http://h/v.srt", video.getSubtitleURI());

		// Only the desc with id subtitles-support supplies a subtitle, and that subtitle does not
		// become a resource.
		DIDLItem desc = item("<upnp:class>object.item.videoItem</upnp:class><desc id=\"other\"><x>1</x></desc>"
				+ "<desc id=\"subtitles-support\"><subtitle subtitleFileType=\"srt\">http://h/d.srt</subtitle></desc>"
				+ "<res protocolInfo=\"http-get:*:video/mp4:*\">http://h/v.mp4</res>");
		assertEquals("http://h/d.srt", desc.getSubtitleURI());
		assertEquals(1, desc.getResources().size());
		// a subtitle that is no resource is written as CaptionInfoEx, CaptionInfo and an extra res
		DIDLLite.SerializeOptions smi = new DIDLLite.SerializeOptions();
		// smiSubtitles adds the SMI caption form, both for the whole item and when writing with a
		// single chosen resource.
		smi.smiSubtitles = true;
		String xml = desc.toDIDL(smi);
		assertTrue(xml.contains("CaptionInfoEx") && xml.contains("smi/caption"));
		assertTrue(desc.toDIDL(desc.getResources().get(0), smi).contains("smi/caption"));
		// Read back from the default output, the subtitle is found again, and its extra res makes
		// two resources.
		DIDLItem back = DIDLItem.fromDIDL(desc.toDIDL(null));
		assertEquals("http://h/d.srt", back.getSubtitleURI());
		assertEquals(2, back.getResources().size());
	}

	@Test
	public void albumKeyAndParentAlbumArtist() throws Exception {
		// With no album the key falls back to the title: "The Song!" in lower case without space
		// or punctuation gives "thesong".
		DIDLItem noAlbum = item("<dc:title>The Song!</dc:title><res protocolInfo=\"http-get:*:audio/mpeg:*\">http://h/a</res>");
		assertTrue(noAlbum.isUnknownAlbum());
		assertEquals("thesong", noAlbum.getAlbumKey());

		DIDLItem item = item("<upnp:album>Al</upnp:album><upnp:artist role=\"AlbumArtist\">X</upnp:artist><res protocolInfo=\"http-get:*:audio/mpeg:*\">http://h/a</res>");
		// Album "Al" and album artist "X" give "alx"; recommitting with albumKeyWithoutArtist
		// gives "al".
		assertEquals("alx", item.getAlbumKey());
		DIDLObject.CommitOptions options = new DIDLObject.CommitOptions();
		options.albumKeyWithoutArtist = true;
		item.commit(options);
		assertEquals("al", item.getAlbumKey());

		// a folder parent changes nothing, a music album parent gives its album artist and the key
		item.setParent(new DIDLContainer("f"));
		assertEquals("al", item.getAlbumKey());
		// nextTag moves the parser onto the container's start tag before the DIDLContainer
		// constructor reads from it.
		XmlPullParser xpp = XmlPullParserUtils.createParser("<container id=\"a\"><class>object.container.album.musicAlbum</class>"
				+ "<artist role=\"AlbumArtist\">Y Z</artist></container>");
		xpp.nextTag();
		item.setParent(new DIDLContainer(xpp, options));
		// The music album parent's album artist "Y Z" replaces X, and the key becomes "al" + "yz"
		// = "alyz", with the space dropped.
		assertEquals("Y Z", item.getAlbumArtist());
		assertEquals("alyz", item.getAlbumKey());
	}

	@Test
	public void trackNumbers() throws Exception {
		assertEquals(12, item("<upnp:originalTrackNumber>12</upnp:originalTrackNumber>").getOriginalTrackNumber());
		// A negative or non-numeric originalTrackNumber gives -1.
		assertEquals(-1, item("<upnp:originalTrackNumber>-4</upnp:originalTrackNumber>").getOriginalTrackNumber());
		assertEquals(-1, item("<upnp:originalTrackNumber>x</upnp:originalTrackNumber>").getOriginalTrackNumber());
		// The title "03. Song" yields 3, a bare "1999" yields -1, and an explicit
		// originalTrackNumber of 5 wins over the title.
		assertEquals(3, item("<dc:title>03. Song</dc:title>").inferTrackNumber());
		assertEquals(-1, item("<dc:title>1999</dc:title>").inferTrackNumber());
		assertEquals(5, item("<dc:title>03. Song</dc:title><upnp:originalTrackNumber>5</upnp:originalTrackNumber>").inferTrackNumber());
	}

	@Test
	public void resourceDetailsForTheInfoService() throws Exception {
		DIDLItem item = item("<res protocolInfo=\"http-get:*:audio/x-flac:*\" duration=\"1:02:03.9\" bitrate=\"176400\""
				+ " bitsPerSample=\"24\" sampleFrequency=\"96000\">http://h/a.flac</res><res protocolInfo=\"http-get:*:audio/mpeg:*\">http://h/a.mp3</res>");
		com.evvera.upnp.linn.service.InfoService.Details flac = item.getResourceFromURI("http://h/a.flac").getDetails();
		// Duration 1:02:03.9 gives 3600 + 120 + 3 = 3723 seconds with the fraction dropped.
		assertEquals(3723, flac.duration);
		// The bitrate attribute 176400 gives 176400 × 8 / 1000 = 1411.2, reported as 1411.
		assertEquals(1411, flac.bitrate);
		assertEquals(24, flac.bitdepth);
		assertEquals(96000, flac.samplerate);
		// The MIME type audio/x-flac maps to codec FLAC, which counts as lossless.
		assertEquals("FLAC", flac.codec);
		assertTrue(flac.lossless);

		com.evvera.upnp.linn.service.InfoService.Details mp3 = item.findResource("http://h/a.mp3").getDetails();
		assertEquals("MP3", mp3.codec);
		assertFalse(mp3.lossless);
		// The mp3 res has neither duration nor bitrate, which gives 0 and -1.
		assertEquals(0, mp3.duration);
		assertEquals(-1, mp3.bitrate);
		// A URI that matches no resource gives null.
		assertNull(item.getResourceFromURI("http://h/none"));
	}

	// --- error paths ---

	@Test
	public void unparseableDIDL() throws Exception {
		// Text that is not XML, an empty input, a wrong root element and an unclosed item each
		// throw XmlPullParserException.
		for (String bad : new String[] {"not xml", "", "<foo/>", HEAD + "<item id=\"1\"><dc:title>x</dc:title>"}) {
			try {
				DIDLLite.create(bad);
				fail("parsed: " + bad);
			} catch (XmlPullParserException expected) {
			}
		}
		// A well-formed root with no items gives null from fromDIDL.
		assertNull(DIDLItem.fromDIDL(HEAD + "</DIDL-Lite>"));
		// a res without URI is skipped
		assertEquals(0, item("<res protocolInfo=\"http-get:*:audio/mpeg:*\"> </res>").getResources().size());
	}

	@Test(expected = ProtocolInfoException.class)
	public void protocolInfoNeedsFourFields() throws Exception {
		// Protocol info needs four colon-separated fields, and this one has three.
		new ProtocolInfo("http-get:*:audio/mpeg");
	}
}
