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

import org.fourthline.cling.b.d.d;
import org.fourthline.cling.b.d.e;
import org.fourthline.cling.b.d.f;
import org.fourthline.cling.b.d.g;
import org.fourthline.cling.b.d.h;
import org.fourthline.cling.b.h.af;
import org.fourthline.cling.b.h.m;
import org.fourthline.cling.b.i;
import org.fourthline.cling.binding.LocalServiceBinder;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;

/**
 * Builds a local UPnP device from annotated OpenHome service classes, each backed by the same
 * OpenHomeControl.
 */
public class OpenHomeDevice {
	private static final Logger log = Logger.getLogger(OpenHomeDevice.class.getName());

	protected final g device;
	
	protected final OpenHomeControl control;
	
	/**
	 * Only managers whose implementations are used after construction are kept as fields; the
	 * others are reachable only through their bindings.
	 */
	final i<ProductService> productService;
	final i<PlaylistService> playlistService;
	final i<CredentialsService> credentialsService;	

	/**
	 * Passed to both the playlist and credentials services.
	 */
	public static abstract class CredentialsHandler extends DeviceHandler {
		public CredentialsHandler(org.fourthline.cling.b.d.c device) {
			super(device);
		}
		
		public abstract boolean hasCredentials(String provider);
		
		public abstract String formatCredentials(String provider, int id, String token);
	}
	
	public static class Credentials {
		public String username;
		public byte [] password;
		public Credentials(String username, byte[] password) {
			this.username = username;
			this.password = password;
		}
	}
	
	/**
	 * Used only by CredentialsService.
	 */
	public interface CredentialsStore {
		public Credentials loadCredentials(CredentialsProvider credentialsProvider);
		public void saveCredentials(CredentialsProvider credentialsProvider);
		public void clearCredentials(CredentialsProvider credentialsProvider);
		
		Object getInitParams(String key);
	}
	
	public OpenHomeDevice(af udn, final d deviceType, f[] icons, 
			final String productName, 
			final String productDescription, 
			final OpenHomeControl openHomeControl,
			final CredentialsHandler credentialsHandler,
			final CredentialsStore credentialsStore
			) {

		this.control = openHomeControl;
		
		// One binder reads the annotations of every service class below.
		LocalServiceBinder binder = new AnnotationLocalServiceBinder();

		// Product
		// -------

		final h productServiceBinding = binder.read(ProductService.class);
		// The override returns a new ProductService bound to this manager and the given control,
		// name and description.
		productService = new BaseServiceManager<ProductService>(productServiceBinding) {
			@Override
			protected ProductService b() {
				return new ProductService(this, openHomeControl, deviceType, productName, productDescription);
			}	
		};
		// Manager and binding refer to each other: the manager is built from the binding, then set
		// on it.
		productServiceBinding.setManager(productService);

		// Volume
		// ------

		final h volumeServiceBinding = binder.read(VolumeService.class);
		i<VolumeService> volumeService = new BaseServiceManager<VolumeService>(volumeServiceBinding) {
			@Override
			protected VolumeService b() {
				return new VolumeService(this, openHomeControl);
			}
			// Only volume, playlist and credentials override c(), with 2000, 10000 and 2000.
			@Override
			protected int c() {
				return 2000;
			}
		};
		volumeServiceBinding.setManager(volumeService);		

		// Time
		// ----

		final h timeServiceBinding = binder.read(TimeService.class);
		i<TimeService> timeService = new BaseServiceManager<TimeService>(timeServiceBinding) {
			@Override
			protected TimeService b() {
				return new TimeService(this, openHomeControl);
			}
		};
		timeServiceBinding.setManager(timeService);		

		// Info
		// ----

		final h infoServiceBinding = binder.read(InfoService.class);
		i<InfoService> infoService = new BaseServiceManager<InfoService>(infoServiceBinding) {
			@Override
			protected InfoService b() {
				return new InfoService(this, openHomeControl);
			}
		};
		infoServiceBinding.setManager(infoService);

		// Playlist
		// --------

		final h playlistServiceBinding = binder.read(PlaylistService.class);
		playlistService = new BaseServiceManager<PlaylistService>(playlistServiceBinding) {
			@Override
			protected PlaylistService b() {
				return new PlaylistService(this, openHomeControl, credentialsHandler);
			}
			@Override
			protected int c() {
				return 10000;
			}
		};
		playlistServiceBinding.setManager(playlistService);

		// Radio
		// -----

		final h radioServiceBinding = binder.read(RadioService.class);
		// Radio, sender and receiver get bindings and managers but are left out of the service
		// array below, so the device does not expose them.
		i<RadioService> radioService = new BaseServiceManager<RadioService>(radioServiceBinding) {
			@Override
			protected RadioService b() {
				return new RadioService(this, openHomeControl);
			}
		};
		radioServiceBinding.setManager(radioService);

		// Sender
		// ------

		final h senderServiceBinding = binder.read(SenderService.class);
		i<SenderService> senderService = new BaseServiceManager<SenderService>(senderServiceBinding) {
			@Override
			protected SenderService b() {
				return new SenderService(this, openHomeControl);
			}
		};
		senderServiceBinding.setManager(senderService);

		// Receiver
		// --------

		final h receiverServiceBinding = binder.read(ReceiverService.class);
		i<ReceiverService> receiverService = new BaseServiceManager<ReceiverService>(receiverServiceBinding) {
			@Override
			protected ReceiverService b() {
				return new ReceiverService(this, openHomeControl);
			}
		};
		receiverServiceBinding.setManager(receiverService);
		
		// Credentials
		// -----------

		final h credentialsServiceBinding = binder.read(CredentialsService.class);
		credentialsService = new BaseServiceManager<CredentialsService>(credentialsServiceBinding) {
			@Override
			protected CredentialsService b() {
				return new CredentialsService(this, openHomeControl, credentialsHandler, credentialsStore);
			}
			@Override
			protected int c() {
				return 2000;
			}
		};
		credentialsServiceBinding.setManager(credentialsService);
		
		// Device
		// ------

		this.device = new g(
				new e(udn),
				new m("linn-co-uk", "Source", 1),
				deviceType, icons,
				new h[] {
						productServiceBinding,
						volumeServiceBinding,
						timeServiceBinding,
						infoServiceBinding,
						playlistServiceBinding,
						credentialsServiceBinding
				}
		);
		
		// Advertising is switched on only after all services are attached to the device.
		device.setAdvertising(true);
	}
	
	public g getDevice() { 
		return device;
	}
	
	public void refresh() {
		control.refresh();
	}
	
	/**
	 * Reaches the ProductService through its manager rather than holding an instance directly.
	 */
	public void setRoom2(String room) {
		productService.getImplementation().setRoom(room);
	}

	public void setName2(String name) {
		productService.getImplementation().setName(name);
	}
	
	/**
	 * Returns whatever the playlist implementation reports for the load.
	 */
	public boolean loadPlaylist(String trackMetadata, org.fourthline.cling.d.d playlistData) {
		return playlistService.getImplementation().load(trackMetadata, playlistData);
	}

	public boolean savePlaylist(String sharedToken) {
		return playlistService.getImplementation().save(sharedToken);
	}

	public void setTrackId2(long trackId) {
		playlistService.getImplementation().setTrackId(trackId);
	}		

	public long getTrackId2() {	
		return playlistService.getImplementation().getTrackId();
	}

	public void setStandby(boolean standby) {
		control.setStandby(standby);
	}

	public boolean isStandby() {
		return control.isStandby();
	}

	/**
	 * Forwarded to the credentials implementation for the named provider.
	 */
	public void setAudioQuality(String provider, String qualityId) {
		credentialsService.getImplementation().setCredentialsAudioQuality(provider, qualityId);
	}
}
