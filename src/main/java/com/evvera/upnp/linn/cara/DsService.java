/*
 * Subscribes to a renderer service's events and turns them into callbacks: transport-state and
 * track-id changes go to the playback listener reached through the receiver, and, when details are
 * wanted, track format values go to the receiver as one InfoService.Details. A state or track id
 * is reported only when it differs from the last value seen, so repeated events with the same
 * values produce no listener calls. The receiver must be a LinnDS, because the listener is reached
 * through it on every event.
 */
package com.evvera.upnp.linn.cara;

import com.evvera.upnp.common.EventCallback;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.SubscriptionService;
import com.evvera.upnp.playback.PlaybackListener;

import java.util.Map;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class DsService extends SubscriptionService
{

    /**
     * Null until the first TrackId event, which is only recorded, not reported.
     */
    private Long lastTrackId;
    /**
     * False by default; while false, format variables in events are ignored.
     */
    private boolean wantsDetails;

    public DsService(ControlPoint controlPoint, Service service, LinnReceiver receiver) {
        super(controlPoint, service, receiver);
    }

    public void setWantsDetails(boolean wantsDetails) {
        this.wantsDetails = wantsDetails;
    }

    public static class State
    {
        /**
         * Names of the public fields below, in declaration order.
         */
        public static final String fieldNames[] = {"transportState", "duration", "bitrate", "lossless", "bitdepth", "samplerate", "codec", "trackId"};

        public String transportState;
        public long duration;
        public long bitrate;
        public boolean lossless;
        public long bitdepth;
        public long samplerate;
        public String codec;
        public long trackId;

    }

    @Override
    protected SubscriptionCallback createSubscription() {
        return new EventCallback(service, controlPoint) {

            // One instance is reused for every event, so the receiver gets the same object each
            // time with its fields overwritten.
            private InfoService.Details details = new InfoService.Details();
            // Starting empty makes the first non-empty state get reported.
            private String lastTransportState = "";

            @Override
            public void onEventReceived(Map<String, org.jupnp.model.state.StateVariableValue> variableMap) {

                // Looked up on every event, so a listener swapped on the holder takes effect with
                // the next event.
                PlaybackListener listener = ((LinnDS) receiver).getListenerHolder().getListener();

                if (variableMap.containsKey("TransportState")) {
                    String state = (String) variableMap.get("TransportState").getValue();
                    if (!state.equals(lastTransportState)) {
                        listener.onStateChanged(LinnDS.convertTransportState(state));
                    }
                    lastTransportState = state;
                }

                if (variableMap.containsKey("TrackId")) {
                    long trackId = ((UnsignedIntegerFourBytes) variableMap.get("TrackId").getValue()).getValue();
                    // A value of -1 is never reported but is still stored as the last id, e.g.
                    // events 5, 7 report 7, while 5, -1, 5 report only the final 5 because -1 was
                    // stored.
                    if (lastTrackId != null && trackId != lastTrackId && trackId != -1) {
                        listener.onTrackIdChanged(trackId);
                    }
                    lastTrackId = trackId;
                }


                if (wantsDetails) {
                    if (hasVariables(variableMap, "TrackDuration", "TrackBitRate", "TrackBitDepth", "TrackSampleRate",
                            "TrackLossless", "TrackCodecName")) {
                        details.duration = ((UnsignedIntegerFourBytes) variableMap.get("TrackDuration").getValue()).getValue();
                        details.bitrate= ((UnsignedIntegerFourBytes) variableMap.get("TrackBitRate").getValue()).getValue();
                        details.bitdepth= ((UnsignedIntegerFourBytes) variableMap.get("TrackBitDepth").getValue()).getValue();
                        details.samplerate= ((UnsignedIntegerFourBytes) variableMap.get("TrackSampleRate").getValue()).getValue();
                        details.lossless = (Boolean) variableMap.get("TrackLossless").getValue();
                        details.codec = (String) variableMap.get("TrackCodecName").getValue();
                        if (details.codec == null) {
                            details.codec = "";
                        }
                        // Converts to thousands by integer division, e.g. 320000 becomes 320.
                        details.bitrate /= 1000;

                        if (details.codec.equals("MP3"))
                            details.bitdepth = 16;

                        receiver.onDetailsChanged(details);
                    }
                }

            }
        };
    }

}
