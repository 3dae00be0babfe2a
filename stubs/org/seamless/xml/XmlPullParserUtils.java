// Stand-in for seamless-util's org.seamless.xml.XmlPullParserUtils (not served by Maven Central): the
// XML pull helpers the program calls (namespace-aware parser from a string, serializer on a writer,
// optional elements, skipping an element).
package org.seamless.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class XmlPullParserUtils {

	/**
	 * kxml2's parser and serializer (the ones the build ships), whatever else is on the class path.
	 */
	private static XmlPullParserFactory factory() throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance("org.kxml2.io.KXmlParser,org.kxml2.io.KXmlSerializer", null);
		factory.setNamespaceAware(true);
		return factory;
	}

	/**
	 * A namespace-aware parser reading the given document.
	 */
	public static XmlPullParser createParser(String xml) throws XmlPullParserException {
		XmlPullParser xpp = factory().newPullParser();
		xpp.setInput(new StringReader(xml));
		return xpp;
	}

	public static XmlSerializer createSerializer(Writer writer) throws XmlPullParserException, IOException {
		XmlSerializer serializer = factory().newSerializer();
		serializer.setOutput(writer);
		return serializer;
	}

	/**
	 * Writes &lt;name&gt;value&lt;/name&gt;; nothing when value is null.
	 */
	public static void addElement(XmlSerializer serializer, String ns, String name, String value) throws IOException {
		if (value == null)
			return;
		serializer.startTag(ns, name);
		serializer.text(value);
		serializer.endTag(ns, name);
	}

	/**
	 * Writes the number as an element; nothing when it equals defaultValue.
	 */
	public static void addElement(XmlSerializer serializer, String ns, String name, long value, long defaultValue) throws IOException {
		if (value == defaultValue)
			return;
		addElement(serializer, ns, name, Long.toString(value));
	}

	/**
	 * Null for null or "", so that addElement leaves such a value out.
	 */
	public static String emptyToNull(String s) {
		if (s == null || s.length() == 0)
			return null;
		return s;
	}

	/**
	 * Moves the parser to the end tag named tag (the end of the current element when the parser is
	 * on its start tag or inside it), or to the end of the document.
	 */
	public static void skipTag(XmlPullParser xpp, String tag) throws IOException, XmlPullParserException {
		int event;
		do {
			event = xpp.next();
		} while (event != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || !xpp.getName().equals(tag)));
	}
}
