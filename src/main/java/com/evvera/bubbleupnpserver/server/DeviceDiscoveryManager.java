/*
 * Tracks the UPnP media servers and renderers that the bridge registry reports, wraps each one in
 * a client-device object, and can publish local devices for them. A registry add hands its work to
 * a background executor. That work tries the device as a renderer (RenderingControl service) first
 * and as a media server (ContentDirectory service) only if that fails. Media servers get Browse
 * and Search interceptors and, optionally, a local proxy device served from 127.0.0.1. Renderers
 * can get an OpenHome device whose playlist is kept in a file named after its UDN. Property-change
 * listeners turn these on and off, list changes are pushed to registered comet sessions, and an
 * optional scheduled task removes remote devices that stop answering descriptor requests.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.model.MediaServerClientDevice;
import com.evvera.bubbleupnpserver.server.model.RendererClientDevice;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.bubbleupnpserver.server.servlets.CometNotifier;
import com.evvera.common.utils.MediaServerContext;
import com.evvera.common.utils.BackgroundExecutor;
import com.evvera.jacra.ACRA;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.openhome.impl.renderer.OpenHomeRenderer;
import com.evvera.upnp.utils.UpnpUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import net.zschech.gwt.comet.server.CometServlet;
import net.zschech.gwt.comet.server.CometSession;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.link.Endpoint;
import org.fourthline.cling.bridge.link.proxy.ProxyDiscovery;
import org.fourthline.cling.bridge.link.proxy.ProxyLocalDevice;
import org.jupnp.model.ValidationException;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.Registry;

public class DeviceDiscoveryManager extends ProxyDiscovery {
	private final static Logger log = Logger.getLogger(DeviceDiscoveryManager.class.getName());

	/**
	 * Supplies the HTTP port for proxy base URLs and the maintenance interval in seconds; it is
	 * also passed to every ActionInterceptor.
	 */
	Options options;
	/**
	 * Passed unchanged to each ActionInterceptor created in interceptAction.
	 */
	MediaServerContext interceptorFactory;

	/**
	 * Non-null only while maintenance is running; startDiscoveryMaintenance and
	 * stopDiscoveryMaintenance use this null check as their state flag.
	 */
	protected ScheduledExecutorService maintenanceExecutor;

    /**
     * Registry add and remove callbacks run their real work on this executor rather than on the
     * calling thread.
     */
    private BackgroundExecutor taskRunner = BackgroundExecutor.getInstance();

	/**
	 * Keyed by the registry's RemoteDevice; concurrent because background tasks change it while
	 * the getters below iterate it.
	 */
	Map<RemoteDevice, MediaServerClientDevice> mediaServers = new ConcurrentHashMap<RemoteDevice, MediaServerClientDevice>();

	Map<RemoteDevice, RendererClientDevice> renderers = new ConcurrentHashMap<RemoteDevice, RendererClientDevice>();

	/**
	 * Iterating a synchronized list needs its monitor, which is why the notify methods wrap their
	 * loops in synchronized(cometSessions).
	 */
	List<HttpSession> cometSessions = Collections.synchronizedList(new ArrayList<HttpSession>());

	public DeviceDiscoveryManager(BridgeUpnpService service, Options options, MediaServerContext interceptorFactory) {
		super(service);
		this.options = options;
		this.interceptorFactory = interceptorFactory;
	}

	/**
	 * Returns false when there is no ContentDirectory service, so the device is not treated as a
	 * media server. A missing Browse or Search action is only logged by interceptAction and does
	 * not stop registration.
	 */
	private boolean addMediaServer(final RemoteDevice device) {

		RemoteService service = device.findService(new UDAServiceType("ContentDirectory"));
		if (service == null)
			return false;

		interceptAction(service, "Browse");
		interceptAction(service, "Search");
		log.info(String.format("%s: added interceptor", device.getDetails().getFriendlyName()));

		MediaServerClientDevice mediaServer = new MediaServerClientDevice(device);
		// Toggling "MediaServerProxyfied" creates or removes the proxy; a RuntimeException from
		// createLocalProxyDevice here reaches whoever fired the event.
		mediaServer.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener( ) { 
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				log.fine(String.format("property change: %s: %s", evt.getPropertyName(), evt.getNewValue()));

				MediaServerClientDevice mediaServer = (MediaServerClientDevice)evt.getSource();
				if (evt.getPropertyName().equals("MediaServerProxyfied")) {
					if ((Boolean) evt.getNewValue())
						createLocalProxyDevice(mediaServer);
					else
						removeLocalProxyDevice(mediaServer);

				}
			}
		});

		// Unlike addRenderer there is no duplicate check here, so a second add for the same device
		// replaces the earlier entry.
		mediaServers.put(device, mediaServer);
		
		// Failure is swallowed because createLocalProxyDevice has already logged it and cleared
		// the proxy, so the server stays listed without a proxy.
		if (mediaServer.getOptions().getIsProxyfied()) {
			try {
				createLocalProxyDevice(mediaServer);
			}
			catch (RuntimeException e) {
				
			}
		}
		notifyMediaServerListChanged();
		return true;
	}

	private boolean addRenderer(final RemoteDevice device) {

		RemoteService service = device.findService(new UDAServiceType("RenderingControl"));
		if (service == null)
			return false;

		URI manufacturerURI = device.getDetails().getManufacturerDetails().getManufacturerURI();
		// A device whose manufacturer URI equals exactly this string is rejected as a renderer;
		// the false return lets remoteDeviceAdded go on and try it as a media server.
		if (manufacturerURI != null && "http://www.linn.co.uk".equals(manufacturerURI.toString())) {
			// black list Linn Renderers
			return false;
		}

		// Returning true for an already known device keeps remoteDeviceAdded from falling through
		// to addMediaServer.
		if (renderers.get(device) != null) {
			log.warning("!!!! addDiscoveredAVRenderer: not adding already added device: " + device.getDetails().getFriendlyName());
			return true;
		}

		RendererClientDevice renderer  = new RendererClientDevice(device);
		renderer.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener( ) { 
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				log.fine(String.format("property change: %s: %s", evt.getPropertyName(), evt.getNewValue()));

				RendererClientDevice renderer = (RendererClientDevice)evt.getSource();
				// true builds the OpenHome device; false goes through disableRenderer, which saves
				// the playlist and unregisters it.
				if (evt.getPropertyName().equals("OpenHomeEnable")) {
					if ((Boolean) evt.getNewValue())
						createOpenHomeRenderer(renderer);
					else
						disableRenderer(renderer);
				}
			}
		});
		
		renderers.put(device, renderer);
		log.info(String.format("added Renderer device: %s", renderer.getFriendlyName()));
		
		// As with proxies, createOpenHomeRenderer logs and cleans up before it throws, so the
		// renderer stays listed without OpenHome.
		if (renderer.getOptions().getOpenHomeEnable()) {
			try {
				createOpenHomeRenderer(renderer);
			}
			catch (RuntimeException e) {
				
			}
		}	
		notifyRendererListChanged();
		return true;
	}

	@Override
	public void remoteDeviceAdded(final Registry registry, final RemoteDevice device) {

		// Normalisation runs on the registry's thread before the hand-off; the superclass call and
		// the classification run later on the background executor.
		UpnpUtils.normalizeDevice(device);
		
		taskRunner.execute(new Runnable() {
			@Override
			public void run() {
				DeviceDiscoveryManager.super.remoteDeviceAdded(registry, device);
		
				// A device that has both services is registered only as a renderer.
				if (addRenderer(device))
					return;
				
				addMediaServer(device);
			}
		});
	}

	/**
	 * Does nothing when no proxy exists. Clearing the reference afterwards is what allows
	 * createLocalProxyDevice to run again for this server.
	 */
	public void removeLocalProxyDevice(MediaServerClientDevice remoteDevice)
	{		
		if (remoteDevice.getLocalProxyDevice() == null)
			return; 
			
		LocalDevice localDevice = remoteDevice.getLocalProxyDevice();
		
		if (localDevice != null) {
			getUpnpService().getRegistry().removeDevice(localDevice);
		}

		remoteDevice.setLocalProxyDevice(null);
		log.info("removed local proxy device: " + localDevice.getDetails().getFriendlyName());
	}

	/**
	 * Uses beforeShutdown=true so that playlists are saved but local OpenHome devices are not
	 * removed from the registry during shutdown.
	 */
	@Override
	public void beforeShutdown(Registry registry) {
		for (RendererClientDevice device:renderers.values()) {
			disposeRenderer(device, true);
		}
	}

	private void disableRenderer(RendererClientDevice renderer) {
		disposeRenderer(renderer, false);
	}

	/**
	 * Saves the playlist to the UDN-based path when a playlist directory is configured,
	 * unregisters the device unless beforeShutdown is set, then drops the reference so the
	 * renderer can be re-enabled.
	 */
	private void disposeRenderer(RendererClientDevice renderer, boolean beforeShutdown) {
		
		OpenHomeDevice oh = renderer.getOpenHomeRenderer();
		if (oh == null)
			return;

		oh.refresh();
		
		LocalDevice localDevice = oh.getDevice();
		
		if (localDevice != null) {

			String playlistPath = getPlaylistPath(localDevice);

			if (playlistPath != null) {					
				if (oh.savePlaylist(playlistPath)) {
					log.info(String.format("%s: saved playlist: %s", oh.getDevice().getDetails().getFriendlyName(), playlistPath));
				}
			}
			
			if (!beforeShutdown)
				getUpnpService().getRegistry().removeDevice(localDevice);
		}

		renderer.setOpenHomeRenderer(null);
		log.info(String.format("removed OpenHome device: %s", localDevice.getDetails().getFriendlyName()));		
	}
	
	public void createLocalProxyDevice(MediaServerClientDevice mediaServer)
	{				
		if (mediaServer.getLocalProxyDevice() != null) {
			log.warning("not adding local proxy device: remote device has already a local proxy device");
			return;
		}

		RemoteDevice remoteDevice = mediaServer.getRemoteDevice();
		String friendlyName =remoteDevice.getDetails().getFriendlyName();
		boolean descriptorMissing = false;
		
		try { 
			URL baseURL = new URL(String.format(Locale.US, "http://127.0.0.1:%d", options.getHttpPort()));

			Endpoint endpoint = new Endpoint(UUID.randomUUID().toString(), baseURL, null);
			
			String udn = remoteDevice.getIdentity().getUdn().getIdentifierString();
			String descriptor = getProxyDeviceDescriptor(udn, "proxy");
			// An empty or null descriptor is still passed to the binder; the flag only stops the
			// resulting failure from being reported to ACRA.
			descriptorMissing = (descriptor == null || descriptor.length() == 0);

			ProxyLocalDevice localDevice = getUpnpService().getConfiguration().getCombinedDescriptorBinder().read(descriptor, endpoint);
			localDevice.setAdvertising(true);
			
			getUpnpService().getRegistry().addDevice(localDevice);
			
			mediaServer.setLocalProxyDevice(localDevice);
			log.info(String.format("created local proxy device '%s'", friendlyName));
		} catch (Exception e) {
			// Clears any partly set proxy (a no-op if none was set) before logging, reporting and
			// rethrowing only the message as a RuntimeException.
			removeLocalProxyDevice(mediaServer);
			if (e instanceof ValidationException)
				log.warning(String.format("%s: could not create proxy device: %s: %s", friendlyName, e, ((ValidationException)e).getErrors()));
			else
				log.warning(String.format("%s: could not create proxy device: %s", friendlyName, e));

			if (!descriptorMissing)
				ACRA.handleSilentException(e);
			throw new RuntimeException("could not create proxy Media Server: " + e.getMessage());	
		}
	}

	/**
	 * Does nothing if an OpenHome device already exists. Otherwise it configures the device from
	 * the renderer's options, loads any saved playlist, and then records and registers it.
	 */
	private void createOpenHomeRenderer(RendererClientDevice renderer) {
		
		if (renderer.getOpenHomeRenderer() != null) {
			log.warning("not adding OpenHome renderer: remote device has already one");
			return;
		}

		RemoteDevice remoteDevice = renderer.getRemoteDevice();
		String friendlyName =remoteDevice.getDetails().getFriendlyName();
		RendererDeviceOptions options = renderer.getOptions();
		try {
			
			OpenHomeRenderer oh = OpenHomeRenderer.create(
					getUpnpService().getControlPoint(), 
					remoteDevice, options.getOpenHomeRoom(), options.getOpenHomeName(), "0.8.3", null, options);
			oh.setUseEventing(options.getOpenHomeUseEventing());
			oh.setPollingIntervalMs(options.getOpenHomeTimeTaskPollingIntervalMs());
			oh.setGapless(options.getOpenHomeEnableGapless());

			String playlistPath = getPlaylistPath(oh.getDevice());

			if (playlistPath != null) {
				if (oh.loadPlaylist(playlistPath, getUpnpService().getRegistry())) {
					log.info(String.format("%s: loaded playlist: %s", oh.getDevice().getDetails().getFriendlyName(), playlistPath));
				}
			}
				
			// The reference is set before addDevice, so if registration throws, disableRenderer in
			// the catch block can still find the device, save its playlist and unregister it.
			renderer.setOpenHomeRenderer(oh);
			getUpnpService().getRegistry().addDevice(oh.getDevice());
			log.info(String.format("created OpenHome device: %s", oh.getDevice().getDetails().getFriendlyName()));
		} catch (Throwable e) {
			disableRenderer(renderer);

			if (e instanceof ValidationException)
				log.warning(String.format("%s: could not create OpenHome device: %s: %s", friendlyName, e, ((ValidationException)e).getErrors()));
			else
				log.warning(String.format("%s: could not create OpenHome device: %s", friendlyName, e));

			throw new RuntimeException("could not create OpenHome Renderer: " + e.getMessage());	
		}
	}

	
	/**
	 * Returns null when no playlist directory is configured, which turns off both loading and
	 * saving. The name uses the local OpenHome device's UDN, for example dir /data/pl and
	 * identifier abc give /data/pl/abc.dpl.
	 */
	private String getPlaylistPath(LocalDevice localDevice) {
		File openHomePlaylistDir = Main.getInstance().getOpenHomePlaylistDir();
		
		if (openHomePlaylistDir == null)
			return null;
		
		return new File(openHomePlaylistDir, localDevice.getIdentity().getUdn().getIdentifierString() + ".dpl").getAbsolutePath();
	}


	@Override
	public void remoteDeviceRemoved(final Registry registry, final RemoteDevice device) {

		taskRunner.execute(new Runnable() {
			@Override
			public void run() {

				// After the superclass call, media servers are checked before renderers; a device
				// in neither map is only logged.
				DeviceDiscoveryManager.super.remoteDeviceRemoved(registry, device);

				MediaServerClientDevice mediaServer;
				if ((mediaServer = mediaServers.remove(device)) != null) {
					removeLocalProxyDevice(mediaServer);
					notifyMediaServerListChanged();
					log.info("removed Media Server device: " + mediaServer.getFriendlyName());
					return;
				}
				else {
					RendererClientDevice renderer;
					if ((renderer = renderers.remove(device)) != null) {
						disableRenderer(renderer);
						notifyRendererListChanged();
						log.info("removed Renderer device: " + renderer.getFriendlyName());
						return;
					}
				}
		
				log.warning("could not remove device (not found): " + device.getDetails().getFriendlyName());				
			}
		});
	}

	/**
	 * Sessions without a comet session are logged but kept in the list, so they are reported again
	 * on every later change.
	 */
	private void notifyMediaServerListChanged() {
		synchronized(cometSessions) {
			for (HttpSession session:cometSessions) {
				CometSession cometSession = CometServlet.getCometSession(session);
				if (cometSession != null)
					CometNotifier.sendCometMessage(cometSession, "mediaServerListChanged");
				else
					log.severe("cannot find comet session");
				
			}
		}
	}

	private void notifyRendererListChanged() {
		synchronized(cometSessions) {
			for (HttpSession session:cometSessions) {
				CometSession cometSession = CometServlet.getCometSession(session);
				if (cometSession != null)
					CometNotifier.sendCometMessage(cometSession, "rendererListChanged");
				else
					log.severe("cannot find comet session");
				
			}
		}
	}

	/**
	 * Installs a fresh ActionInterceptor for the named action and returns false, after a warning,
	 * if the service has no such action.
	 */
	public boolean interceptAction(Service service, String actionName)
	{
		String name = service.getDevice().getDetails().getFriendlyName();

		Action action = service.getAction(actionName);
		if (action == null) {
			log.warning(name + ": can't find action " + actionName);
			return false;
		}

		setActionInterceptor(action, new ActionInterceptor(interceptorFactory, options));
		
		return true;
	}

	/**
	 * Returns a fixed-size snapshot; later changes to the map are not reflected in it.
	 */
	public List<MediaServerClientDevice> getMediaServers() {
		MediaServerClientDevice[] mediaServerArray = new MediaServerClientDevice[mediaServers.size()];
		return Arrays.asList(mediaServers.values().toArray(mediaServerArray));
	}

	/**
	 * A raw list of Object taken as a snapshot of the renderer values.
	 */
	public List getRenderers() {
		return Arrays.asList(renderers.values().toArray());
	}

	/**
	 * Linear scan that returns the first server with a matching id, or null.
	 */
	public MediaServerClientDevice getMediaServerById(String id) {
		for (MediaServerClientDevice device:mediaServers.values()) {
			if (device.getId().equals(id))
				return device;
		}
		return null;
	}

	public RendererClientDevice getRendererById(String rendererId) {
		for (RendererClientDevice renderer:renderers.values()) {
			if (renderer.getId().equals(rendererId))
				return renderer;
		}
		return null;		
	}
	
	public MediaServerClientDevice getMediaServer(Device device) {
		return mediaServers.get(device);
	}

	/**
	 * The contains check keeps a session from being listed twice, so it gets one message per
	 * change.
	 */
	public void addCometSession(HttpSession session) {
		if (!cometSessions.contains(session)) {
			cometSessions.add(session);
			log.info("added comet session: " + session.getId());
		}
		else {
			log.info("comet session already added: " + session.getId());
		}
	}

	public void removeCometSession(HttpSession session) {
		if (cometSessions.remove(session))
			log.info("removed comet session: " + session.getId());
	}

	/**
	 * Both the initial delay and the delay between runs equal the configured interval in seconds;
	 * for example, 300 means the first check after 300 s and each later one 300 s after the
	 * previous one ends. An interval of 0 disables maintenance.
	 */
	public void startDiscoveryMaintenance() {
		if (maintenanceExecutor != null) {
			log.warning("discovery maintenance task already started");
			return;
		}
		
		if (options.getDiscoveryMaintenanceInterval() == 0) {
			log.info("discovery maintenance disabled");
			return;
		}

		maintenanceExecutor = Executors.newSingleThreadScheduledExecutor();
		maintenanceExecutor.scheduleWithFixedDelay(new Runnable() {
			
			@Override
			public void run() {
				// Only a null response from the router marks a device as unresponsive; any reply,
				// whatever its status, keeps it.
				Thread.currentThread().setName("Discovery-Maintenance");
				
				List<RemoteDevice> toBeRemoved = new ArrayList<RemoteDevice>();
				
				for (RemoteDevice device:getUpnpService().getRegistry().getRemoteDevices()) {
					String friendlyName = device.getDetails().getFriendlyName();
					StreamRequestMessage request = new StreamRequestMessage(UpnpRequest.Method.GET, device.getIdentity().getDescriptorURL());

					if (getUpnpService().getRouter().send(request) == null) {
						log.warning("maintenance: device descriptor retrieval failed, no response: " + friendlyName);
						toBeRemoved.add(device);
					}
				}
				
				// Removal is done in a second pass so the registry's device collection is not
				// changed while it is being iterated above.
				for (RemoteDevice device:toBeRemoved) {
					getUpnpService().getRegistry().removeDevice(device);
					log.warning("maintenance: removed unresponding device: " + device.getDetails().getFriendlyName());
				}
			}
		}, options.getDiscoveryMaintenanceInterval(), options.getDiscoveryMaintenanceInterval(), TimeUnit.SECONDS);
		log.info("started discovery maintenance task, interval=" + options.getDiscoveryMaintenanceInterval());
	}

	/**
	 * shutdown lets a check that is already running finish; resetting the field to null allows
	 * startDiscoveryMaintenance to schedule a new task.
	 */
	public void stopDiscoveryMaintenance() {
		if (maintenanceExecutor == null) {
			log.warning("discovery maintenance task already stopped");
			return;
		}
		
		maintenanceExecutor.shutdown();
		maintenanceExecutor = null;
		log.info("stoped discovery maintenance task");
	}
}
