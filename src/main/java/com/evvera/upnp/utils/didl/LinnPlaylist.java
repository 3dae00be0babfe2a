package com.evvera.upnp.utils.didl;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A playlist in Linn's .dpl form: a DIDL-Lite document whose items are the tracks, in order.
 * Containers in it are not tracks and are left out.
 */
public class LinnPlaylist
{
	private final DIDLLite _didl;

	public LinnPlaylist(String content) throws IOException, XmlPullParserException
	{
		_didl = DIDLLite.create(content);
	}

	public List<DIDLItem> getItems()
	{
		return _didl.getItems();
	}
}
