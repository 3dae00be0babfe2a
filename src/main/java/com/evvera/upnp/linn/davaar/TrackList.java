package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackList {
	
	/**
	 * Entries without an item are kept here but left out of getItems().
	 */
	private List<Entry> _entries = new ArrayList<Entry>(); 
	
	/**
	 * One &lt;Entry&gt; of a ReadList answer: Id, Uri and Metadata (escaped DIDL-Lite). The item is
	 * the first item of the metadata, with the entry's id as its track id; it stays null when the
	 * metadata is empty, holds no item or cannot be parsed.
	 */
	public static class Entry {
		private static final Logger log = Logger.getLogger(Entry.class.getName());

		public long id = -1;
		public String uri;
		public DIDLItem item;

		public Entry(XmlPullParser parser) throws IOException, XmlPullParserException {
			parser.require(XmlPullParser.START_TAG, null, "Entry");
			String metadata = null;
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (tag.equals("Id"))
					id = Long.parseLong(parser.nextText().trim());
				else if (tag.equals("Uri"))
					uri = parser.nextText();
				else if (tag.equals("Metadata"))
					metadata = parser.nextText();
				else
					parser.nextText();
			}
			parser.require(XmlPullParser.END_TAG, null, "Entry");

			if (metadata != null && !metadata.isEmpty()) {
				try {
					item = DIDLItem.fromDIDL(metadata);
				} catch (Exception ex) {
					log.warning(String.format("track %d: cannot parse metadata: %s", id, ex));
				}
				if (item != null)
					item.setTrackId(id);
			}
		}
	}

	public List<DIDLItem> getItems()
	{
		List<DIDLItem> items = new ArrayList<DIDLItem>();
		
		for (Entry entry: _entries) {
			if (entry.item != null)
				items.add(entry.item);
		}
		return items;
	}
	
	public TrackList(String xml) throws IOException, XmlPullParserException
    {
		this("TrackList", xml);
    }
	
	public TrackList(String rootName, String xml) throws IOException, XmlPullParserException
    {
		XmlPullParser parser = XmlPullParserUtils.createParser(xml);
		
		// The first tag must be rootName with an empty namespace. Otherwise require throws
		// XmlPullParserException.
		parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "", rootName);
        
		// Each Entry must consume its element up to its end tag, so that the next nextTag() lands
		// on a sibling or on the root end tag.
		while (parser.nextTag() == XmlPullParser.START_TAG) {

			_entries.add(new Entry(parser));
		}
		
        parser.require(XmlPullParser.END_TAG, "", rootName);
    }
	
}
