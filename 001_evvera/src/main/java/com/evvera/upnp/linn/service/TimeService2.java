package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.TimeInfo;
import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.utils.action.ResultAction;

import org.fourthline.cling.a.b;
import org.fourthline.cling.a.d;
import org.fourthline.cling.b.a.c;
import org.fourthline.cling.b.d.o;

public class TimeService2 extends SubscriptionService
{
    public TimeService2(b controlPoint, o service, LinnReceiver receiver)
    {
        super(controlPoint, service, receiver);
    }

    /**
     * No eventing for this service, so start() registers nothing.
     */
    @Override
    protected d createSubscription()
    {
        return null;
    }

    /**
     * Runs a "Time" action on every call and throws c on failure.
     */
    public TimeInfo.Result getTime() throws c
    {
        return new ResultAction<TimeInfo.Result>(controlPoint, service,
                "Time", TimeInfo.Result.class).execute();
    }

}
