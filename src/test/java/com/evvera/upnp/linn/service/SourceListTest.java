/*
 * Exercises SourceList on a fixed five-source document: index numbering in document order, the
 * visible-only list sorted by name, lookup by type, exact name search and rejection of a foreign
 * root element. It also covers sources added by hand, without parsing.
 */
package com.evvera.upnp.linn.service;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParserException;

public class SourceListTest {

	/**
	 * Five sources in a fixed order: two share the Radio type with the later one hidden, one is a
	 * hidden Receiver, and the Analog one carries an unknown nested Extra element that parsing has
	 * to step over.
	 */
	static final String XML = "<?xml version=\"1.0\"?><SourceList>"
			+ "<Source><Name>radio</Name><Type>Radio</Type><Visible>true</Visible></Source>"
			+ "<Source><Name>Playlist</Name><Type>Playlist</Type><Visible>true</Visible></Source>"
			+ "<Source><Name>Hidden</Name><Type>Receiver</Type><Visible>false</Visible></Source>"
			+ "<Source><Name>Analog</Name><Type>Analog</Type><Visible>true</Visible><Extra><a/></Extra></Source>"
			+ "<Source><Name>Second radio</Name><Type>Radio</Type><Visible>false</Visible></Source>"
			+ "</SourceList>";

	/**
	 * Maps sources to their names in list order, so whole lists can be compared in one assertion.
	 */
	static List<String> names(List<Source> sources) {
		List<String> names = new ArrayList<String>();
		for (Source source : sources)
			names.add(source.getName());
		return names;
	}

	@Test
	public void indexesFollowDocumentOrder() throws Exception {
		SourceList list = new SourceList(XML);
		assertEquals(5, list.getList().size());
		for (int i = 0; i < 5; i++)
			assertEquals(i, list.getByIndex(i).getIndex());
		assertEquals("Playlist", list.getByIndex(1).getName());
		assertEquals("Receiver", list.getByIndex(2).getType());
		assertFalse(list.getByIndex(2).isVisible());
	}

	@Test
	public void visibleOnlySourcesAreSortedByCaseSensitiveName() throws Exception {
		SourceList list = new SourceList(XML);
		// upper case sorts before lower case
		assertEquals(List.of("Analog", "Playlist", "radio"), names(list.getVisibleOnlySources()));
	}

	@Test
	public void laterSourceOfATypeWins() throws Exception {
		SourceList list = new SourceList(XML);
		// Radio sources sit at indexes 0 and 4, and the one at index 4 is returned even though it
		// is not visible.
		assertEquals("Second radio", list.getRadioSource().getName());
		assertEquals(1, list.getPlaylistSource().getIndex());
	}

	@Test
	public void findFromNameIsExact() throws Exception {
		SourceList list = new SourceList(XML);
		assertSame(list.getByIndex(3), list.findFromName("Analog"));
		// Matching is case sensitive, so analog finds nothing.
		assertNull(list.findFromName("analog"));
	}

	@Test(expected = IndexOutOfBoundsException.class)
	public void indexOutsideTheList() throws Exception {
		new SourceList(XML).getByIndex(5);
	}

	@Test(expected = XmlPullParserException.class)
	public void otherRootIsRejected() throws Exception {
		// The root element must be SourceList; a Sources root is refused with a parse error.
		new SourceList("<Sources><Source><Name>a</Name></Source></Sources>");
	}

	@Test
	public void addSourceKeepsNoIndexAndNoOrder() {
		SourceList list = new SourceList();
		list.addSource(new Source("b", "Playlist", true));
		list.addSource(new Source("a", "Radio", true));
		assertEquals(List.of("b", "a"), names(list.getVisibleOnlySources()));
		// Sources added by hand keep index -1 and stay in insertion order, unlike parsed ones.
		assertEquals(-1, list.getPlaylistSource().getIndex());
	}
}
