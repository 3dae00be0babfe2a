package com.evvera.upnp.utils.didl;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A DIDL-Lite document: its items and containers in document order.
 */
public class DIDLLite
{
	public static final String DIDL_NS = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";
	public static final String DC_NS = "http://purl.org/dc/elements/1.1/";
	public static final String UPNP_NS = "urn:schemas-upnp-org:metadata-1-0/upnp/";
	public static final String DLNA_NS = "urn:schemas-dlna-org:metadata-1-0/";
	public static final String SEC_NS = "http://www.sec.co.kr/";

	/**
	 * keepAlbumArtThumbnail: DIDLItem.toDIDLAVTransportURI keeps the album art thumbnail.
	 * smiSubtitles: a subtitle written as an extra res is typed smi/caption instead of text/srt.
	 */
	public static class SerializeOptions {
		public boolean keepAlbumArtThumbnail;
		public boolean smiSubtitles;
	}

	private final List<DIDLObject> _objects = new ArrayList<DIDLObject>();
	private final List<DIDLItem> _items = new ArrayList<DIDLItem>();

	/**
	 * Parses a DIDL-Lite document. Its root must be DIDL-Lite; item and container children are read,
	 * other children skipped. Malformed XML or another root throws XmlPullParserException.
	 */
	public static DIDLLite create(String xml) throws IOException, XmlPullParserException
	{
		DIDLLite didl = new DIDLLite();
		DIDLObject.CommitOptions commitOptions = new DIDLObject.CommitOptions();

		XmlPullParser xpp = XmlPullParserUtils.createParser(xml);
		xpp.nextTag();
		xpp.require(XmlPullParser.START_TAG, null, "DIDL-Lite");

		int event;
		while ((event = xpp.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("missing end tag of DIDL-Lite", xpp, null);
			if (event != XmlPullParser.START_TAG)
				continue;
			if (xpp.getName().equals("item"))
				didl.addObject(new DIDLItem(xpp, commitOptions));
			else if (xpp.getName().equals("container"))
				didl.addObject(new DIDLContainer(xpp, commitOptions));
			else
				XmlPullParserUtils.skipTag(xpp, xpp.getName());
		}
		xpp.require(XmlPullParser.END_TAG, null, "DIDL-Lite");

		return didl;
	}

	private com.evvera.upnp.mediaserver.MediaServer _owner;

	/**
	 * The media server whose Browse or Search answered this document.
	 */
	public void setOwner(com.evvera.upnp.mediaserver.MediaServer owner)
	{
		_owner = owner;
	}

	public com.evvera.upnp.mediaserver.MediaServer getOwner()
	{
		return _owner;
	}

	public void addObject(DIDLObject object)
	{
		_objects.add(object);
		if (object instanceof DIDLItem)
			_items.add((DIDLItem) object);
	}

	/**
	 * The items only, in document order (containers left out). The live list.
	 */
	public List<DIDLItem> getItems()
	{
		return _items;
	}

	/**
	 * The number of objects, items and containers.
	 */
	public int getCount()
	{
		return _objects.size();
	}

	/**
	 * The document as a string, without XML declaration.
	 */
	public String serialize(SerializeOptions serializeOptions) throws IOException, XmlPullParserException
	{
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = XmlPullParserUtils.createSerializer(writer);

		serializer.setPrefix("", DIDL_NS);
		serializer.setPrefix("dc", DC_NS);
		serializer.setPrefix("upnp", UPNP_NS);
		serializer.setPrefix("dlna", DLNA_NS);
		serializer.setPrefix("sec", SEC_NS);
		serializer.startTag(DIDL_NS, "DIDL-Lite");

		for (DIDLObject object : _objects)
			object.serialize(serializer, serializeOptions);

		serializer.endTag(DIDL_NS, "DIDL-Lite");
		serializer.endDocument();

		return writer.toString();
	}
}
