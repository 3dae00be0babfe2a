/*
 * Wraps a remote UPnP media server that must offer a ContentDirectory service, and runs its
 * Browse, Search and GetSearchCapabilities actions through the shared ControlPoint. Browse and
 * Search results come back as BrowseResult objects whose DIDL-Lite XML is parsed into a DIDLLite
 * owned by this server. The constructor checks the services, then starts a background thread that
 * fills the MIME type list from the ConnectionManager's source protocol info. Search capabilities
 * are loaded only when loadSearchCapabilities is called, so getSearchCapabilities returns null
 * until then.
 */
package com.evvera.upnp.mediaserver;

import com.evvera.upnp.common.DIDLParseException;
import com.evvera.upnp.utils.action.SingleResultAction;
import com.evvera.upnp.utils.action.StructResultAction;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLLite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import com.evvera.bubbleupnpserver.server.Constants;

public class MediaServer {	
	private static final Logger log = Logger.getLogger(MediaServer.class.getName());
	
	/**
	 * May stay null, because the constructor only logs a warning when the service is missing;
	 * getProtocolInfo then returns null instead of calling it.
	 */
	private Service connectionManagerService;
	private Service contentDirectoryService;
	/**
	 * Looked up by a custom service type and not checked for null here.
	 */
	private Service evveraControlService;
	
	/**
	 * Object id "0" is the ContentDirectory root container.
	 */
	private DIDLContainer rootContainer = new DIDLContainer("0");
	private Device device;
	
	public Device getDevice() {
		return device;
	}

	/**
	 * Holds one MIME type per source protocol info entry that parses, in reply order and with
	 * duplicates kept; it stays empty if the protocol info cannot be fetched.
	 */
	private List<String> mimeTypes = new ArrayList<String>();
	
	private ControlPoint controlPoint;
	
	/**
	 * Null means not loaded yet; after loadSearchCapabilities it is never null again.
	 */
	private List<String> searchCapabilities = null;
	
	public MediaServer(ControlPoint controlPoint, Device device) throws Exception {
		// Devices of the Sonos ZonePlayer type are rejected here, so no MediaServer instance ever exists
		// for them.
		if (device.getType().implementsVersion(Constants.DEVICE_TYPE_SONOS_ZONEPLAYER))
			throw new Exception("excluding Sonos ZonePlayer root device");
		
		String deviceName = device.getDetails().getFriendlyName();
		
		contentDirectoryService = device.findService(new UDAServiceType("ContentDirectory"));
		if (contentDirectoryService == null)
			throw new Exception(deviceName + ": cannot find service ContentDirectory");
		
		connectionManagerService = device.findService(new UDAServiceType("ConnectionManager"));
		if (connectionManagerService == null)
			log.warning(deviceName + ": cannot find service ConnectionManager");

		evveraControlService = device.findService(Constants.SERVICE_TYPE_EVVERA_CONTROL);
				
		this.controlPoint = controlPoint;
		this.device = device;
		// Loading on a separate thread keeps the GetProtocolInfo round trip out of the
		// constructor, so mimeTypes may still be empty, or filling, when the constructor returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadMimeTypes();
			}
		}).start();
		log.info(deviceName + ": constructed sucessfully");
	}

	/**
	 * Queries at most once: a failed query still stores an empty list, so later calls return at
	 * once and never retry.
	 */
	public void loadSearchCapabilities() {
		if (searchCapabilities != null)
			return;
		
		String deviceName = device.getDetails().getFriendlyName();
		String res = null;
		try {
			log.info(deviceName + ": getting search capabilities");
			res = querySearchCapabilities();
			log.info(String.format("%s: search capabilities: %s", deviceName, res));
		} catch(Exception ex) {
			log.warning(String.format("%s: error getting search capabilities: %s", deviceName, ex));					
		}
		
		// A reply of "dc:title,upnp:class" becomes the two-element list ["dc:title",
		// "upnp:class"]; Arrays.asList gives a fixed-size list.
		if (res == null)
			searchCapabilities = new ArrayList<String>();
		else
			searchCapabilities = Arrays.asList(res.split(","));
	}
	
	/**
	 * False both before loading and after a failed query.
	 */
	public boolean hasSearchCapabilities() {
		return searchCapabilities != null && !searchCapabilities.isEmpty();
	}
	
	public List<String> getSearchCapabilities() {
		return searchCapabilities;
	}
	
	public static class CurrentConnectionInfo {
		public int rcsID;
		public int avTransportID;
		public String protocolInfo;
		public String peerConnectionManager;
		public int peerConnectionID;
		public String direction;
		public String status;
		
		public final static String[] fieldNames = {"rcsID", "avTransportID", "protocolInfo", "peerConnectionManager", "peerConnectionID", "direction", "status"};		
		
	}
	
	public static class ProtocolInfo {
		public String source = "";
		public String sink = "";

		public final static String[] fieldNames = {"source","sink"};		
	}	
	
	/**
	 * Returns null when the device has no ConnectionManager; otherwise the GetProtocolInfo reply
	 * is mapped onto a ProtocolInfo.
	 */
	public ProtocolInfo getProtocolInfo() throws org.jupnp.model.action.ActionException {
		if (connectionManagerService == null)
			return null;
		StructResultAction<ProtocolInfo> action = new StructResultAction<ProtocolInfo> (controlPoint, connectionManagerService, "GetProtocolInfo", ProtocolInfo.class);
		return action.execute();
	}

	public static class BrowseResult {
		public long startingIndex;
		public long numberReturned;
		public long totalMatches;
		public long updateID;
		
		public String didlXML;
		public DIDLLite didl;
		
		/**
		 * didl is not listed; browse and search fill it from didlXML after the action returns.
		 */
		public final static String[] fieldNames = {"didlXML", "numberReturned", "totalMatches", "updateID"};		
	}

	/**
	 * Matches on a substring of the model description; a missing description gives false.
	 */
	public boolean isFoobar2000() {
		String modelDescription = device.getDetails().getModelDetails().getModelDescription();
		return modelDescription != null && modelDescription.contains("foobar2000");		
	}
	
	/**
	 * Needs an exact match; calling equals on the constant makes a null description give false.
	 */
	public boolean isMediaMonkey() {
		return "MediaMonkey Media Server".equals(device.getDetails().getModelDetails().getModelDescription());
	}
	
	/**
	 * Maps the boolean to the Browse flag, passes the numbers as decimal strings, sets the
	 * credentials on the invocation context and retries the action up to actionRetries. The
	 * returned didl is never null: an empty DIDLLite stands in when nothing was returned.
	 */
	public BrowseResult browse(String userid, String password, String ObjectID, boolean browseDirectChildren, String Filter, long StartingIndex, long RequestedCount, String SortCriteria, int actionRetries) throws DIDLParseException, org.jupnp.model.action.ActionException {
		StructResultAction<BrowseResult> action = new StructResultAction<BrowseResult> (controlPoint, contentDirectoryService, "Browse", BrowseResult.class);
		action.setInput("ObjectID", ObjectID);
		action.setInput("BrowseFlag", browseDirectChildren ? "BrowseDirectChildren" : "BrowseMetadata");
		action.setInput("Filter", Filter);
		action.setInput("StartingIndex", StartingIndex + "");
		action.setInput("RequestedCount", RequestedCount + "");
		action.setInput("SortCriteria", SortCriteria);
		action.setRetries(actionRetries);
		action.getInvocationContext().setUserId(userid);
		action.getInvocationContext().setPassword(password);
		BrowseResult browseResult = action.execute();

		// The XML is parsed only when the server reports results and the XML is non-empty; any
		// parse error becomes a DIDLParseException that carries the raw XML.
		if (browseResult.numberReturned > 0 && browseResult.didlXML.length() > 0) {
			try {
				browseResult.didl = DIDLLite.create(browseResult.didlXML);
				browseResult.didl.setOwner(this);
			} catch(Exception ex) {
				throw new DIDLParseException(device, ex, "Browse action", browseResult.didlXML);
			}
		} else
			browseResult.didl = new DIDLLite();

		// A count mismatch is only logged. For example, NumberReturned 10 with 9 parsed entries
		// logs "10 != 9" and still returns the result.
		if (browseResult.numberReturned != browseResult.didl.getCount()) {
			log.warning(String.format("NumberReturned != DIDL item count (%d != %d)", browseResult.numberReturned,  browseResult.didl.getCount()));  
		}
		return browseResult;
	}

	/**
	 * Works like browse, with a container id and search criteria in place of ObjectID and the
	 * browse flag; it does not compare NumberReturned with the parsed count.
	 */
	public BrowseResult search(String userid, String password, String ContainerID, String SearchCriteria, String Filter, long StartingIndex, long RequestedCount, String SortCriteria, int actionRetries) throws DIDLParseException, org.jupnp.model.action.ActionException {
		StructResultAction<BrowseResult> action = new StructResultAction<BrowseResult> (controlPoint, contentDirectoryService, "Search", BrowseResult.class);
		action.setInput("ContainerID", ContainerID);
		action.setInput("SearchCriteria", SearchCriteria);
		action.setInput("Filter", Filter);
		action.setInput("StartingIndex", StartingIndex + "");
		action.setInput("RequestedCount", RequestedCount + "");
		action.setInput("SortCriteria", SortCriteria);
		action.setRetries(actionRetries);
		
		action.getInvocationContext().setUserId(userid);
		action.getInvocationContext().setPassword(password);
		BrowseResult browseResult = action.execute();

		if (browseResult.numberReturned > 0 && browseResult.didlXML.length() > 0) {
			try {
				browseResult.didl = DIDLLite.create(browseResult.didlXML);
				browseResult.didl.setOwner(this);
			} catch(Exception ex) {
				throw new DIDLParseException(device, ex, "Search Action", browseResult.didlXML);
			}
		} else
			browseResult.didl = new DIDLLite();
		return browseResult;
	}
	
	public String querySearchCapabilities() throws org.jupnp.model.action.ActionException {
		SingleResultAction<String> action = new SingleResultAction<String> (controlPoint, contentDirectoryService, "GetSearchCapabilities");
		// Waits at most 5000 ms, so a slow server cannot hold loadSearchCapabilities for long.
		action.setTimeout(5000);
		return action.execute();
	}
	
	/**
	 * Starts from a fresh empty list, so each early return below leaves no MIME types. Each
	 * comma-separated entry of the source string is parsed on its own, and an entry that fails is
	 * logged and skipped without stopping the rest: a source of three entries with one bad entry
	 * yields two MIME types.
	 */
	public void loadMimeTypes() {
		mimeTypes = new ArrayList<String>();
		ProtocolInfo protocolInfo;
		String deviceName = device.getDetails().getFriendlyName();
		String pi;
		try {
			protocolInfo = getProtocolInfo();
			if (protocolInfo == null) {
				log.warning(deviceName + ": cannot get ProtocolInfo: no ConnectionManager service");
				return;
			}
			pi = protocolInfo.source;
			if (pi == null) {
				log.warning(deviceName + ": cannot get ProtocolInfo: null source value");
				return;
			}
		} catch(org.jupnp.model.action.ActionException ex) {
			log.warning(deviceName + ": cannot get ProtocolInfo: " + ex);
			return;
		}
		
		for (String entry: pi.split(",")) {
			try {
				com.evvera.upnp.utils.didl.ProtocolInfo entryInfo = new com.evvera.upnp.utils.didl.ProtocolInfo(entry);
				mimeTypes.add(entryInfo.getMimeType());
			} catch(Exception ex) {
				log.warning(deviceName + ": cannot get ProtocolInfo: " + ex);
			}
		}
		log.info(device.getDetails().getFriendlyName() + " supported mime-types: " + mimeTypes);
	}

	@Override
	public String toString() {
		// The device's friendly name, the same value getName returns.
		return device.getDetails().getFriendlyName();
	}
	
	public String getName() {
		return device.getDetails().getFriendlyName();
	}
}
