package com.evvera.upnp.utils.didl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A playlist container kept in a .dpl file (see LinnPlaylist): its title is the file name without
 * extension, its children are the objects added to it, and save() writes them to the file.
 */
public class PlaylistFile extends DIDLContainer
{
	private final File _file;
	private final List<DIDLItem> _children = new ArrayList<DIDLItem>();

	public PlaylistFile(File file, DIDLContainer parent)
	{
		super(file.getAbsolutePath());
		_file = file;
		_upnpClassId = 4;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		_title = dot > 0 ? name.substring(0, dot) : name;
		setParent(parent);
	}

	/**
	 * Appends the document's items, in order (a playlist holds tracks, so containers are left out);
	 * with save, writes the file afterwards.
	 */
	public void addChildren(DIDLLite didl, boolean save) throws IOException, XmlPullParserException
	{
		for (DIDLItem item : didl.getItems())
			_children.add(item);
		if (save)
			save();
	}

	/**
	 * Writes the children to the file as a DIDL-Lite document, replacing its content.
	 */
	public void save() throws IOException, XmlPullParserException
	{
		DIDLLite didl = new DIDLLite();
		for (DIDLItem child : _children)
			didl.addObject(child);

		String content = didl.serialize(null);

		Writer writer = new OutputStreamWriter(new FileOutputStream(_file), StandardCharsets.UTF_8);
		try {
			writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			writer.write(content);
		} finally {
			writer.close();
		}
	}
}
