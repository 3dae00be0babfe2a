/*
 * Publishes the now-playing details of an OpenHome renderer as the Info service, fed by the
 * OpenHomeControl it registers with at construction. A metadata change resets the details, stores
 * the new URI and DIDL-Lite metadata, counts a new track, and fills the details from the resource
 * in that metadata that matches the URI. All the changed variables go out as one event. A change
 * of playing length updates only Duration and fires only for it. The UPnP actions return these
 * fields as they stand.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeControl;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.Resource;

import java.util.logging.Logger;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;

/**
 * Service id and type both live in the av-openhome-org namespace, version 1.
 */
@UpnpService(
        serviceId = @UpnpServiceId(
                namespace = "av-openhome-org",
                value = "Info"
        ),
        serviceType = @UpnpServiceType(
                namespace = "av-openhome-org",
                value = "Info",
                version = 1
        )
)
public class InfoService extends OpenHomeService implements OpenHomeControl.PlayingLengthListener, OpenHomeControl.MetadataListener {
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes trackCount = new UnsignedIntegerFourBytes(0);
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes detailsCount = new UnsignedIntegerFourBytes(0);
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes metatextCount = new UnsignedIntegerFourBytes(0);
    @UpnpStateVariable
    protected String uri = "";
    @UpnpStateVariable
    protected String metadata = "";
    /**
     * Duration, BitRate, BitDepth, SampleRate and CodecName have no initializer; resetInfo in the
     * constructor sets them before any action or event can read them.
     */
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes duration;
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes bitRate;
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes bitDepth;
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes sampleRate;
    @UpnpStateVariable
    protected boolean lossless;
    @UpnpStateVariable
    protected String codecName;
    @UpnpStateVariable
    protected String metatext = "";

    private static final Logger log = Logger.getLogger(InfoService.class.getName());

    public InfoService(org.jupnp.model.ServiceManager serviceManager, OpenHomeControl player) {
        super(serviceManager, player);
        player.addMetadataListener(this);
        player.addPlayingLengthListener(this);
        // Without this call, duration would still be null, and the first onPlayingLengthChanged
        // would fail on duration.getValue().
        resetInfo();
    }

    /**
     * The output arguments are read from the state variable fields of the same names, so this body
     * and the other empty action bodies have nothing to do.
     */
    @UpnpAction(out = {@UpnpOutputArgument(name = "TrackCount"), @UpnpOutputArgument(name = "DetailsCount"), @UpnpOutputArgument(name = "MetatextCount")})
    public void counters() {
    }

    @UpnpAction(out = {@UpnpOutputArgument(name = "Duration"), @UpnpOutputArgument(name = "BitRate"), @UpnpOutputArgument(name = "BitDepth"), @UpnpOutputArgument(name = "SampleRate"), @UpnpOutputArgument(name = "Lossless"), @UpnpOutputArgument(name = "CodecName")})
    public void details() {
    }

    /**
     * The argument is named Value, so it names its state variable Metatext explicitly.
     */
    @UpnpAction(out = {@UpnpOutputArgument(name = "Value", stateVariable = "Metatext")})
    public void metatext() {
    }

    @UpnpAction(out = {@UpnpOutputArgument(name = "Uri"), @UpnpOutputArgument(name = "Metadata")})
    public void track() {
    }

    /**
     * Every detail gets a neutral value before a new track is parsed, so nothing from the previous
     * track survives a parse that fails or finds no resource.
     */
    private void resetInfo() {
        bitRate = new UnsignedIntegerFourBytes(0L);
        // Bit depth falls back to 16 rather than 0, unlike the other numeric details.
        bitDepth = new UnsignedIntegerFourBytes(16L);
        codecName = "";
        duration = new UnsignedIntegerFourBytes(0L);
        lossless = false;
        sampleRate = new UnsignedIntegerFourBytes(0L);
        // track count is not reset: it is incremented at each onMetadataChanged
    }

    @Override
    public void onMetadataChanged(String uri, String metadata) {

        // only reset info if track is changed
        if (uri.equals(this.uri) && metadata.equals(this.metadata)) {
            // The same URI and metadata leave every value as is and fire no event.
            logf("onMetadataChanged: already known URL: " + uri);
            return;
        }

        // The reset happens before the new URI is stored, so a later failure still leaves
        // consistent values.
        resetInfo();

        // Uri, Metadata and the track counter are updated before parsing, so unparseable metadata
        // still counts as a new track.
        this.uri = uri;
        this.metadata = metadata;
        trackCount.increment(true);


        try {
            DIDLItem didlItem;
            try {
                // Any exception is caught here, so malformed DIDL never escapes to the control
                // that called the listener.
                didlItem = DIDLItem.fromDIDL(metadata);
            } catch (Exception e) {
                logw(String.format("cannot parse metadata: %s: %s", e, metadata));
                // The finally block still fires the event, carrying the reset details.
                return;
            }

            // Only the resource whose URI is the one now playing supplies the details; other
            // resources of the same item are ignored.
            Resource resource = didlItem.getResourceFromURI(uri);
            if (resource == null) {
                logw("cannot find resource for " + uri);
                // properties are still notified in the finally block
            } else {
                // parse Details only if resource is found (else npe when calling getDetails() below)
                com.evvera.upnp.linn.service.InfoService.Details details = resource.getDetails();

                // -1 leaves the value from resetInfo in place.
                if (details.bitrate != -1) {
                    // The UnsignedIntegerFourBytes constructor throws NumberFormatException for a
                    // negative value or one above 2^32−1; each catch below keeps the reset value
                    // in that case.
                    try {
                        // A value of 320 becomes 320000.
                        bitRate = new UnsignedIntegerFourBytes(details.bitrate * 1000L);
                    } catch (NumberFormatException e) {
                        log.warning("invalid bitrate: " + details.bitrate);
                    }
                }

                if (details.bitdepth != -1) {
                    try {
                        bitDepth = new UnsignedIntegerFourBytes(details.bitdepth);
                    } catch (NumberFormatException e) {
                        log.warning("invalid bitdepth: " + details.bitdepth);
                    }
                }

                // A null codec keeps the empty name from resetInfo.
                if (details.codec != null)
                    codecName = details.codec;

                // Duration is not guarded by -1 like the other details; an out-of-range value is
                // left to the catch.
                try {
                    duration = new UnsignedIntegerFourBytes(resource.getDuration());
                } catch (NumberFormatException e) {
                    log.warning("invalid duration: " + resource.getDuration());
                }

                // Lossless is copied as is, so it is only true when the details say so.
                lossless = details.lossless;

                if (details.samplerate != -1) {
                    try {
                        sampleRate = new UnsignedIntegerFourBytes(details.samplerate);
                    } catch (NumberFormatException e) {
                        log.warning("invalid samplerate: " + details.samplerate);
                    }
                }
            }
        } finally {
            // The names go to firePropertyChange as one comma-separated string, so subscribers get
            // a single event, even when parsing stopped early.
            firePropertyChange("BitRate,BitDepth,CodecName,Duration,Lossless," +
                    "Metadata,SampleRate,TrackCount,Uri");
        }
    }

    /**
     * The track length can come from the renderer separately from the metadata, for example once
     * it becomes known after the track starts.
     */
    @Override
    public void onPlayingLengthChanged(long lengthSeconds) {
        // Returns without firing when duration.getValue() already equals lengthSeconds.
        if (duration.getValue() == lengthSeconds)
            return;

        try {
            // A negative length throws here before the field changes, so Duration keeps its old
            // value and no event fires.
            duration = new UnsignedIntegerFourBytes(lengthSeconds);
            firePropertyChange("Duration");
        } catch (NumberFormatException e) {
            log.warning("invalid duration: " + lengthSeconds);
        }
    }
}
