/*
 * Subscribes to a transport service and forwards transport-state changes to a playback listener
 * that callers set on this service, which also serves as the ListenerHolder for it. Only a change
 * from the last reported state produces a callback.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.common.EventCallback;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.linn.ListenerHolder;
import com.evvera.upnp.linn.service.SubscriptionService;
import com.evvera.upnp.playback.PlaybackListener;

import java.util.Map;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.meta.Service;

public class DavaarTransportService extends SubscriptionService implements
        ListenerHolder
{
    /**
     * Must be set before state events arrive, since the callback calls it without a null check.
     */
    protected PlaybackListener listener;

    public DavaarTransportService(ControlPoint controlPoint, Service service, LinnReceiver receiver)
    {
        super(controlPoint, service, receiver);
    }

    private class TransportCallback extends EventCallback
    {
        public TransportCallback(Service service, ControlPoint controlPoint)
        {
            super(service, controlPoint);
        }

        /**
         * Starts empty so the first state received is reported.
         */
        private String lastState = "";
        private String lastUri;
        
        @Override
        protected void onEventReceived(Map<String, org.jupnp.model.state.StateVariableValue> variableMap)
        {

            // Events are dropped unless hasVariables accepts these three names.
            if (!hasVariables(variableMap, "TransportState", "Metadata", "Uri"))
                return;

            if (variableMap.containsKey("TransportState")) {
                String state = (String) variableMap.get("TransportState")
                        .getValue();
                // the Waiting state is reported as Stopped
                if (state.equals("Waiting"))
                    state = "Stopped";
                // Compared after the Waiting mapping, so going from Stopped to Waiting produces no
                // callback.
                if (!state.equals(lastState)) {
                    listener.onStateChanged(LinnDS.convertTransportState(state));
                }
                lastState = state;
            }

            lastUri = (String) variableMap.get("Uri").getValue();
        }
    }

    @Override
    protected SubscriptionCallback createSubscription()
    {
        return new TransportCallback(service, controlPoint);
    }

    @Override
    public PlaybackListener getListener()
    {
        return listener;
    }

    /**
     * Takes effect with the next event, as the callback reads the field each time.
     */
    public void setListener(PlaybackListener listener)
    {
        this.listener = listener;
    }
}
