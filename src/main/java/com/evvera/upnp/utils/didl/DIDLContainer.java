/*
 * Reads and writes a DIDL-Lite container element, with its class id starting at 0. Parsing reads
 * the optional childCount and then lets DIDLObject.parse walk the element. serialize wraps
 * DIDLObject's shared fields in a container tag.
 */
package com.evvera.upnp.utils.didl;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A DIDL-Lite container. childCount is -1 when the document does not give it.
 */
public class DIDLContainer extends DIDLObject
{
	protected int _childCount = -1;

	public DIDLContainer(String id)
	{
		_id = id;
		_upnpClassId = 0;
	}

	public DIDLContainer(XmlPullParser xpp, CommitOptions commitOptions) throws IOException, XmlPullParserException
	{
		_upnpClassId = 0;
		String childCount = xpp.getAttributeValue(null, "childCount");
		// An absent or non-numeric childCount, such as "many", leaves -1, and serialize then omits
		// it.
		if (childCount != null) {
			try {
				_childCount = Integer.parseInt(childCount.trim());
			} catch (NumberFormatException ignored) {
			}
		}
		// Runs after childCount because parse moves the parser off the start tag. A class element
		// may still change the id from 0.
		parse(xpp, commitOptions, "container");
	}

	@Override
	public void serialize(XmlSerializer serializer, DIDLLite.SerializeOptions serializeOptions) throws IOException
	{
		serializer.startTag(DIDLLite.DIDL_NS, "container");
		if (_childCount != -1)
			serializer.attribute(null, "childCount", Integer.toString(_childCount));
		super.serialize(serializer, serializeOptions);
		serializer.endTag(DIDLLite.DIDL_NS, "container");
	}
}
