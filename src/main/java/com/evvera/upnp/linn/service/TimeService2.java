/*
 * Gives on-demand access to the Time action's result; no event subscription is registered.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.TimeInfo;
import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.utils.action.ResultAction;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class TimeService2 extends SubscriptionService
{
    public TimeService2(ControlPoint controlPoint, Service service, LinnReceiver receiver)
    {
        super(controlPoint, service, receiver);
    }

    @Override
    protected SubscriptionCallback createSubscription()
    {
        // With no callback, start() executes nothing and stop() only logs a warning.
        return null;
    }

    /**
     * Runs a "Time" action on every call and throws ActionException on failure.
     */
    public TimeInfo.Result getTime() throws ActionException
    {
        return new ResultAction<TimeInfo.Result>(controlPoint, service,
                "Time", TimeInfo.Result.class).execute();
    }

}
