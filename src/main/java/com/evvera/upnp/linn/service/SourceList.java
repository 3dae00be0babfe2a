/*
 * Parses a SourceList XML document into Source objects and keeps three views of them: all sources
 * in document order, the visible ones sorted by name, and a lookup by source type.
 */
package com.evvera.upnp.linn.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SourceList {
	protected static final Logger log = Logger.getLogger(SourceList.class.getName());

	private List<Source> _sources = new ArrayList<Source>();
	private List<Source> _visibleOnlySources = new ArrayList<Source>();
	/**
	 * Keyed by type; a later source with the same type replaces the earlier one, so the Playlist
	 * and Radio lookups return the last of each.
	 */
	private Map<String, Source> _sourcesByType = new HashMap<String, Source>(); 
	private static Comparator<Source> _comparator = new Comparator<Source>() {
		public int compareSources(Source left, Source right) {
			// String.compareTo orders by character code, so upper-case names sort before
			// lower-case ones.
			return left.getName().compareTo(right.getName());
		}

		@Override
		public int compare(Source left, Source right) {
			return compareSources(left, right);
		}
	};
	
	public List<Source> getList()
	{
		return _sources;
	}

	public List<Source> getVisibleOnlySources()
	{
		return _visibleOnlySources;
	}
	
	public Source getPlaylistSource() {
		return _sourcesByType.get("Playlist");
	}
	
	public Source getRadioSource() {
		return _sourcesByType.get("Radio");
	}
	
	public SourceList() {
		
	}
	
	public SourceList(String xml) throws IOException, XmlPullParserException
    {
		int index = 0;
		XmlPullParser parser = XmlPullParserUtils.createParser(xml);
		
		parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "", "SourceList");

        while (parser.nextTag() == XmlPullParser.START_TAG) {
	        _sources.add(new Source(parser));
			
		}
		
        parser.require(XmlPullParser.END_TAG, "", "SourceList");

        for (Source source: _sources) {
			// Indexes follow document order and are set before the visible list is sorted, e.g.
			// hidden A, then B and C get 0, 1, 2, and the sorted list holds B and C.
			source.setIndex(index++);
			_sourcesByType.put(source.getType(), source);
			
			if (source.isVisible())
				_visibleOnlySources.add(source);
		}
		Collections.sort(_visibleOnlySources, _comparator);

    }
	
	public void addSource(Source source)
	{
		_sources.add(source);
		_sourcesByType.put(source.getType(), source);
		
		if (source.isVisible())
			_visibleOnlySources.add(source);
	}
	
	public Source getByIndex(long index)
	{
		// The index must lie from 0 to size minus one, or List.get throws
		// IndexOutOfBoundsException.
		return _sources.get((int) index);
	}
	
	public Source findFromName(String name) {
		for (Source source: _sources) {
			if (source.getName().equals(name)) {
				return source;
			}			
		}
		return null;
	}
}
