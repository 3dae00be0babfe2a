/*
 * Base for services that expose a DsService.State snapshot and hold a playback listener for others
 * to read.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.linn.ListenerHolder;
import com.evvera.upnp.linn.cara.DsService;
import com.evvera.upnp.playback.PlaybackListener;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Service;

public abstract class StateService extends SubscriptionService implements ListenerHolder
{
    public StateService(ControlPoint controlPoint, Service service, LinnReceiver receiver)
    {
        super(controlPoint, service, receiver);
    }

    public abstract DsService.State getState();

    /**
     * Subclasses assign it; this class offers only the getter.
     */
    protected PlaybackListener listener;
    
    @Override
	public PlaybackListener getListener() {
		return listener;
	}

}
