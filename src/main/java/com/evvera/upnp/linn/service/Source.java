package com.evvera.upnp.linn.service;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One entry of a product's source list: &lt;Source&gt; with Name, Type and Visible children. The
 * index is the source's position in the list, the value that SetSourceIndex takes.
 */
public class Source {

	private String name = "";
	private String type = "";
	private boolean visible = true;
	private int index = -1;

	public Source(String name, String type, boolean visible) {
		this.name = name;
		this.type = type;
		this.visible = visible;
	}

	/**
	 * Reads one Source element, from its start tag (where the parser is) to its end tag (where
	 * the parser is left). Child elements other than Name, Type and Visible are skipped.
	 */
	public Source(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "Source");
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String tag = parser.getName();
			if (tag.equals("Name"))
				name = parser.nextText();
			else if (tag.equals("Type"))
				type = parser.nextText();
			else if (tag.equals("Visible"))
				visible = Boolean.parseBoolean(parser.nextText().trim());
			else
				skip(parser);
		}
		parser.require(XmlPullParser.END_TAG, null, "Source");
	}

	static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG)
				depth++;
			else if (event == XmlPullParser.END_TAG)
				depth--;
		}
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isVisible() {
		return visible;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		return String.format("%s (%s, index %d%s)", name, type, index, visible ? "" : ", hidden");
	}
}
