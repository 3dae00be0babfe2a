/*
 * Base for OpenHome service implementations, holding the jupnp service manager, a property-change
 * notifier and the player control. Subclasses fire bare property names to announce state changes,
 * hand work to execute so it runs through the service manager as a jupnp Command, and use the
 * logging helpers to prefix messages with the device's friendly name.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.common.utils.SerialExecutor;
import com.evvera.upnp.openhome.OpenHomeControl;

import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import java.util.logging.Logger;

import org.jupnp.model.Command;
import org.jupnp.model.meta.Device;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.ServiceManager;

public class OpenHomeService {
	
	private static Logger log = Logger.getLogger(OpenHomeService.class.getName());
	
    protected final ServiceManager _serviceManager;	
    protected final PropertyChangeSupport _propertyChangeSupport;
    protected final OpenHomeControl _player;
        
    public OpenHomeService(ServiceManager serviceManager, OpenHomeControl player) {
        _serviceManager = serviceManager;
        _propertyChangeSupport = new PropertyChangeSupport(this);
        _player = player;
    }
    
    public PropertyChangeSupport getPropertyChangeSupport() {
        return _propertyChangeSupport;
    }
    
    protected void firePropertyChange(String propName) {
    	// Both values are null, so the event is not dropped as an unchanged value and listeners
    	// learn only the property name.
    	getPropertyChangeSupport().firePropertyChange(propName, null, null);
    }
    
    /**
     * One per service instance, not shared between services.
     */
    SerialExecutor _executor = SerialExecutor.create();
    
    protected void execute(final Runnable command) {
    	Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Wrapping the work in a Command sends it through the service manager's
					// execute instead of calling it directly.
					_serviceManager.execute(new Command() {			
						@Override
						public void execute(ServiceManager serviceManager) {
							command.run();
						}
					});
				} catch (Exception e) {
					// Failures are logged and swallowed, so the caller of execute never sees them.
					log.warning("error executing command: " + e);
				}
			}
    	};

    	// When ModelUtil.ANDROID_RUNTIME is set, the command runs on the caller's thread; otherwise it goes to this
    	// instance's own _executor.
    	if(ModelUtil.ANDROID_RUNTIME)
    		runnable.run();
    	else
    		_executor.runLater(runnable);

    };
    
    protected void logUnimplementedAction(String action) {
        log.warning(prefixMessage(String.format("unimplemented %s service action: %s", getClass().getSimpleName(), action)));    	
    }

	protected void logi(String msg) {
		log.info(prefixMessage(msg));
	}

	protected void logw(String msg) {
		log.warning(prefixMessage(msg));
	}

	protected void logf(String msg) {
		log.fine(prefixMessage(msg));
	}
	
	protected String prefixMessage(String msg) {
		Device device = _serviceManager.getService().getDevice();
		// A service not attached to a device gets its message unprefixed.
		if (device == null)
			return msg;
		
		return String.format("%s: %s", device.getDetails().getFriendlyName(), msg);
	}

	/**
	 * Always throws. An ActionException is rethrown as is; anything else is wrapped with its message and cause.
	 */
	protected void handlePlayerException(Exception e) throws org.jupnp.model.action.ActionException {
		if (e instanceof org.jupnp.model.action.ActionException)
			throw (org.jupnp.model.action.ActionException) e;

		throw new org.jupnp.model.action.ActionException(ErrorCode.ACTION_FAILED, e.getMessage(), e);
	}

}
