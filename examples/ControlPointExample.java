/*
 * Finds an OpenHome renderer and a media server through a jUPnP control point, picks the longest
 * playable audio track the server offers, and plays it on the renderer while printing the events
 * the renderer's services send. main owns the UPnP stack and the exit status, and run does the
 * work in a fixed order: search, find both devices, browse and search the server, subscribe to the
 * renderer's services, send Playlist and Volume actions, then unsubscribe. The LinnDS subclass and
 * the PlaybackListener receive the events and print them, and the final volume choice reads
 * ds.getVolume().
 */
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.davaar.DavaarPlaylistService;
import com.evvera.upnp.linn.davaar.DavaarProductService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.linn.service.SourceList;
import com.evvera.upnp.linn.service.TimeService2;
import com.evvera.upnp.linn.service.VolumeService2;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.playback.PlaybackListener;
import com.evvera.upnp.utils.action.SingleResultAction;
import com.evvera.upnp.utils.action.ValueAction;
import com.evvera.upnp.utils.action.VoidAction;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;

/**
 * Runs the control-point library against an OpenHome renderer and a media server on the LAN: it
 * subscribes to the renderer's Product, Volume, Info, Playlist and Credentials services and prints
 * what they report, browses and searches the media server, inserts its longest audio track into the
 * renderer's playlist, plays it, changes the volume, reads the time, pauses and stops.
 *
 * Arguments: [renderer name] [media server name] (parts of the friendly names; default: the first
 * device found with an OpenHome Product service, the first other device with a ContentDirectory).
 */
public class ControlPointExample {

    /**
     * Every line of output goes through here as "[label] value", so events and action results can
     * be told apart in one stream.
     */
    static void print(String what, Object value) {
        System.out.println(String.format("[%s] %s", what, value));
    }

    /**
     * Builds a version 1 service type in the av-openhome-org domain, e.g. openHome("Volume") for
     * the renderer's Volume service.
     */
    static ServiceType openHome(String name) {
        return new ServiceType("av-openhome-org", name, 1);
    }

    /**
     * Polls the control point's registry rather than waiting for a callback: 60 rounds with 500 ms
     * pauses give devices about 30 seconds to answer the search that run starts. A device matches
     * when it offers the type, is not other, and its friendly name contains name, or has any name
     * when name is null. The first match in registry order wins, and an IllegalStateException ends
     * the wait when none appears.
     */
    static Device find(ControlPoint cp, ServiceType type, String name, Device other) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            for (Device device : cp.getRegistry().getDevices(type)) {
                String friendlyName = device.getDetails().getFriendlyName();
                // Comparing with other keeps a device that offers both services from being picked
                // as both renderer and media server.
                if (device != other && (name == null || friendlyName.contains(name)))
                    return device;
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("no device found with " + type + (name == null ? "" : " named " + name));
    }

    public static void main(String[] args) throws Exception {
        // main owns this UpnpService and shuts it down below whether or not run failed.
        UpnpService upnpService = standin.renderer.AVRendererStandIn.startUpnpService();
        int status = 0;
        try {
            run(upnpService.getControlPoint(), args);
        } catch (Exception ex) {
            ex.printStackTrace();
            status = 1;
        }
        upnpService.shutdown();
        System.exit(status);
    }

    static void run(ControlPoint cp, String[] args) throws Exception {
        // The search goes out before find polls the registry; without it, only devices already in
        // the registry could be found.
        cp.search();

        // The renderer is found first so that the media server lookup can exclude it.
        Device renderer = find(cp, openHome("Product"), args.length > 0 ? args[0] : null, null);
        Device server = find(cp, new UDAServiceType("ContentDirectory"), args.length > 1 ? args[1] : null, renderer);
        print("renderer", renderer.getDetails().getFriendlyName());
        print("media server", server.getDetails().getFriendlyName());

        // browse and search the media server
        MediaServer mediaServer = new MediaServer(cp, server);
        // Stays null until a playable item is found, and both the browse loop and the search
        // compare against it.
        DIDLItem track = null;
        String containerId = "0";
        // Descends at most four levels and stops as soon as a level yields a playable item or has
        // no container left. For example, a root that holds only folders leads to a browse of its
        // first folder, then of that folder's first subfolder.
        for (int depth = 0; depth < 4 && track == null && containerId != null; depth++) {
            MediaServer.BrowseResult result = mediaServer.browse(null, null, containerId, true, "*", 0, 50, "", 1);
            print("browse " + containerId, String.format("returned %d of %d, %d items", result.numberReturned, result.totalMatches, result.didl.getItems().size()));
            for (DIDLItem item : result.didl.getItems()) {
                print("  item", item.getTitle() + " " + item.getFirstURI());
                // Keeps the playable item with the largest duration, and on a tie the earlier item
                // stays.
                if (item.isPlayable() && (track == null || item.getDuration() > track.getDuration()))
                    track = item;
            }
            // Containers are read from the raw DIDL XML with a regex, and only the first
            // container's id is followed. When the XML is null or holds no container, containerId
            // becomes null and the loop ends.
            Matcher container = Pattern.compile("<container[^>]* id=\"([^\"]*)\"").matcher(result.didlXML == null ? "" : result.didlXML);
            containerId = container.find() ? container.group(1) : null;
        }
        // The capabilities are loaded here only to be printed.
        mediaServer.loadSearchCapabilities();
        print("search capabilities", mediaServer.getSearchCapabilities());
        // searched even when the server reports no search capabilities
        try {
            // Searches the whole tree from root "0" for items derived from the audio item class.
            // An item found here replaces the browsed track only when it is longer.
            MediaServer.BrowseResult result = mediaServer.search(null, null, "0", "upnp:class derivedfrom \"object.item.audioItem\"", "*", 0, 50, "", 1);
            print("search audio items", String.format("returned %d of %d", result.numberReturned, result.totalMatches));
            // the longest track, so that it still plays while the volume changes
            for (DIDLItem item : result.didl.getItems()) {
                print("  item", item.getTitle() + " (" + item.getDuration() + " s)");
                if (item.isPlayable() && (track == null || item.getDuration() > track.getDuration()))
                    track = item;
            }
        } catch (org.jupnp.model.action.ActionException ex) {
            // A server that rejects the search loses only this step, and the browsed track, if
            // any, is still played.
            print("search failed", ex.getMessage());
        }

        // subscribe to the renderer
        final LinnDS ds = new LinnDS(renderer.getDetails().getFriendlyName()) {
            // Each override calls super first so the LinnDS still handles the event, and only then
            // prints it; the volume choice below reads ds.getVolume().
            public void onVolumeChanged(long volume) { super.onVolumeChanged(volume); print("volume", volume); }
            public void onMuteChanged(boolean mute) { super.onMuteChanged(mute); print("mute", mute); }
            public void onStandbyChanged(boolean standby) { super.onStandbyChanged(standby); print("standby", standby); }
            public void onSourceChanged(Source source) { super.onSourceChanged(source); print("source", source); }
            // Prints the stream details as codec, bitrate in kbps, sample rate in Hz and duration
            // in seconds.
            public void onDetailsChanged(InfoService.Details d) { super.onDetailsChanged(d); print("details", String.format("%s %d kbps %d Hz, %d s", d.codec, d.bitrate, d.samplerate, d.duration)); }
            public void onMetatextChanged(DIDLItem item) { super.onMetatextChanged(item); print("metatext", item); }
            public void onCredentialsChanged(String id, DavaarCredentialsService.Status s) { super.onCredentialsChanged(id, s); print("credentials " + id, s); }
        };
        // Receives the transport, track and playlist events of the Playlist and Info services that
        // it is set on below; item lists other than the playlist are ignored.
        PlaybackListener listener = new PlaybackListener() {
            public void onStateChanged(State state) { print("transport state", state); }
            public void onTrackIdChanged(long id) { print("track id", id); }
            public void onTrackChanged(DIDLItem item) { print("track", item); }
            public void onItemsChanged(List<DIDLItem> items) { }
            public void onPlaylistChanged(List<DIDLItem> items) { print("playlist", items); }
        };

        Service product = renderer.findService(openHome("Product"));
        Service volume = renderer.findService(openHome("Volume"));
        Service playlist = renderer.findService(openHome("Playlist"));
        // The source list is read once, synchronously, through the Product service's SourceXml
        // action, and the same object is handed to the product service. The sources printed here
        // and the playlist source selected later therefore come from one snapshot.
        final SourceList sources = new SourceList(new SingleResultAction<String>(cp, product, "SourceXml").execute());
        print("sources", sources.getList());
        DavaarPlaylistService playlistService = new DavaarPlaylistService(cp, playlist, ds);
        playlistService.setListener(listener);
        ds.addListenerHolder("Playlist", playlistService);
        InfoService infoService = new InfoService(cp, renderer.findService(openHome("Info")), ds);
        infoService.setListener(listener);
        // The instance initializer gives the product service the source list already loaded, and
        // it runs after the DavaarProductService constructor.
        DavaarProductService productService = new DavaarProductService(cp, product, ds) {{ sourceList = sources; }};
        VolumeService2 volumeService = new VolumeService2(cp, volume, ds) {};
        // The Credentials service is optional: when the renderer lacks it, credentialsService
        // stays null and each later use checks for that.
        DavaarCredentialsService credentialsService = renderer.findService(openHome("Credentials")) == null ? null
                : new DavaarCredentialsService(cp, renderer.findService(openHome("Credentials")), ds);
        // TimeService2 is not started here; it is only asked for the time once, after playback
        // begins.
        TimeService2 timeService = new TimeService2(cp, renderer.findService(openHome("Time")), ds);
        // Starting comes after every service is built and wired to ds and the listener.
        productService.start();
        volumeService.start();
        infoService.start();
        playlistService.start();
        if (credentialsService != null)
            credentialsService.start();
        // Three seconds let the subscriptions report their initial state before any action is
        // sent.
        Thread.sleep(3000);

        // play a track of the media server through the renderer
        if (track != null) {
            // Switches the renderer to its playlist source when the source list has one; otherwise
            // the current source is kept.
            if (sources.getPlaylistSource() != null)
                productService.selectSource(sources.getPlaylistSource());
            // Insert returns the id of the new playlist entry. AfterId "0" puts the track at the
            // head of the playlist, with the track's first URI and its DIDL as metadata.
            ValueAction<Long> insert = new ValueAction<Long>(cp, playlist, "Insert");
            insert.setArgument("AfterId", "0");
            insert.setArgument("Uri", track.getFirstURI());
            insert.setArgument("Metadata", track.toDIDL(null));
            long id = insert.execute();
            print("inserted", track.getTitle() + " as id " + id);
            // SeekId plays the entry just inserted, by the id that Insert returned.
            VoidAction seek = new VoidAction(cp, playlist, "SeekId");
            seek.setArgument("Value", "" + id);
            seek.execute();
            // Waits four seconds into playback before reading the time.
            Thread.sleep(4000);
            print("time", timeService.getTime());
        } else {
            print("no track", "the media server has no playable item");
        }
        VoidAction setVolume = new VoidAction(cp, volume, "SetVolume");
        // Alternates between two levels so that the volume always changes: 40 becomes 45, and any
        // other value becomes 40.
        setVolume.setArgument("Value", "" + (ds.getVolume() == 40 ? 45 : 40));
        setVolume.execute();
        Thread.sleep(2000);
        // Pause, then Stop, each followed by two seconds for its events to print. A failure of one
        // is printed and does not keep the other from running.
        for (String action : new String[] {"Pause", "Stop"}) {
            try {
                new VoidAction(cp, playlist, action).execute();
                print(action, "done");
            } catch (org.jupnp.model.action.ActionException ex) {
                // e.g. Pause once a short track has ended
                print(action + " failed", ex.getMessage());
            }
            Thread.sleep(2000);
        }

        // Stops the services in the order they were started, and stops the credentials service
        // only when it was created.
        productService.stop();
        volumeService.stop();
        infoService.stop();
        playlistService.stop();
        if (credentialsService != null)
            credentialsService.stop();
        // the unsubscribe requests go out before the stack shuts down
        Thread.sleep(1000);
    }
}
