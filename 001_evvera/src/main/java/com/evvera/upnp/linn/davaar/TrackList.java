package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.e.d.g;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackList {
	
	/**
	 * Entries without an item are kept here but left out of getItems().
	 */
	private List<Entry> _entries = new ArrayList<Entry>(); 
	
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
		XmlPullParser parser = g.a(xml);
		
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
