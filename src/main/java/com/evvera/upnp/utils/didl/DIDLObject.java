package com.evvera.upnp.utils.didl;

import java.io.IOException;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * What DIDL-Lite items and containers share: id, parent id, restricted flag, title, artist, album
 * artist, album art (and its thumbnail), descriptions and the UPnP class.
 *
 * The UPnP class is kept as a number: containers 0 (object.container and any other), 1 music album,
 * 2 music artist, 3 music genre, 4 playlist container, 5 photo album; items 99 (object.item and any
 * other), 100 audio, 101 video, 102 image.
 */
public abstract class DIDLObject
{
	/**
	 * Options of commit(). albumKeyWithoutArtist: the album key is made from the album alone, not
	 * from album and album artist.
	 */
	public static class CommitOptions {
		public boolean albumKeyWithoutArtist;
	}

	private static final String[][] CLASS_NAMES = {
		// most specific prefixes first; the first matching prefix gives the id
		{"object.container.album.musicAlbum", "1"},
		{"object.container.person.musicArtist", "2"},
		{"object.container.genre.musicGenre", "3"},
		{"object.container.playlistContainer", "4"},
		{"object.container.album.photoAlbum", "5"},
		{"object.container", "0"},
		{"object.item.audioItem", "100"},
		{"object.item.videoItem", "101"},
		{"object.item.imageItem", "102"},
		{"object.item", "99"},
	};

	protected String _id;
	protected String _parentId;
	protected boolean _restricted = true;
	protected DIDLContainer _parent;

	protected String _title;
	protected String _artist;
	protected String _albumArtist;
	protected String _albumArtURI;
	protected String _albumArtURIThumbnail;
	protected boolean _isAlbumArtURIThumbnailJPEG = true;
	protected String _description;
	protected String _longDescription;

	/**
	 * The upnp:class text as parsed; written back only while it still names _upnpClassId.
	 */
	protected String _upnpClass;
	protected int _upnpClassId = 99;

	public String getTitle() {
		return _title;
	}

	public String getAlbumArtist() {
		return _albumArtist;
	}

	public String getAlbumArtURI() {
		return _albumArtURI;
	}

	public void setAlbumArtURI(String albumArtURI) {
		_albumArtURI = albumArtURI;
	}

	public void setAlbumArtURIThumbnail(String albumArtURIThumbnail) {
		_albumArtURIThumbnail = albumArtURIThumbnail;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public void setLongDescription(String longDescription) {
		_longDescription = longDescription;
	}

	public int getUpnpClassId() {
		return _upnpClassId;
	}

	public boolean isImage() {
		return _upnpClassId == 102;
	}

	/**
	 * Containers are not playable; DIDLItem says which items are.
	 */
	public boolean isPlayable() {
		return false;
	}

	public void setParent(DIDLContainer parent) {
		_parent = parent;
	}

	/**
	 * Reads the element the parser is on (named tagName) up to its end tag: its id, parentID and
	 * restricted attributes, then each child element through handleTag (children it does not handle
	 * are skipped). Ends with commit(commitOptions).
	 */
	protected void parse(XmlPullParser xpp, CommitOptions commitOptions, String tagName) throws IOException, XmlPullParserException
	{
		xpp.require(XmlPullParser.START_TAG, null, tagName);

		_id = xpp.getAttributeValue(null, "id");
		_parentId = xpp.getAttributeValue(null, "parentID");
		String restricted = xpp.getAttributeValue(null, "restricted");
		_restricted = restricted == null || restricted.equals("1") || restricted.equalsIgnoreCase("true");

		int event;
		while ((event = xpp.next()) != XmlPullParser.END_TAG || !xpp.getName().equals(tagName)) {
			if (event == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("missing end tag of " + tagName, xpp, null);
			if (event == XmlPullParser.START_TAG && !handleTag(xpp, commitOptions))
				XmlPullParserUtils.skipTag(xpp, xpp.getName());
		}

		commit(commitOptions);
	}

	/**
	 * Handles the child element the parser is on, reading it to its end tag; false (parser not
	 * moved) for an element this class does not know.
	 */
	protected boolean handleTag(XmlPullParser xpp, CommitOptions commitOptions) throws IOException, XmlPullParserException
	{
		String tag = xpp.getName();

		if (tag.equals("title")) {
			_title = xpp.nextText();
		}
		else if (tag.equals("creator")) {
			String creator = xpp.nextText();
			if (_artist == null && creator.length() > 0)
				_artist = creator;
		}
		else if (tag.equals("artist")) {
			// role="AlbumArtist" names the album artist; the first other artist (or creator) is the
			// artist
			String role = xpp.getAttributeValue(null, "role");
			String artist = xpp.nextText();
			if (artist.length() == 0)
				return true;
			if ("AlbumArtist".equalsIgnoreCase(role)) {
				if (_albumArtist == null)
					_albumArtist = artist;
			}
			else if (_artist == null)
				_artist = artist;
		}
		else if (tag.equals("albumArtURI")) {
			// A JPEG_TN or PNG_TN profile is the thumbnail (the first one wins). It is also the album
			// art until an albumArtURI of another profile comes, which then replaces it.
			String profileId = xpp.getAttributeValue(DIDLLite.DLNA_NS, "profileID");
			String uri = xpp.nextText().trim();
			if (uri.length() == 0)
				return true;
			boolean thumbnail = "JPEG_TN".equals(profileId) || "PNG_TN".equals(profileId);
			if (thumbnail) {
				if (_albumArtURIThumbnail == null) {
					_albumArtURIThumbnail = uri;
					_isAlbumArtURIThumbnailJPEG = profileId.equals("JPEG_TN");
				}
				if (_albumArtURI == null)
					_albumArtURI = uri;
			}
			else if (_albumArtURI == null || _albumArtURI.equals(_albumArtURIThumbnail))
				_albumArtURI = uri;
		}
		else if (tag.equals("description")) {
			_description = xpp.nextText();
		}
		else if (tag.equals("longDescription")) {
			_longDescription = xpp.nextText();
		}
		else if (tag.equals("class")) {
			_upnpClass = xpp.nextText().trim();
			int classId = classIdOf(_upnpClass);
			if (classId != -1)
				_upnpClassId = classId;
		}
		else
			return false;

		return true;
	}

	/**
	 * Fills what parsing may leave unset: title and album artist become "", a missing artist becomes
	 * the album artist. Subclasses derive their own fields after calling this.
	 */
	public void commit(CommitOptions commitOptions)
	{
		if (_title == null)
			_title = "";
		if (_albumArtist == null)
			_albumArtist = "";
		if (_artist == null)
			_artist = _albumArtist;
	}

	/**
	 * Writes the attributes and the shared child elements of the element the subclass has started.
	 */
	public void serialize(XmlSerializer serializer, DIDLLite.SerializeOptions serializeOptions) throws IOException
	{
		if (_id != null)
			serializer.attribute(null, "id", _id);
		if (_parentId != null)
			serializer.attribute(null, "parentID", _parentId);
		serializer.attribute(null, "restricted", _restricted ? "1" : "0");

		XmlPullParserUtils.addElement(serializer, DIDLLite.DC_NS, "title", _title == null ? "" : _title);
		XmlPullParserUtils.addElement(serializer, DIDLLite.DC_NS, "creator", XmlPullParserUtils.emptyToNull(_artist));
		XmlPullParserUtils.addElement(serializer, DIDLLite.UPNP_NS, "artist", XmlPullParserUtils.emptyToNull(_artist));

		if (_albumArtist != null && _albumArtist.length() > 0) {
			serializer.startTag(DIDLLite.UPNP_NS, "artist");
			serializer.attribute(null, "role", "AlbumArtist");
			serializer.text(_albumArtist);
			serializer.endTag(DIDLLite.UPNP_NS, "artist");
		}

		XmlPullParserUtils.addElement(serializer, DIDLLite.UPNP_NS, "class", upnpClassName());

		XmlPullParserUtils.addElement(serializer, DIDLLite.UPNP_NS, "albumArtURI", _albumArtURI);

		if (_albumArtURIThumbnail != null) {
			serializer.startTag(DIDLLite.UPNP_NS, "albumArtURI");
			serializer.attribute(DIDLLite.DLNA_NS, "profileID", _isAlbumArtURIThumbnailJPEG ? "JPEG_TN" : "PNG_TN");
			serializer.text(_albumArtURIThumbnail);
			serializer.endTag(DIDLLite.UPNP_NS, "albumArtURI");
		}

		XmlPullParserUtils.addElement(serializer, DIDLLite.DC_NS, "description", _description);
		XmlPullParserUtils.addElement(serializer, DIDLLite.UPNP_NS, "longDescription", _longDescription);
	}

	/**
	 * The parsed upnp:class while it still gives _upnpClassId, else the usual name of that id.
	 */
	private String upnpClassName() {
		if (_upnpClass != null && classIdOf(_upnpClass) == _upnpClassId)
			return _upnpClass;

		switch (_upnpClassId) {
			case 1: return "object.container.album.musicAlbum";
			case 2: return "object.container.person.musicArtist";
			case 3: return "object.container.genre.musicGenre";
			case 4: return "object.container.playlistContainer";
			case 5: return "object.container.album.photoAlbum";
			case 100: return "object.item.audioItem.musicTrack";
			case 101: return "object.item.videoItem";
			case 102: return "object.item.imageItem.photo";
			case 99: return "object.item";
			default: return "object.container";
		}
	}

	/**
	 * The id of a upnp:class name, -1 for a name that is neither an item nor a container class.
	 */
	private static int classIdOf(String upnpClass) {
		for (String[] entry : CLASS_NAMES) {
			if (upnpClass.startsWith(entry[0]))
				return Integer.parseInt(entry[1]);
		}
		return -1;
	}
}
