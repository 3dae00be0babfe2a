/*
 * Subscribes to the volume service's events and forwards volume and mute changes to the receiver.
 * Each callback made by start() keeps its own last volume and mute, so after stop() and start()
 * the first Mute value is reported again. An event with only one of the two variables updates just
 * that one.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.EventCallback;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.LinnReceiver;

import java.util.Map;

import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public abstract class VolumeService2 extends SubscriptionService
{
    public VolumeService2(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnReceiver receiver)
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
    protected SubscriptionCallback createSubscription()
    {
        return new EventCallback(service, controlPoint) {

            // Starts at 0, so an initial volume of 0 is never reported. A null lastMute makes the
            // first Mute value always reported.
            private long lastVolume = 0;
            private Boolean lastMute = null;

            // Subscription failures are only logged.
            @Override
            protected void failed(org.jupnp.model.gena.GENASubscription subscription,
                              UpnpResponse responseStatus, Exception exception, String defaultMsg)
            {
                logger.warning(defaultMsg);
            }

            @Override
            public void onEventReceived(Map<String, org.jupnp.model.state.StateVariableValue> variableMap)
            {
                if (variableMap.containsKey("Volume")) {
                    // The unsigned four-byte value is read as a long, so the full range from 0 to
                    // 4294967295 stays positive.
                    long volume = ((UnsignedIntegerFourBytes) variableMap.get("Volume").getValue()).getValue();
                    // For example, events with 0, 30, 30 and 25 report only 30 and then 25.
                    if (volume != lastVolume) {
                        receiver.onVolumeChanged(volume);
                    }
                    lastVolume = volume;
                }

                if (variableMap.containsKey("Mute")) {

                    // The value is unboxed, so a Mute entry whose value is null throws
                    // NullPointerException here.
                    boolean mute = (Boolean) variableMap.get("Mute").getValue();
                    // lastMute is unboxed only after the null check, e.g. true followed by true
                    // reports once.
                    if (lastMute == null || mute != lastMute)
                        receiver.onMuteChanged(mute);

                    lastMute = mute;
                }
            }
        };
    }
}
