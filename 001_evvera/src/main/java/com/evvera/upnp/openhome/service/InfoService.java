package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeControl;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.Resource;

import java.util.logging.Logger;

import org.fourthline.cling.b.h.ah;
import org.fourthline.cling.binding.a.d;
import org.fourthline.cling.binding.a.f;
import org.fourthline.cling.binding.a.g;
import org.fourthline.cling.binding.a.h;
import org.fourthline.cling.binding.a.i;
import org.fourthline.cling.binding.a.j;

@g(
        a = @h(
                a = "av-openhome-org",
                b = "Info"
        ),
        b = @i(
                a = "av-openhome-org",
                b = "Info",
                c = 1
        )
)
public class InfoService extends OpenHomeService implements OpenHomeControl.PlayingLengthListener, OpenHomeControl.MetadataListener {
    @j
    protected ah trackCount = new ah(0);
    @j
    protected ah detailsCount = new ah(0);
    @j
    protected ah metatextCount = new ah(0);
    @j
    protected String uri = "";
    @j
    protected String metadata = "";
    @j
    protected ah duration;
    @j
    protected ah bitRate;
    @j
    protected ah bitDepth;
    @j
    protected ah sampleRate;
    @j
    protected boolean lossless;
    @j
    protected String codecName;
    @j
    protected String metatext = "";

    private static final Logger log = Logger.getLogger(InfoService.class.getName());

    public InfoService(org.fourthline.cling.b.i serviceManager, OpenHomeControl player) {
        super(serviceManager, player);
        player.addMetadataListener(this);
        player.addPlayingLengthListener(this);
        resetInfo();
    }

    @d(b = {@f(a = "TrackCount"), @f(a = "DetailsCount"), @f(a = "MetatextCount")})
    public void counters() {
    }

    @d(b = {@f(a = "Duration"), @f(a = "BitRate"), @f(a = "BitDepth"), @f(a = "SampleRate"), @f(a = "Lossless"), @f(a = "CodecName")})
    public void details() {
    }

    @d(b = {@f(a = "Value", b = "Metatext")})
    public void metatext() {
    }

    @d(b = {@f(a = "Uri"), @f(a = "Metadata")})
    public void track() {
    }

    private void resetInfo() {
        bitRate = new ah(0L);
        bitDepth = new ah(16L);
        codecName = "";
        duration = new ah(0L);
        lossless = false;
        sampleRate = new ah(0L);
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

        resetInfo();

        // Uri, Metadata and the track counter are updated before parsing, so unparseable metadata
        // still counts as a new track.
        this.uri = uri;
        this.metadata = metadata;
        trackCount.a(true);


        try {
            DIDLItem didlItem;
            try {
                didlItem = DIDLItem.fromDIDL(metadata);
            } catch (Exception e) {
                logw(String.format("cannot parse metadata: %s: %s", e, metadata));
                // The finally block still fires the event, carrying the reset details.
                return;
            }

            Resource resource = didlItem.getResourceFromURI(uri);
            if (resource == null) {
                logw("cannot find resource for " + uri);
                // properties are still notified in the finally block
            } else {
                // parse Details only if resource is found (else npe when calling getDetails() below)
                com.evvera.upnp.linn.service.InfoService.Details details = resource.getDetails();

                // -1 leaves the value from resetInfo in place.
                if (details.bitrate != -1) {
                    try {
                        // A value of 320 becomes 320000.
                        bitRate = new ah(details.bitrate * 1000l);
                    } catch (NumberFormatException e) {
                        log.warning("invalid bitrate: " + details.bitrate);
                    }
                }

                if (details.bitdepth != -1) {
                    try {
                        bitDepth = new ah(details.bitdepth);
                    } catch (NumberFormatException e) {
                        log.warning("invalid bitdepth: " + details.bitdepth);
                    }
                }

                if (details.codec != null)
                    codecName = details.codec;

                try {
                    duration = new ah(resource.getDuration());
                } catch (NumberFormatException e) {
                    log.warning("invalid duration: " + resource.getDuration());
                }

                lossless = details.lossless;

                if (details.samplerate != -1) {
                    try {
                        sampleRate = new ah(details.samplerate);
                    } catch (NumberFormatException e) {
                        log.warning("invalid samplerate: " + details.samplerate);
                    }
                }
            }
        } finally {
            firePropertyChange("BitRate,BitDepth,CodecName,Duration,Lossless," +
                    "Metadata,SampleRate,TrackCount,Uri");
        }
    }

    @Override
    public void OnPlayingLengthChanged(long lengthSeconds) {
        // Returns without firing when duration.b() already equals lengthSeconds.
        if (duration.b() == lengthSeconds)
            return;

        try {
            duration = new ah(lengthSeconds);
            firePropertyChange("Duration");
        } catch (NumberFormatException e) {
            log.warning("invalid duration: " + lengthSeconds);
        }
    }
}
