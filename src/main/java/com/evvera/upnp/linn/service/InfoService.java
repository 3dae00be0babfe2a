/*
 * Subscribes to a track-info service and pushes each event to two consumers: format details and
 * the parsed Metatext item go to the receiver, and the parsed Metadata item goes to an optional
 * playback listener. The last Metadata string is kept in the callback so that a listener set later
 * is brought up to date at once through notifyListener.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.EventCallback;
import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.playback.PlaybackListener;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;

import java.util.Collections;
import java.util.Map;

import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class InfoService extends SubscriptionService
{
    public InfoService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnReceiver receiver)
    {
        super(controlPoint, service, receiver);
    }

    public static class Counters
    {
        /**
         * Names of the public fields below, in declaration order.
         */
        public static final String fieldNames[] = {"trackCount", "detailsCount", "metatextCount"};

        public long trackCount;
        public long detailsCount;
        public long metatextCount;

        public Counters() {
            trackCount = 0;
            detailsCount = 0;
            metatextCount = 0;
        }

    }

    public static class Details
    {
        public static final String fieldNames[] = {"duration", "bitrate", "bitdepth", "samplerate", "lossless", "codec"};

        public long duration;
        public long bitrate;
        public long bitdepth;
        public long samplerate;
        public boolean lossless;
        public String codec;

        public Details() {
           duration = 0;
           // Minus one marks bitrate, bit depth and sample rate as not yet known; lossless starts
           // false and codec null.
           bitrate = -1;
           bitdepth = -1;
           samplerate = -1;
        }
    }

    PlaybackListener listener;

    public void setListener(PlaybackListener listener)
    {
        this.listener = listener;
        // The cast holds because createSubscription builds a DetailsCallback; nothing is replayed
        // before start() or before any Metadata was received.
        if (subscription != null && this.listener != null) {
            ((DetailsCallback) subscription).notifyListener();
        }
    }

    @Override
    protected SubscriptionCallback createSubscription() {
        return new DetailsCallback(service, controlPoint);
    }

    class DetailsCallback extends EventCallback
    {
        public DetailsCallback(Service service, org.jupnp.controlpoint.ControlPoint controlPoint) {
            super(service, controlPoint);
        }

        /**
         * Reused across events, so each onDetailsChanged call receives the same object with
         * updated fields, and a field whose event value is null keeps its previous value.
         */
        private Details details = new Details();

        private String metatext;

        private String metadata;

        @Override
        public void onEventReceived(Map<String, org.jupnp.model.state.StateVariableValue> variableMap) {

            // Returns without any callback unless hasVariables accepts these eight names.
            if (!hasVariables(variableMap, "Duration", "BitRate", "BitDepth", "SampleRate",
                    "Lossless", "CodecName", "Metatext", "Metadata")) {
                return;
            }

            Long duration = ((UnsignedIntegerFourBytes) variableMap.get("Duration").getValue()).getValue();
            if (duration != null)
                details.duration = duration;
            Long bitrate= ((UnsignedIntegerFourBytes) variableMap.get("BitRate").getValue()).getValue();
            // Integer division to thousands, e.g. 1411200 becomes 1411.
            if (bitrate != null)
                details.bitrate= bitrate / 1000;
            Long bitdepth= ((UnsignedIntegerFourBytes) variableMap.get("BitDepth").getValue()).getValue();
            if (bitdepth != null)
                details.bitdepth= bitdepth;
            Long samplerate= ((UnsignedIntegerFourBytes) variableMap.get("SampleRate").getValue()).getValue();
            if (samplerate != null)
                details.samplerate= samplerate;
            Boolean lossless = (Boolean) variableMap.get("Lossless").getValue();
            if (lossless != null)
                details.lossless = lossless;
            details.codec = (String) variableMap.get("CodecName").getValue();
            if (details.codec == null) {
                details.codec = "";
            }
            // The null-to-empty step above keeps this comparison from failing; MP3 streams get a
            // bit depth of 16.
            if (details.codec.equals("MP3"))
                details.bitdepth = 16;

            receiver.onDetailsChanged(details);

            // NullItem stands for no item when Metatext is missing, holds no items or cannot be
            // parsed.
            DIDLItem item = DIDLItem.NullItem;

            metatext = (String) variableMap.get("Metatext").getValue();

            if (metatext != null) {
                try {
                    DIDLLite content = DIDLLite.create(metatext);
                    if (content != null && !content.getItems().isEmpty()) {
                        item = content.getItems().get(0);
                    }
                }
                catch (Exception ex) {
                    logger.warning(ex + ": could not deserialize metatext: " + metatext);
                }
            }

            metadata = (String) variableMap.get("Metadata").getValue();

            // Runs before onMetatextChanged, so the listener sees the new track before the
            // receiver sees the new metatext.
            notifyListener();

            receiver.onMetatextChanged(item);
        }

        public void notifyListener()
        {
            // Does nothing without a listener or before the first Metadata; a parse failure still
            // notifies, with NullItem as the single item and as the current track.
            if (listener != null && metadata != null) {
                DIDLItem item = DIDLItem.NullItem;
                try {
                    item = DIDLItem.fromDIDL(metadata);
                }
                catch (Exception e) {
                    logger.warning("cannot create DIDL item from: " + metadata);
                }
                listener.onItemsChanged(Collections.singletonList(item));
                listener.onTrackChanged(item);
            }
        }
        @Override
        protected void failed(org.jupnp.model.gena.GENASubscription subscription,
                          UpnpResponse responseStatus, Exception exception, String defaultMsg)
        {
            // Failures are only logged; the callback keeps its last details and metadata.
            logger.warning(defaultMsg);
        }

    }

}
