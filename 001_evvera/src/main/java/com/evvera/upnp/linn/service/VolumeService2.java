package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.EventCallback;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.LinnReceiver;

import java.util.Map;

import org.fourthline.cling.a.d;
import org.fourthline.cling.b.c.i;
import org.fourthline.cling.b.d.o;
import org.fourthline.cling.b.h.ah;

public abstract class VolumeService2 extends SubscriptionService
{
    public VolumeService2(org.fourthline.cling.a.b controlPoint, o service, LinnReceiver receiver)
    {
        super(controlPoint, service, receiver);
    }

    /**
     * Events after this call go to the new receiver, because the callback reads the field on every
     * event.
     */
    public void setReceiver(LinnDS receiver)
    {
        this.receiver =  receiver;
    }

    @Override
    protected d createSubscription()
    {
        return new EventCallback(service, controlPoint) {

            // Starts at 0, so an initial volume of 0 is never reported. A null lastMute makes the
            // first Mute value always reported.
            private long lastVolume = 0;
            private Boolean lastMute = null;

            // Subscription failures are only logged.
            @Override
            protected void a(org.fourthline.cling.b.b.b invocation,
                              i operation, Exception ex, String defaultMsg)
            {
                logger.warning(defaultMsg);
            }

            @Override
            public void onEventReceived(Map<String, org.fourthline.cling.b.g.d> variableMap)
            {
                if (variableMap.containsKey("Volume")) {
                    long volume = ((ah) variableMap.get("Volume").b()).b();
                    if (volume != lastVolume) {
                        receiver.onVolumeChanged(volume);
                    }
                    lastVolume = volume;
                }

                if (variableMap.containsKey("Mute")) {

                    boolean mute = (Boolean) variableMap.get("Mute").b();
                    if (lastMute == null || mute != lastMute)
                        receiver.onMuteChanged(mute);

                    lastMute = mute;
                }
            }
        };
    }
}
