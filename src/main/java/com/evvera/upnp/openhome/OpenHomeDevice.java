/*
 * Assembles a local UPnP device from annotated service classes, each backed by a
 * BaseServiceManager whose createServiceInstance builds the implementation around one shared
 * OpenHomeControl. For each service, the annotation binder reads the class into a LocalService, a
 * manager is created for that binding, and the binding is pointed back at its manager before the
 * LocalDevice is built from the bindings. Only the product, playlist and credentials managers are
 * kept as fields, because the public methods reach those implementations through
 * getImplementation. The remaining methods forward straight to the control.
 */
package com.evvera.upnp.openhome;

import com.evvera.upnp.common.BaseServiceManager;
import com.evvera.upnp.common.handler.DeviceHandler;
import com.evvera.upnp.openhome.service.CredentialsProvider;
import com.evvera.upnp.openhome.service.CredentialsService;
import com.evvera.upnp.openhome.service.InfoService;
import com.evvera.upnp.openhome.service.PlaylistService;
import com.evvera.upnp.openhome.service.ProductService;
import com.evvera.upnp.openhome.service.RadioService;
import com.evvera.upnp.openhome.service.ReceiverService;
import com.evvera.upnp.openhome.service.SenderService;
import com.evvera.upnp.openhome.service.TimeService;
import com.evvera.upnp.openhome.service.VolumeService;

import java.util.logging.Logger;

import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.ServiceManager;
import org.jupnp.binding.LocalServiceBinder;
import org.jupnp.model.ValidationException;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;

public class OpenHomeDevice {
	private static final Logger log = Logger.getLogger(OpenHomeDevice.class.getName());

	/**
	 * Built last in the constructor from the service bindings; callers publish it through
	 * getDevice.
	 */
	protected final LocalDevice device;
	
	/**
	 * One control instance is shared by every service implementation and by refresh and the
	 * standby methods.
	 */
	protected final OpenHomeControl control;
	
	final ServiceManager<ProductService> productService;
	final ServiceManager<PlaylistService> playlistService;
	final ServiceManager<CredentialsService> credentialsService;	

	/**
	 * Handed to the playlist and credentials services; subclasses decide which MIME types can be
	 * transcoded to and how stream URLs are built.
	 */
	public static abstract class CredentialsHandler extends DeviceHandler {
		public CredentialsHandler(org.jupnp.model.meta.Device device) {
			super(device);
		}
		
		public abstract boolean canTranscodeTo(String mimeType);
		
		public abstract String buildStreamUrl(String url, int upnpClassId, String format);
	}
	
	/**
	 * Stores the username and password bytes exactly as passed, with no copy.
	 */
	public static class Credentials {
		public String username;
		public byte [] password;
		public Credentials(String username, byte[] password) {
			this.username = username;
			this.password = password;
		}
	}
	
	/**
	 * Keeps credentials per CredentialsProvider; getInitParams looks up an untyped value by key.
	 */
	public interface CredentialsStore {
		public Credentials loadCredentials(CredentialsProvider credentialsProvider);
		public void saveCredentials(CredentialsProvider credentialsProvider);
		public void clearCredentials(CredentialsProvider credentialsProvider);
		
		Object getInitParams(String key);
	}
	
	public OpenHomeDevice(UDN udn, final DeviceDetails details, Icon[] icons, 
			final String room, 
			final String name, 
			final OpenHomeControl openHomeControl,
			final CredentialsHandler credentialsHandler,
			final CredentialsStore credentialsStore
			) throws ValidationException {

		this.control = openHomeControl;
		
		// One annotation binder reads every service class below into its LocalService model.
		LocalServiceBinder binder = new AnnotationLocalServiceBinder();

		// Product
		// -------

		final LocalService productServiceBinding = binder.read(ProductService.class);
		// The override returns a new ProductService bound to this manager and the given control,
		// details, room and name.
		productService = new BaseServiceManager<ProductService>(productServiceBinding) {
			@Override
			protected ProductService createServiceInstance() {
				return new ProductService(this, openHomeControl, details, room, name);
			}	
		};
		// Linking the binding to its manager lets the library route action calls on this service
		// to the implementation the manager creates.
		productServiceBinding.setManager(productService);

		// Volume
		// ------

		final LocalService volumeServiceBinding = binder.read(VolumeService.class);
		ServiceManager<VolumeService> volumeService = new BaseServiceManager<VolumeService>(volumeServiceBinding) {
			@Override
			protected VolumeService createServiceInstance() {
				return new VolumeService(this, openHomeControl);
			}
			// Only volume, playlist and credentials override getLockTimeoutMillis(), with 2000, 10000 and 2000.
			@Override
			protected int getLockTimeoutMillis() {
				return 2000;
			}
		};
		volumeServiceBinding.setManager(volumeService);		

		// Time
		// ----

		final LocalService timeServiceBinding = binder.read(TimeService.class);
		ServiceManager<TimeService> timeService = new BaseServiceManager<TimeService>(timeServiceBinding) {
			@Override
			protected TimeService createServiceInstance() {
				return new TimeService(this, openHomeControl);
			}
		};
		timeServiceBinding.setManager(timeService);		

		// Info
		// ----

		final LocalService infoServiceBinding = binder.read(InfoService.class);
		ServiceManager<InfoService> infoService = new BaseServiceManager<InfoService>(infoServiceBinding) {
			@Override
			protected InfoService createServiceInstance() {
				return new InfoService(this, openHomeControl);
			}
		};
		infoServiceBinding.setManager(infoService);

		// Playlist
		// --------

		final LocalService playlistServiceBinding = binder.read(PlaylistService.class);
		// The playlist implementation also gets the credentials handler, unlike the other
		// services.
		playlistService = new BaseServiceManager<PlaylistService>(playlistServiceBinding) {
			@Override
			protected PlaylistService createServiceInstance() {
				return new PlaylistService(this, openHomeControl, credentialsHandler);
			}
			@Override
			protected int getLockTimeoutMillis() {
				return 10000;
			}
		};
		playlistServiceBinding.setManager(playlistService);

		// Radio
		// -----

		final LocalService radioServiceBinding = binder.read(RadioService.class);
		ServiceManager<RadioService> radioService = new BaseServiceManager<RadioService>(radioServiceBinding) {
			@Override
			protected RadioService createServiceInstance() {
				return new RadioService(this, openHomeControl);
			}
		};
		radioServiceBinding.setManager(radioService);

		// Sender
		// ------

		final LocalService senderServiceBinding = binder.read(SenderService.class);
		ServiceManager<SenderService> senderService = new BaseServiceManager<SenderService>(senderServiceBinding) {
			@Override
			protected SenderService createServiceInstance() {
				return new SenderService(this, openHomeControl);
			}
		};
		senderServiceBinding.setManager(senderService);

		// Receiver
		// --------

		final LocalService receiverServiceBinding = binder.read(ReceiverService.class);
		ServiceManager<ReceiverService> receiverService = new BaseServiceManager<ReceiverService>(receiverServiceBinding) {
			@Override
			protected ReceiverService createServiceInstance() {
				return new ReceiverService(this, openHomeControl);
			}
		};
		receiverServiceBinding.setManager(receiverService);
		
		// Credentials
		// -----------

		final LocalService credentialsServiceBinding = binder.read(CredentialsService.class);
		// The credentials implementation is the only one that receives the store, which it uses to
		// load, save and clear provider credentials.
		credentialsService = new BaseServiceManager<CredentialsService>(credentialsServiceBinding) {
			@Override
			protected CredentialsService createServiceInstance() {
				return new CredentialsService(this, openHomeControl, credentialsHandler, credentialsStore);
			}
			@Override
			protected int getLockTimeoutMillis() {
				return 2000;
			}
		};
		// Every binding has its manager before the LocalDevice below is built from the product,
		// volume, time, info, playlist and credentials bindings; that constructor validates the
		// device model and may throw ValidationException, which passes to the caller.
		credentialsServiceBinding.setManager(credentialsService);
		
		// Device
		// ------

		this.device = new LocalDevice(
				new DeviceIdentity(udn),
				new DeviceType("linn-co-uk", "Source", 1),
				details, icons,
				new LocalService[] {
						productServiceBinding,
						volumeServiceBinding,
						timeServiceBinding,
						infoServiceBinding,
						playlistServiceBinding,
						credentialsServiceBinding
				}
		);
	}
	
	public LocalDevice getDevice() { 
		return device;
	}
	
	/**
	 * Forwards to the shared control, not to any service.
	 */
	public void refresh() {
		control.refresh();
	}
	
	public void setRoom(String room) {
		// Reaches the ProductService that the manager hands out, the one createServiceInstance
		// builds with the room and name given at construction.
		productService.getImplementation().setRoom(room);
	}

	public void setName(String name) {
		productService.getImplementation().setName(name);
	}
	
	public boolean loadPlaylist(String location, org.jupnp.registry.Registry registry) {
		// The registry is passed through unchanged; the boolean is whatever the playlist
		// implementation's load returns.
		return playlistService.getImplementation().load(location, registry);
	}

	public boolean savePlaylist(String location) {
		return playlistService.getImplementation().save(location);
	}

	public void setTrackId(long trackId) {
		// The playlist service holds the track id; this and getTrackId only forward to it.
		playlistService.getImplementation().setTrackId(trackId);
	}		

	public long getTrackId() {	
		return playlistService.getImplementation().getTrackId();
	}

	public void setStandby(boolean standby) {
		// Standby lives on the control, not on any service bound above.
		control.setStandby(standby);
	}

	public boolean isStandby() {
		return control.isStandby();
	}

	public void setAudioQuality(String provider, String qualityId) {
		// The quality is set for one provider at a time through the credentials service
		// implementation.
		credentialsService.getImplementation().setCredentialsAudioQuality(provider, qualityId);
	}
}
