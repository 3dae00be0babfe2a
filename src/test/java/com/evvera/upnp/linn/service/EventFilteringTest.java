/*
 * Drives the Linn service wrappers with hand-built UPnP event maps and checks the callbacks they
 * make on a LinnDS receiver and a PlaybackListener, each of which appends one line per call to
 * reported. fire hands a map to the subscription held by the test control point through
 * onEventReceived by reflection; each test starts its service before firing, and the events are
 * expected to reach the service started last. Action stubs built with TestUpnp.ServiceBuilder
 * answer the calls the services make during start or in reaction to an event, such as ReadList or
 * Get, and the expected lists show which repeated values are suppressed.
 */
package com.evvera.upnp.linn.service;

import static com.evvera.upnp.utils.action.TestUpnp.args;
import static org.junit.Assert.*;

import com.evvera.upnp.common.EventCallback;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.cara.DsService;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.davaar.DavaarPlaylistService;
import com.evvera.upnp.linn.davaar.DavaarProductService;
import com.evvera.upnp.linn.davaar.DavaarTransportService;
import com.evvera.upnp.playback.PlaybackListener;
import com.evvera.upnp.utils.action.TestUpnp;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableTypeDetails;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.Datatype;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * Each callback reports a value only when it differs from the last one it saw.
 */
public class EventFilteringTest {

	/**
	 * Per test instance, so every test starts with an empty list, filled in callback order.
	 */
	final List<String> reported = new ArrayList<String>();
	final TestUpnp.DirectControlPoint controlPoint = new TestUpnp.DirectControlPoint();

	/**
	 * Overrides only the callbacks these tests check, each recording one line.
	 */
	final LinnDS receiver = new LinnDS("test") {
		@Override
		public void onVolumeChanged(long volume) {
			reported.add("volume " + volume);
		}

		@Override
		public void onMuteChanged(boolean mute) {
			reported.add("mute " + mute);
		}

		@Override
		public void onStandbyChanged(boolean standby) {
			reported.add("standby " + standby);
		}

		@Override
		public void onSourceChanged(Source source) {
			reported.add("source " + source.getName());
		}

		@Override
		public void onCredentialsChanged(String id, DavaarCredentialsService.Status status) {
			reported.add("credentials " + id + " " + status.status);
		}
	};

	final PlaybackListener listener = new PlaybackListener() {
		public void onStateChanged(State state) {
			reported.add("state " + state);
		}

		public void onTrackIdChanged(long id) {
			reported.add("id " + id);
		}

		public void onTrackChanged(DIDLItem item) {
			reported.add("track " + item.getTitle());
		}

		// Not recorded, so item updates do not show up in the expected lists.
		public void onItemsChanged(List<DIDLItem> items) {
		}

		public void onPlaylistChanged(List<DIDLItem> items) {
			List<String> titles = new ArrayList<String>();
			for (DIDLItem item : items)
				titles.add(item.getTitle() + "#" + item.getTrackId());
			reported.add("playlist " + titles);
		}
	};

	/**
	 * The datatype is looked up by its UPnP descriptor name, such as ui4, boolean, string or
	 * bin.base64.
	 */
	static StateVariableValue value(String name, String type, Object value) {
		return new StateVariableValue(new StateVariable(name,
				new StateVariableTypeDetails(Datatype.Builtin.getByDescriptorName(type).getDatatype())), value);
	}

	/**
	 * Keyed by variable name, so a later value with the same name replaces an earlier one.
	 */
	static Map<String, StateVariableValue> event(StateVariableValue... values) {
		Map<String, StateVariableValue> map = new HashMap<String, StateVariableValue>();
		for (StateVariableValue value : values)
			map.put(value.getStateVariable().getName(), value);
		return map;
	}

	void fire(Map<String, StateVariableValue> event) throws Exception {
		// onEventReceived is not reached through a public call here, so it is invoked by
		// reflection on the control point's subscription.
		Method method = EventCallback.class.getDeclaredMethod("onEventReceived", Map.class);
		method.setAccessible(true);
		method.invoke(controlPoint.subscription, event);
	}

	static UnsignedIntegerFourBytes ui4(long value) {
		return new UnsignedIntegerFourBytes(value);
	}

	@Test
	public void volumeAndMuteRepeatsAreDropped() throws Exception {
		// Built with no LocalService, so this test depends only on the events fired below.
		new VolumeService2(controlPoint, null, receiver) {}.start();
		fire(event(value("Volume", "ui4", ui4(0)), value("Mute", "boolean", false)));
		fire(event(value("Volume", "ui4", ui4(30)), value("Mute", "boolean", false)));
		// A repeated volume of 30 and, in the event before, a repeated mute of false are both
		// dropped.
		fire(event(value("Volume", "ui4", ui4(30))));
		fire(event(value("Mute", "boolean", true)));
		// the initial volume 0 is never reported, the first mute always is
		assertEquals(List.of("mute false", "volume 30", "mute true"), reported);
	}

	@Test
	public void productReportsInitialSourceThenOnlyChanges() throws Exception {
		// The SourceIndex action answers 1, matching the first event, so that index is reported
		// only once.
		LocalService service = new TestUpnp.ServiceBuilder()
				.action("SourceIndex", args(), args("Value:ui4"), inv -> inv.setOutput("Value", ui4(1)))
				.build("Product");
		DavaarProductService product = new DavaarProductService(controlPoint, service, receiver);
		// The test expects index 1 in this list to be named Playlist and index 0 radio.
		product.sourceList = new SourceList(SourceListTest.XML);
		product.start();
		fire(event(value("SourceIndex", "ui4", ui4(1)), value("Standby", "boolean", false)));
		fire(event(value("SourceIndex", "ui4", ui4(0)), value("Standby", "boolean", false)));
		// Same index again with no standby variable: nothing is reported.
		fire(event(value("SourceIndex", "ui4", ui4(0))));
		fire(event(value("SourceIndex", "ui4", ui4(0)), value("Standby", "boolean", true)));
		assertEquals(List.of("source Playlist", "standby false", "source radio", "standby true"), reported);
		assertEquals("radio", product.selectedSource.getName());
	}

	static String entry(long id, String title) {
		String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
				+ " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"" + id + "\" parentID=\"0\" restricted=\"1\">"
				+ "<dc:title>" + title + "</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:audio/mpeg:*\">http://h/" + id + ".mp3</res></item></DIDL-Lite>";
		// The DIDL is escaped because it is carried as text inside the Metadata element.
		return "<Entry><Id>" + id + "</Id><Uri>http://h/" + id + ".mp3</Uri><Metadata>"
				+ didl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</Metadata></Entry>";
	}

	@Test
	public void playlistReadsChangedIdArraysOnly() throws Exception {
		AtomicInteger reads = new AtomicInteger();
		LocalService service = new TestUpnp.ServiceBuilder()
				.action("ReadList", args("IdList:string"), args("TrackList:string"), inv -> {
					reads.incrementAndGet();
					StringBuilder xml = new StringBuilder("<TrackList>");
					// IdList is space-separated, and the reply holds one entry per id, titled
					// "Track " followed by the id.
					for (String id : ((String) inv.getInput("IdList").getValue()).split(" "))
						xml.append(entry(Long.parseLong(id), "Track " + id));
					inv.setOutput("TrackList", xml.append("</TrackList>").toString());
				})
				.build("Playlist");
		DavaarPlaylistService playlist = new DavaarPlaylistService(controlPoint, service, receiver);
		playlist.setListener(listener);
		playlist.start();
		// The expected playlist shows this array read as ids 4 and 9, four bytes each.
		byte[] ids = {0, 0, 0, 4, 0, 0, 0, 9};
		fire(event(value("IdArray", "bin.base64", ids), value("TransportState", "string", "Playing"), value("Id", "ui4", ui4(4))));
		// same content in a new array, same state and id: nothing
		fire(event(value("IdArray", "bin.base64", ids.clone()), value("TransportState", "string", "Playing"), value("Id", "ui4", ui4(4))));
		// an event without all three variables is skipped
		fire(event(value("Id", "ui4", ui4(9))));
		// Buffering is expected to come out as Transitioning, and the id change is reported
		// without a new ReadList because the array content did not change.
		fire(event(value("IdArray", "bin.base64", ids.clone()), value("TransportState", "string", "Buffering"), value("Id", "ui4", ui4(9))));
		assertEquals(List.of("playlist [Track 4#4, Track 9#9]", "state Playing", "id 4", "state Transitioning", "id 9"), reported);
		// One read in total, made for the first array only.
		assertEquals(1, reads.get());
	}

	@Test
	public void credentialsReportedOnlyWhenTheStatusChanges() throws Exception {
		// A one-element array so the stub's answer can be changed between events.
		String[] status = {"Login failed"};
		LocalService service = new TestUpnp.ServiceBuilder()
				.action("Get", args("Id:string"), args("UserName:string", "Password:bin.base64", "Enabled:boolean", "Status:string", "Data:string"), inv -> {
					inv.setOutput("UserName", "user");
					inv.setOutput("Password", new byte[] {(byte) 0xC0, (byte) 0xFF, (byte) 0xEE});
					inv.setOutput("Enabled", true);
					inv.setOutput("Status", status[0]);
					inv.setOutput("Data", "");
				})
				.build("Credentials");
		new DavaarCredentialsService(controlPoint, service, receiver).start();
		// no ids yet: ignored
		fire(event(value("SequenceNumber", "ui4", ui4(1))));
		// the status changes are logged, the password is not
		StringBuilder log = new StringBuilder();
		java.util.logging.Handler handler = new java.util.logging.Handler() {
			public void publish(java.util.logging.LogRecord r) { log.append(r.getMessage()).append('\n'); }
			public void flush() {}
			public void close() {}
		};
		// A handler on the root logger sees records that propagate from any logger; it is removed
		// in finally so it does not outlive this event.
		java.util.logging.Logger.getLogger("").addHandler(handler);
		try {
			// With ids a and b, each id is expected to be looked up and reported with its status.
			fire(event(value("Ids", "string", "a b"), value("SequenceNumber", "ui4", ui4(2))));
		} finally {
			java.util.logging.Logger.getLogger("").removeHandler(handler);
		}
		// The log must mention the status but not the lowercase hex form of the password bytes the
		// stub returns.
		assertTrue(log.toString(), log.indexOf("Login failed") != -1 && log.toString().toLowerCase().indexOf("c0ffee") == -1);
		// Same status as before for both ids: nothing new is reported.
		fire(event(value("SequenceNumber", "ui4", ui4(3))));
		// an empty string arrives as null
		status[0] = "";
		fire(event(value("SequenceNumber", "ui4", ui4(4))));
		assertEquals(List.of("credentials a Login failed", "credentials b Login failed", "credentials a null", "credentials b null"), reported);
	}

	@Test
	public void transportStateAndTrackDetailsReachTheirListeners() throws Exception {
		// Built with no LocalService; the test expects Waiting to be reported as Stopped.
		DavaarTransportService transport = new DavaarTransportService(controlPoint, null, receiver);
		transport.setListener(listener);
		transport.start();
		fire(event(value("TransportState", "string", "Playing"), value("Metadata", "string", ""), value("Uri", "string", "http://h/1.mp3")));
		fire(event(value("TransportState", "string", "Waiting"), value("Metadata", "string", ""), value("Uri", "string", "http://h/1.mp3")));

		LinnDS ds = new LinnDS("ds") {
			@Override
			public void onDetailsChanged(InfoService.Details d) {
				reported.add("details " + d.codec + " " + d.bitrate + " " + d.bitdepth);
			}
		};
		// The holder registers the listener for the Playlist source, and selecting that source
		// routes the service's callbacks to it.
		ds.addListenerHolder("Playlist", () -> listener);
		ds.onSourceChanged(new Source("Playlist", "Playlist", true));
		DsService dsService = new DsService(controlPoint, null, ds);
		dsService.setWantsDetails(true);
		dsService.start();
		// Going by the expected line, the bit rate is reported in thousands (320000 as 320) and a
		// lossy track reports bit depth 16 whatever TrackBitDepth says.
		fire(event(value("TrackDuration", "ui4", ui4(200)), value("TrackBitRate", "ui4", ui4(320000)), value("TrackBitDepth", "ui4", ui4(24)),
				value("TrackSampleRate", "ui4", ui4(44100)), value("TrackLossless", "boolean", false), value("TrackCodecName", "string", "MP3")));
		assertEquals(List.of("state Playing", "state Stopped", "details MP3 320 16"), reported);
	}

	@Test
	public void hasVariablesNeedsEveryName() {
		// B is present with a null value and still counts; C is absent, so the second check is
		// false.
		Map<String, StateVariableValue> event = event(value("A", "string", "x"), value("B", "string", null));
		assertTrue(EventCallback.hasVariables(event, "A", "B"));
		assertFalse(EventCallback.hasVariables(event, "A", "C"));
	}
}
