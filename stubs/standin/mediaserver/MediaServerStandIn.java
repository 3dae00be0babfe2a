// Stand-in for a UPnP media server on the LAN (a host that cannot be had here): a plain jUPnP MediaServer:1
// whose ContentDirectory answers Browse (metadata, direct children, paging) and Search over a few tracks
// (WAV tones that it writes and serves over HTTP itself), and ConnectionManager GetProtocolInfo; starts on
// its own from main ("nocd": a MediaServer device without ContentDirectory).
package standin.mediaserver;

import com.sun.net.httpserver.HttpServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.UpnpService;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;

import standin.renderer.AVRendererStandIn;

public class MediaServerStandIn {
    private static final Logger log = Logger.getLogger(MediaServerStandIn.class.getName());
    static final String WAV = "http-get:*:audio/wav:*";
    static final Pattern TITLE = Pattern.compile("dc:title\\s+contains\\s+\"([^\"]*)\"");

    public final LocalDevice device;
    final Path dir;
    public final String baseUrl;
    // id -> object, in browse order; the root is "0"
    final Map<String, DIDLObject> objects = new LinkedHashMap<>();

    public MediaServerStandIn(String name, UDN udn, String host, boolean contentDirectory) throws Exception {
        dir = Files.createTempDirectory("mediaserver-standin");
        HttpServer http = HttpServer.create(new InetSocketAddress(host, 0), 0);
        baseUrl = "http://" + host + ":" + http.getAddress().getPort() + "/files/";
        http.createContext("/files/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(7).replace("/", ""));
            boolean head = exchange.getRequestMethod().equals("HEAD"), found = Files.isRegularFile(file);
            byte[] data = found ? Files.readAllBytes(file) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("Content-Length", "" + data.length);
            exchange.sendResponseHeaders(found ? 200 : 404, head || !found ? -1 : data.length);
            if (!head)
                exchange.getResponseBody().write(data);
            exchange.close();
        });
        http.start();

        StorageFolder root = new StorageFolder("0", "-1", name, null, 2, null);
        StorageFolder music = new StorageFolder("music", "0", "Music", null, 3, null);
        objects.put("0", root);
        objects.put("music", music);
        track("a", music, "Tone A", 440);
        track("b", music, "Tone B", 660);
        track("c", music, "Tone C", 880);
        track("chime", root, "Chime", 1320);

        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        LocalService<ConnectionManagerService> cm = binder.read(ConnectionManagerService.class);
        cm.setManager(new DefaultServiceManager<ConnectionManagerService>(cm, ConnectionManagerService.class) {
            @Override
            protected ConnectionManagerService createServiceInstance() {
                return new ConnectionManagerService(new ProtocolInfos(WAV), new ProtocolInfos());
            }
        });
        LocalService<ContentDirectory> cd = binder.read(ContentDirectory.class);
        cd.setManager(new DefaultServiceManager<ContentDirectory>(cd, ContentDirectory.class) {
            @Override
            protected ContentDirectory createServiceInstance() {
                return new ContentDirectory();
            }
        });
        device = new LocalDevice(new DeviceIdentity(udn), new UDADeviceType("MediaServer", 1),
                new DeviceDetails(name, new ManufacturerDetails("Stand-in"), new ModelDetails("Media server stand-in")),
                contentDirectory ? new LocalService[] {cd, cm} : new LocalService[] {cm});
    }

    void track(String id, Container parent, String title, int hz) throws Exception {
        // one second of a 16-bit mono sine at 22050 Hz
        int rate = 22050;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * rate).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 2 * rate).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * rate);
        for (int i = 0; i < rate; i++)
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        Files.write(dir.resolve(id + ".wav"), wav.array());
        Res res = new Res(new ProtocolInfo(WAV), (long) wav.capacity(), "0:00:01.000", null, baseUrl + id + ".wav");
        objects.put(id, new MusicTrack(id, parent, title, "Stand-in", "Tones", "Stand-in", res));
    }

    public class ContentDirectory extends AbstractContentDirectoryService {
        @Override
        public BrowseResult browse(String id, BrowseFlag flag, String filter, long first, long max, SortCriterion[] order) throws ContentDirectoryException {
            DIDLObject object = objects.get(id);
            if (object == null)
                throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT, id);
            if (flag == BrowseFlag.METADATA)
                return result(Collections.singletonList(object), first, max);
            List<DIDLObject> children = new ArrayList<>();
            for (DIDLObject o : objects.values())
                if (id.equals(o.getParentID()))
                    children.add(o);
            return result(children, first, max);
        }

        // the tracks under the container whose title contains the dc:title value (all tracks if none)
        @Override
        public BrowseResult search(String id, String criteria, String filter, long first, long max, SortCriterion[] order) throws ContentDirectoryException {
            // Only a dc:title contains clause is read from the criteria, and every other clause is
            // ignored, so criteria with no such clause (an upnp:class test alone, say) match every
            // track; the ContentDirectory Search action calls for the whole search expression to
            // be evaluated.
            Matcher m = TITLE.matcher(criteria);
            String word = m.find() ? m.group(1).toLowerCase() : "";
            List<DIDLObject> found = new ArrayList<>();
            // Under a container other than "0", only its direct children are searched, whereas the
            // Search action covers all of the container's descendants; with these objects the two
            // agree, since the "music" folder holds only tracks.
            for (DIDLObject o : objects.values())
                if (o instanceof Item && (id.equals("0") || id.equals(o.getParentID())) && o.getTitle().toLowerCase().contains(word))
                    found.add(o);
            return result(found, first, max);
        }

        BrowseResult result(List<DIDLObject> all, long first, long max) throws ContentDirectoryException {
            int from = (int) Math.min(first, all.size());
            int to = max == 0 ? all.size() : (int) Math.min(all.size(), from + max);
            DIDLContent content = new DIDLContent();
            for (DIDLObject o : all.subList(from, to))
                if (o instanceof Container)
                    content.addContainer((Container) o);
                else
                    content.addItem((Item) o);
            try {
                return new BrowseResult(new DIDLParser().generate(content), to - from, all.size());
            } catch (Exception e) {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
            }
        }
    }

    // usage: MediaServerStandIn [friendly name [udn [nocd]]]; HTTP on -Dstandin.host, else the first LAN IPv4 address
    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Stand-in Media Server", host = System.getProperty("standin.host");
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (host == null && ni.isUp() && !ni.isLoopback() && a instanceof Inet4Address)
                    host = a.getHostAddress();
        UDN udn = args.length > 1 ? UDN.valueOf(args[1]) : UDN.uniqueSystemIdentifier(name);
        MediaServerStandIn server = new MediaServerStandIn(name, udn, host, !(args.length > 2 && args[2].equals("nocd")));
        UpnpService upnpService = AVRendererStandIn.startUpnpService();
        upnpService.getRegistry().addDevice(server.device);
        log.info("media server stand-in up: " + name + " " + udn + ", files at " + server.baseUrl);
        Runtime.getRuntime().addShutdownHook(new Thread(upnpService::shutdown));
        Thread.currentThread().join();
    }
}
