/*
 * Models one DIDL-Lite item and carries it through three stages: reading it from XML, normalizing
 * it, and writing it back as XML. During parsing, handleTag fills the album, track number,
 * resources, owner UDN and subtitle URI. Then commit infers the class id from resource MIME types,
 * drops or reassigns image resources, picks album art, a thumbnail and a subtitle, and derives the
 * album key. serialize writes the same fields back out. The serialize/parse round trip is also how
 * cloneItem copies an item, and the AVTransport helpers trim that copy. replaceIpAddress rewrites
 * local-network URLs to the host of the owning device's descriptor URL.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.AudioUtils;
import com.evvera.common.utils.FormatUtils;
import com.evvera.common.utils.ImageUtils;
import com.evvera.common.utils.NetworkUtils;
import com.evvera.common.utils.VideoUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UDN;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class extends DIDLObject with UPnP items.
 */

public class DIDLItem extends DIDLObject
{
	private static final Logger log = Logger.getLogger(DIDLItem.class.getName());

	/**
	 * Shared placeholder item that is never committed; the static block below sets its artist,
	 * title and album to empty strings so readers do not get null from them.
	 */
	public static DIDLItem NullItem = new DIDLItem();

	static {
		NullItem._artist = "";
		NullItem._title = "";
		NullItem._album= "";
	}

	/**
	 * commit stores this in place of a null album, and isUnknownAlbum treats it the same as null.
	 */
	public static final String UNKNOWN_ALBUM = "";

	protected String _album; // can be null
	protected String _albumKey = UNKNOWN_ALBUM;

	/**
	 * -1 means no track number: handleTag maps negative parsed values to it, and serialize omits
	 * the element when it holds -1.
	 */
	protected int _originalTrackNumber = -1;

	/**
	 * Declared as ArrayList because commit calls trimToSize; the first entry supplies getDuration,
	 * setDuration and getFirstURI.
	 */
	protected ArrayList<Resource> _resources = new ArrayList<Resource>();
	protected String _subtitleURI;

	public String getAlbumKey() {
		return _albumKey;
	}

	public int getOriginalTrackNumber() {
		return _originalTrackNumber;
	}

	public List<Resource> getResources() {
		return _resources;
	}

    /**
     * Stores the given list itself rather than a copy, so later changes to either list affect
     * both.
     */
    public void setResources(ArrayList<Resource> resources) {
        this._resources = resources;
    }

	/**
	 * Not written by serialize, so cloneItem copies it by hand after the round trip.
	 */
	protected long _trackId = -1;

    public long getTrackId() {
        return _trackId;
    }

    public void setTrackId(long trackId) {
        this._trackId = trackId;
    }

    protected String _ownerUdn;

	public String getSubtitleURI() {
		return _subtitleURI;
	}

	public void setSubtitleURI(String subtitleURI) {
		this._subtitleURI = subtitleURI;
	}

    public String getAlbum() {
		return _album;
	}

	public void setAlbum(String album) {
		this._album = album;
	}

	public DIDLItem()
	{
		super();
	}

	/**
	 * Child tags specific to an item reach the handleTag override below.
	 */
	public DIDLItem(XmlPullParser xpp, CommitOptions commitOptions) throws IOException, XmlPullParserException
	{
		parse(xpp, commitOptions, "item");
	}

	@Override
	public String toString() {
		return _title;
	}

	public static DIDLItem createEmptyItem()
	{
		DIDLItem item = new DIDLItem();
		// Committing with default options normalizes the album and album key, so even an empty
		// item has them set.
		item.commit(new CommitOptions());
		return item;
	}

	public String toDIDL(DIDLLite.SerializeOptions serializeOptions) throws IOException, XmlPullParserException
	{
		DIDLLite didl = new DIDLLite();

        didl.addObject(this);

		return didl.serialize(serializeOptions);
	}

	/**
	 * Only the first item of the parsed document is returned; null when the document holds no
	 * items.
	 */
	public static DIDLItem fromDIDL(String didl) throws IOException, XmlPullParserException
	{
		DIDLLite didlLite = DIDLLite.create(didl);

		if (didlLite.getItems().isEmpty())
			return null;

		return didlLite.getItems().get(0);
	}

	public DIDLItem cloneItem() throws Exception
	{
		// Copies by writing this item to DIDL text and parsing it back, so only serialized fields
		// survive the trip.
		DIDLItem item = DIDLItem.fromDIDL(toDIDL(null));
		if (item == null)
			throw new Exception("cannot clone didl object");

		item._trackId = _trackId;
		// The parent is shared by reference, not copied.
		item._parent = _parent;

		// A mismatch between the two serialized forms is only logged; the clone is still returned.
		if (!item.toDIDL(null).equals(toDIDL(null)))
		{
			log.warning("cloned item different from original");
			log.warning(String.format("clone: %s", item.toDIDL(null)));
			log.warning(String.format("original: %s", toDIDL(null)));
		}

		return item;
	}

	/**
	 * Works on a clone, so this item keeps its owner UDN, descriptions, art and resources. uri
	 * must not be null because uri.equals is called on it.
	 */
	public String toDIDLAVTransportURI(String uri, DIDLLite.SerializeOptions serializeOptions) throws Exception {
		DIDLItem item = cloneItem(); // strip external details when creating AVTransportURI

		item.setOwnerUdn(null);
		item.setDescription(null);
		item.setLongDescription(null);

        if (serializeOptions == null || !serializeOptions.keepAlbumArtThumbnail)
            item.setAlbumArtURIThumbnail(null);

		// The check runs on this item, but the album art is cleared on the clone.
		if (this.isImage()) {
			item.setAlbumArtURI(null);
		}

		// strip other resources
		ArrayList<Resource> resources = new ArrayList<Resource>();

		for(Resource currentResource: item.getResources())
		{
			// Only the first resource whose URI matches is kept.
			if (uri.equals(currentResource.getURI()))
			{
                resources.add(currentResource);
                break;
			}
		}

        // With no match the clone keeps all its resources rather than ending up with none.
        if (resources.isEmpty()) {
            log.warning("toDIDLAVTransportURI: could not find resource with URL: " + uri);
        } else {
            item.setResources(resources);
        }
		return item.toDIDL(serializeOptions);
	}

	/**
	 * The clone carries only the given resource, though serialize may still add a subtitle
	 * resource afterwards.
	 */
	public String toDIDL(Resource resource, DIDLLite.SerializeOptions serializeOptions) throws Exception {
		DIDLItem item = cloneItem();

		ArrayList<Resource> newResources = new ArrayList<Resource>();
		newResources.add(resource);
		item.setResources(newResources);

		return item.toDIDL(serializeOptions);
	}

	public void addResource(Resource r)
	{
		_resources.add(r);
	}

	/**
	 * The first resource in list order whose MIME type is audio, video or image decides the id
	 * (100, 101 or 102). For example, resources [image/jpeg, audio/mpeg] give 102. Resources whose
	 * protocol info fails to parse are skipped, and 99 remains when nothing matches.
	 */
	public void inferClassIdFromMimeType()
    {
		for(Resource resource: _resources) {
			try {
				String mimeType = new ProtocolInfo(resource.getProtocolInfo()).getMimeType();

				if (AudioUtils.isAudioMimeType(mimeType)) {
					_upnpClassId = 100;
					return;
				}
				else if (VideoUtils.isVideoMimeType(mimeType)) {
					_upnpClassId = 101;
					return;
				}
				else if (ImageUtils.isImageMimeType(mimeType)) {
					_upnpClassId = 102;
					return;
				}
			} catch (ProtocolInfoException ignored) {
			}
		}

		_upnpClassId = 99;
    }

    private void commitSubtitleURI()
    {
        // An existing subtitle URI, such as one read from CaptionInfoEx or a desc element, is
        // never overwritten.
        if (_subtitleURI != null) {
            return;
        }

        for(Resource resource: _resources) {

            String protocolInfoString = resource.getProtocolInfo();

            if (protocolInfoString == null) {
                continue;
            }

            try {
                String mimeType = new ProtocolInfo(protocolInfoString).getMimeType();

                // Text types, smi/caption and application/x-srt count as subtitles; the first such
                // resource wins.
                if (!(mimeType.startsWith("text/") || mimeType.equals("smi/caption") || mimeType.equals("application/x-srt"))) {
                    continue;
                }
                _subtitleURI = resource.getURI();

                return;
            } catch (ProtocolInfoException ignored) {
            }
        }
    }

	public boolean isUnknownAlbum() {
		return (_album == null || _album.equals(UNKNOWN_ALBUM));
	}

    @Override
    public void commit(CommitOptions commitOptions)
    {
        if (commitOptions == null) {
            commitOptions = new CommitOptions();
        }

        // Inference runs before super.commit so the superclass sees the inferred class id.
        if (_upnpClassId == 99) {
            inferClassIdFromMimeType();
        }

        super.commit(commitOptions);

		// Applies to every class except 99 and 102, such as audio (100) and video (101).
		if (_upnpClassId != 99 && _upnpClassId != 102)
		{
			Resource thumbnailResource = null;
			List<Resource> bogusResources = new ArrayList<Resource>();

			// image resources of a non-image item: use the first one as album art if none is set, then remove them

			for(Resource resource : _resources) {
				String protocolInfo = resource.getProtocolInfo();
				if (protocolInfo != null && protocolInfo.startsWith("http-get:*:image/")) {
					// Matches are collected and removed after the loop, because removing from
					// _resources while iterating it would throw ConcurrentModificationException.
					bogusResources.add(resource);
					if (thumbnailResource == null)
						thumbnailResource = resource;
				}
			}

			if (thumbnailResource != null && _albumArtURI == null) {
				_albumArtURI = thumbnailResource.getURI();
			}
			for(Resource resource : bogusResources) {
				_resources.remove(resource);
				log.warning("removed bogus resource: " + resource.getProtocolInfo());
			}
		}

		if (_upnpClassId == 102) {
			// keep only resources with a recognized image MIME type

			ArrayList<Resource> newResources = new ArrayList<Resource>();

			for(Resource resource: _resources) {

				try {
					String mimeType = new ProtocolInfo(resource.getProtocolInfo()).getMimeType();

					// The MIME type is lowercased before the image check; resources with
					// unparseable protocol info are dropped too.
					if (mimeType == null || !ImageUtils.isImageMimeType(mimeType.toLowerCase())) {
						continue;
					}
					newResources.add(resource);
				} catch (ProtocolInfoException ignored) {
				}
			}

			// The list is replaced, not modified, so a list obtained earlier from getResources no
			// longer reflects the item.
			_resources = newResources;

			if (!_resources.isEmpty()) {
				if (_albumArtURI == null) {
					// sort a copy by width and pick the first resource with a known width
					List<Resource> allResources = new ArrayList<Resource>(_resources);
					// Only a copy is sorted, so the order of _resources, which decides getDuration
					// and getFirstURI, is unchanged. The first resource with a nonzero width is
					// used, or the first sorted one if every width is zero.
					Collections.sort(allResources, Resource.IMAGE_WIDTH_COMPARATOR);
					Resource thumbResource = allResources.get(0);
					for (Resource resource : allResources) {
						if (resource.getResolutionWidth() != 0) {
							thumbResource = resource;
							break;
						}
					}

					_albumArtURI = thumbResource.getURI();
				}

				if (_albumArtURIThumbnail == null) {
					for (Resource resource : _resources) {
						String protocolInfo = resource.getProtocolInfo();
						if (protocolInfo == null) {
							continue;
						}
						// The first resource with a JPEG_TN or PNG_TN marker becomes the
						// thumbnail, and the flag records which of the two formats it is.
						if (protocolInfo.contains("JPEG_TN")) {
							_albumArtURIThumbnail = resource.getURI();
							_isAlbumArtURIThumbnailJPEG = true;
							break;
						}
						else if (protocolInfo.contains("PNG_TN")) {
							_albumArtURIThumbnail = resource.getURI();
							_isAlbumArtURIThumbnailJPEG = false;
							break;
						}
					}
				}
			}
		}
		else if (_upnpClassId == 101) {
            // Only video items look for a subtitle resource.
            commitSubtitleURI();
		}

		_resources.trimToSize();

		// An item without an album gets a key from its title, so such items are not grouped
		// together. A second commit sees the non-null UNKNOWN_ALBUM and takes the else branch
		// instead.
		if (_album == null) {
			_album = UNKNOWN_ALBUM;

			_albumKey = FormatUtils.makeKey(_title);
		}
		else {
			if (commitOptions.albumKeyWithoutArtist)
				_albumKey = FormatUtils.makeKey(_album);
			else
				_albumKey = FormatUtils.makeKey(_album + _albumArtist);
		}
    }

	@Override
	public void setParent(DIDLContainer parent)
	{
		super.setParent(parent);

		// take album artist from a music album parent
		if (parent != null && (parent.getUpnpClassId() == 1) && !org.apache.commons.lang3.StringUtils.isEmpty(parent.getAlbumArtist())) {
			_albumArtist = parent.getAlbumArtist();
			setAlbumKey(FormatUtils.makeKey(_album + _albumArtist));
		}
	}

	@Override
	public void setAlbumArtURI(String albumArtURI) {
		_albumArtURI = albumArtURI;
	}

	public void setAlbumKey(String albumKey) {
		_albumKey = albumKey;
	}

	public Resource getResourceFromURI(String uri) {
		for(Resource resource: _resources) {
			// Calls equals on the resource URI, so a null uri argument just finds no match, while
			// a resource with a null URI would throw; findResource behaves the other way round.
			if (resource.getURI().equals(uri)) {
				return resource;
			}
		}
		return null;
	}

	@Override
	public boolean isPlayable() {
		// Audio items count as playable unless their id ends with "unplayable_item"; video and
		// image items always do.
		return (_upnpClassId == 100 && !_id.endsWith("unplayable_item")) || _upnpClassId == 101 || _upnpClassId == 102;
	}

	public void setOwnerUdn(String ownerUdn) {
		this._ownerUdn = ownerUdn;
	}

	public String getOwnerUdn() {
		return _ownerUdn;
	}

    /** Get a string indicating the duration of the first resource
     *
     * @return a duration string, or an empty string if the duration is unknown
     */
    public String getDurationString()
    {
        long duration = getDuration();

        // A zero duration is treated as unknown.
        if (duration != 0)
            return FormatUtils.formatDuration(duration);
        return "";
    }

    @SuppressWarnings("UnusedDeclaration")
	public long getDuration() {

		if (_resources.isEmpty())
			return 0;

		return _resources.get(0).getDuration();
	}

	public void setDuration(long duration) {

		// Without resources the duration is silently dropped.
		if (_resources.isEmpty())
			return;

		_resources.get(0).setDuration(duration);
	}

	@SuppressWarnings("UnusedDeclaration")
	public String getFirstURI() {

		if (_resources.isEmpty())
			return "";

		return _resources.get(0).getURI();
	}

    @Override
    public void serialize(XmlSerializer serializer, DIDLLite.SerializeOptions serializeOptions) throws IOException
	{
        // Write order: item tag, superclass fields, album, track number, owner UDN, caption
        // elements, resources, then an extra subtitle resource if needed.
        serializer.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");

        super.serialize(serializer, serializeOptions);

		// An empty album, including UNKNOWN_ALBUM, is written as no album element.
		org.seamless.xml.XmlPullParserUtils.addElement(serializer, "urn:schemas-upnp-org:metadata-1-0/upnp/", "album", org.seamless.xml.XmlPullParserUtils.emptyToNull(_album));

		org.seamless.xml.XmlPullParserUtils.addElement(serializer, "urn:schemas-upnp-org:metadata-1-0/upnp/", "originalTrackNumber", _originalTrackNumber, -1);

		org.seamless.xml.XmlPullParserUtils.addElement(serializer, null, "ownerUdn", _ownerUdn);

		// The same URI is written as both CaptionInfoEx and CaptionInfo, but handleTag reads back
		// only CaptionInfoEx.
		if (_subtitleURI != null) {

            serializer.startTag("http://www.sec.co.kr/", "CaptionInfoEx");
            serializer.attribute("http://www.sec.co.kr/", "type", "srt");
            serializer.text(_subtitleURI);
            serializer.endTag("http://www.sec.co.kr/", "CaptionInfoEx");

            serializer.startTag("http://www.sec.co.kr/", "CaptionInfo");
            serializer.attribute("http://www.sec.co.kr/", "type", "srt");
            serializer.text(_subtitleURI);
            serializer.endTag("http://www.sec.co.kr/", "CaptionInfo");
        }

		boolean foundSubtitleRes = false;

		for (Resource resource : _resources)
		{
			resource.serialize(serializer, serializeOptions);

			// Once a resource matching the subtitle URI is found, the check stops.
			if (_subtitleURI != null && !foundSubtitleRes) {
				foundSubtitleRes = resource.getURI().equals(_subtitleURI);
			}
		}

		// If no resource carries the subtitle URI, one is synthesized: text/srt by default, or
		// smi/caption when the smiSubtitles option is set.
		if (_subtitleURI != null && !foundSubtitleRes) {
			Resource resourceSubtitle = new Resource(_subtitleURI);
			String mimeType = "text/srt";
			if (serializeOptions != null && serializeOptions.smiSubtitles) {
				mimeType = "smi/caption";
			}

			resourceSubtitle.setProtocolInfo(String.format("http-get:*:%s:*", mimeType));
			resourceSubtitle.serialize(serializer, null);
		}

        serializer.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "item");
    }

    @Override
    protected boolean handleTag(XmlPullParser xpp, CommitOptions commitOptions) throws IOException, XmlPullParserException
	{
		// Superclass tags take precedence. Returning false tells the caller the tag was not
		// handled here.
		if (super.handleTag(xpp, commitOptions)) {
			return true;
		}

		String tag = xpp.getName();
			
		if (tag.equals("album")) {
				
			String album = xpp.nextText();
			// Empty text is ignored, so the album stays null and commit later replaces it with
			// UNKNOWN_ALBUM.
			if (album.length() > 0)
				_album = album;
		}
		else if (tag.equals("originalTrackNumber"))
		{	
			String trackNum = xpp.nextText();
			
			try {
				_originalTrackNumber = Integer.parseInt(trackNum);
				// Negative values collapse to -1; unparseable text is logged and leaves the
				// previous value in place.
				if (_originalTrackNumber < 0)
					_originalTrackNumber = -1;
				}
			catch (NumberFormatException e) {
				log.warning("cannot parse track number: " + trackNum);
			}
		}
		else if (tag.equals("res")) {
			try {
				// An invalid res element is skipped without aborting the parse of the item.
				_resources.add(new Resource(xpp));
			} catch (Resource.ParseException e) {
				log.warning("skipping invalid resource");
			}
		}
		else if (tag.equals("ownerUdn"))
			_ownerUdn = xpp.nextText();
		else if (tag.equals("CaptionInfoEx"))
		{
			String subtitleUri = xpp.nextText();
			if (subtitleUri.length() > 0)
				_subtitleURI = subtitleUri;
        }
		else if (tag.equals("desc")) { // subtitle URL given in a desc element

			// Only a desc with id subtitles-support whose first child is a subtitle element of
			// type srt is used; any other desc is skipped whole.
			if (!"subtitles-support".equals(xpp.getAttributeValue(null, "id"))) {
				org.seamless.xml.XmlPullParserUtils.skipTag(xpp, "desc");
				return true;
			}

			// Moves to the first child start tag of the desc element.
			xpp.nextTag();

			if (!xpp.getName().equals("subtitle")) {
				org.seamless.xml.XmlPullParserUtils.skipTag(xpp, "desc");
				return true;
			}

			if (!"srt".equals(xpp.getAttributeValue(null, "subtitleFileType"))) {
				org.seamless.xml.XmlPullParserUtils.skipTag(xpp, "desc");
				return true;
			}

			String subtitleUri = xpp.nextText();
			if (subtitleUri.length() > 0)
				_subtitleURI = subtitleUri;
			// Moves past the rest of the desc element after the subtitle has been read.
			org.seamless.xml.XmlPullParserUtils.skipTag(xpp, "desc");
			return true;
		}
		else
			return false;

		// Reached by every branch that consumed a tag without returning early.
		return true;
	}

	public void replaceIpAddress(org.jupnp.registry.Registry upnpRegistry) {
		if (_ownerUdn == null)
			return;

		RemoteDevice device = upnpRegistry.getRemoteDevice(UDN.valueOf(_ownerUdn), true);

		if (device == null)
			return;

		URL documentURL = device.getIdentity().getDescriptorURL();

		if (documentURL == null)
			return;

		String host = documentURL.getHost();

		if (host == null)
			return;

		for(Resource resource: _resources) {
			if (!isLocalURI(resource.getURI()))
				continue;
			resource.setURI(replaceURLHost(resource.getURI(), host));
		}

		if (isLocalURI(_albumArtURI))
			_albumArtURI = replaceURLHost(_albumArtURI, host);

		if (isLocalURI(_albumArtURIThumbnail))
			_albumArtURIThumbnail = replaceURLHost(_albumArtURIThumbnail, host);

		if (isLocalURI(_subtitleURI))
			_subtitleURI = replaceURLHost(_subtitleURI, host);
	}

	/**
	 * Returns false for null, for URIs without a scheme, for schemes not starting with "http"
	 * (https passes), and for URIs that fail to parse, which are logged.
	 */
	private boolean isLocalURI(String string) {
		if (string == null)
			return false;

		try {
			URI uri = new URI(string);

			if (uri.getScheme() == null)
				return false;

			if (!uri.getScheme().startsWith("http"))
				return false;

			return NetworkUtils.isLocalAddress(new URI(string).getHost());
		} catch (Exception e) {
			log.severe("Bad URI: " + e);
			return false;
		}
	}

	private static String replaceURLHost(String string, String newHost) {
		try {
			URL url = new URL(string);
			// getFile keeps the path and query; a port of -1 stays absent, and a fragment is not
			// carried over.
			return new URL(url.getProtocol(), newHost, url.getPort(), url.getFile()).toString();
		} catch (MalformedURLException e) {
			log.warning("replaceURLHost failed: " + e);
			// A malformed URL is returned unchanged.
			return string;
		}
	}

	public int inferTrackNumber() {
		// An explicit track number wins over one taken from the title; -1 means none was found.
		if (_originalTrackNumber != -1)
			return _originalTrackNumber;

		Integer inferred = TrackNumbers.fromTitle(_title);

		if (inferred == null)
			return -1;

		return inferred;
	}

    /**
     * Not an override of hashCode, so hash-based collections do not use it.
     */
    public int getHashCode() {
        // hash of the item metadata and the duration of the first resource
        String key = _title + _albumArtist + _artist + _album + _originalTrackNumber;

        if (!_resources.isEmpty())
            key += _resources.get(0).getDuration();

        return key.hashCode();
    }

    public Resource findResource(String uri) {
        for(Resource resource: getResources()) {
            // uri must not be null, since equals is called on it.
            if (uri.equals(resource.getURI())) {
                return resource;
            }
        }
        return null;
    }

}
