/*
 * Drives MediaServer against an in-process ContentDirectory service whose Browse and Search
 * actions both answer from this test's mutable fields. Each test therefore sets the returned DIDL
 * text and NumberReturned before browsing. Results are checked for the parsed items, the total
 * match count, the owner link and the request values the server sent. A ZonePlayer device type is
 * refused at construction.
 */
package com.evvera.upnp.mediaserver;

import static com.evvera.upnp.utils.action.TestUpnp.args;
import static org.junit.Assert.*;

import com.evvera.upnp.common.DIDLParseException;
import com.evvera.upnp.utils.action.TestUpnp;

import org.junit.Test;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.*;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class MediaServerTest {

	static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
			+ "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>One</dc:title>"
			+ "<upnp:class>object.item.audioItem.musicTrack</upnp:class><res protocolInfo=\"http-get:*:audio/mpeg:*\">http://h/1.mp3</res></item></DIDL-Lite>";

	/**
	 * Read each time the action runs, so tests reassign it before browsing.
	 */
	String xml = DIDL;
	long numberReturned = 1;
	String request;

	/**
	 * Shared handler for Browse and Search: it records the first two inputs (ObjectID and
	 * BrowseFlag, or ContainerID and SearchCriteria) and always answers TotalMatches 5 and
	 * UpdateID 1.
	 */
	void answer(ActionInvocation inv) {
		request = inv.getInput()[0].getValue() + " " + inv.getInput()[1].getValue();
		inv.setOutput("Result", xml);
		inv.setOutput("NumberReturned", new UnsignedIntegerFourBytes(numberReturned));
		inv.setOutput("TotalMatches", new UnsignedIntegerFourBytes(5));
		inv.setOutput("UpdateID", new UnsignedIntegerFourBytes(1));
	}

	/**
	 * Browse and Search share the same output arguments; the device type string passed in decides
	 * whether MediaServer accepts the device.
	 */
	MediaServer server(String type) throws Exception {
		String[] out = args("Result:string", "NumberReturned:ui4", "TotalMatches:ui4", "UpdateID:ui4");
		LocalService service = new TestUpnp.ServiceBuilder()
				.action("Browse", args("ObjectID:string", "BrowseFlag:string", "Filter:string", "StartingIndex:ui4", "RequestedCount:ui4", "SortCriteria:string"), out, this::answer)
				.action("Search", args("ContainerID:string", "SearchCriteria:string", "Filter:string", "StartingIndex:ui4", "RequestedCount:ui4", "SortCriteria:string"), out, this::answer)
				.action("GetSearchCapabilities", args(), args("SearchCaps:string"), inv -> inv.setOutput("SearchCaps", "dc:title,upnp:artist"))
				.build("ContentDirectory");
		LocalDevice device = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier(type)), new UDADeviceType(type, 1),
				new DeviceDetails("Test server"), service);
		return new MediaServer(new TestUpnp.DirectControlPoint(), device);
	}

	@Test
	public void browseParsesTheReturnedItems() throws Exception {
		MediaServer server = server("MediaServer");
		MediaServer.BrowseResult result = server.browse(null, null, "0", true, "*", 0, 10, "", 0);
		// Passing true as the fourth argument made the server send BrowseDirectChildren for object
		// 0.
		assertEquals("0 BrowseDirectChildren", request);
		assertEquals(5, result.totalMatches);
		assertEquals("One", result.didl.getItems().get(0).getTitle());
		assertSame(server, result.didl.getOwner());
	}

	@Test
	public void nothingReturnedGivesAnEmptyDocument() throws Exception {
		// With NumberReturned 0 the Result text is never parsed, so even non-DIDL text yields an
		// empty document.
		numberReturned = 0;
		xml = "not parsed";
		MediaServer.BrowseResult result = server("MediaServer").search(null, null, "0", "dc:title contains \"x\"", "*", 0, 10, "", 0);
		assertEquals("0 dc:title contains \"x\"", request);
		assertEquals(0, result.didl.getCount());
	}

	@Test
	public void countMismatchIsOnlyLogged() throws Exception {
		// NumberReturned claims 3 but the DIDL holds one item; the count comes from the parsed
		// items.
		numberReturned = 3;
		assertEquals(1, server("MediaServer").browse(null, null, "0", false, "*", 0, 10, "", 0).didl.getCount());
	}

	@Test(expected = DIDLParseException.class)
	public void badDidlIsAParseError() throws Exception {
		xml = "<DIDL-Lite><item>";
		server("MediaServer").browse(null, null, "0", true, "*", 0, 10, "", 0);
	}

	@Test
	public void zonePlayerIsRejected() throws Exception {
		try {
			server("ZonePlayer");
			fail();
		} catch (Exception ex) {
			// The failure message names the refused device type.
			assertTrue(ex.getMessage().contains("ZonePlayer"));
		}
	}

	@Test
	public void searchCapabilitiesAreSplitOnCommas() throws Exception {
		MediaServer server = server("MediaServer");
		// Capabilities stay empty until loadSearchCapabilities runs GetSearchCapabilities, whose
		// comma-separated reply becomes a list.
		assertFalse(server.hasSearchCapabilities());
		server.loadSearchCapabilities();
		assertEquals(java.util.List.of("dc:title", "upnp:artist"), server.getSearchCapabilities());
	}
}
