package com.evvera.upnp.linn.cara;

import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.linn.service.SubscriptionService;
import com.evvera.upnp.utils.action.ValueAction;

import org.fourthline.cling.a.b;
import org.fourthline.cling.a.d;
import org.fourthline.cling.b.a.c;
import org.fourthline.cling.b.d.o;

public class SecondsService extends SubscriptionService
{
    public SecondsService(b controlPoint, o service, LinnReceiver receiver)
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
     * Runs a "Seconds" action on every call and throws c when the action fails.
     */
    public long getSeconds() throws c
    {
        ValueAction<Long> action = new ValueAction<Long>(controlPoint, service, "Seconds");
        return action.execute();
    }
}
