/*
 * Gives on-demand access to a service's Seconds value through a synchronous action; it registers
 * no event subscription.
 */
package com.evvera.upnp.linn.cara;

import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.linn.service.SubscriptionService;
import com.evvera.upnp.utils.action.ValueAction;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class SecondsService extends SubscriptionService
{
    public SecondsService(ControlPoint controlPoint, Service service, LinnReceiver receiver)
    {
        super(controlPoint, service, receiver);
    }

    @Override
    protected SubscriptionCallback createSubscription()
    {
        // Returning null makes start() execute nothing and keep no subscription, so stop() only
        // logs a warning.
        return null;
    }

    /**
     * Runs a "Seconds" action on every call and throws ActionException when the action fails.
     */
    public long getSeconds() throws ActionException
    {
        ValueAction<Long> action = new ValueAction<Long>(controlPoint, service, "Seconds");
        return action.execute();
    }
}
