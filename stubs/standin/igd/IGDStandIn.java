// Stand-in for an internet gateway device on the LAN (a host that cannot be had here): a plain jUPnP
// InternetGatewayDevice:1 (WANDevice:1, WANConnectionDevice:1) whose WANIPConnection:1 service keeps
// the port mappings that it is asked for (AddPortMapping, DeletePortMapping, GetSpecificPortMappingEntry,
// GetExternalIPAddress) and logs them; starts on its own from main.
package standin.igd;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.model.PortMapping;

public class IGDStandIn {
    private static final Logger log = Logger.getLogger(IGDStandIn.class.getName());

    @UpnpService(serviceId = @UpnpServiceId("WANIPConn1"), serviceType = @UpnpServiceType(value = "WANIPConnection", version = 1))
    @UpnpStateVariables({
            @UpnpStateVariable(name = "RemoteHost", datatype = "string", sendEvents = false),
            @UpnpStateVariable(name = "ExternalPort", datatype = "ui2", sendEvents = false),
            @UpnpStateVariable(name = "PortMappingProtocol", datatype = "string", sendEvents = false, allowedValuesEnum = PortMapping.Protocol.class),
            @UpnpStateVariable(name = "InternalPort", datatype = "ui2", sendEvents = false),
            @UpnpStateVariable(name = "InternalClient", datatype = "string", sendEvents = false),
            @UpnpStateVariable(name = "PortMappingEnabled", datatype = "boolean", sendEvents = false),
            @UpnpStateVariable(name = "PortMappingDescription", datatype = "string", sendEvents = false),
            @UpnpStateVariable(name = "PortMappingLeaseDuration", datatype = "ui4", sendEvents = false),
            @UpnpStateVariable(name = "ExternalIPAddress", datatype = "string", sendEvents = false)
    })
    public static class WANIPConnectionService {
        // "TCP:58050" -> "10.88.2.1:58050 (description)"
        public static final Map<String, String> mappings = new ConcurrentHashMap<>();

        // Each mapping is keyed only by protocol and external port, and the remote host, the
        // enabled flag and the lease duration are dropped, so an entry stays until
        // DeletePortMapping removes it, whereas a WANIPConnection gateway removes a mapping once
        // its lease duration runs out.
        @UpnpAction
        public void addPortMapping(@UpnpInputArgument(name = "NewRemoteHost", stateVariable = "RemoteHost") String remoteHost,
                                   @UpnpInputArgument(name = "NewExternalPort", stateVariable = "ExternalPort") UnsignedIntegerTwoBytes externalPort,
                                   @UpnpInputArgument(name = "NewProtocol", stateVariable = "PortMappingProtocol") String protocol,
                                   @UpnpInputArgument(name = "NewInternalPort", stateVariable = "InternalPort") UnsignedIntegerTwoBytes internalPort,
                                   @UpnpInputArgument(name = "NewInternalClient", stateVariable = "InternalClient") String internalClient,
                                   @UpnpInputArgument(name = "NewEnabled", stateVariable = "PortMappingEnabled") Boolean enabled,
                                   @UpnpInputArgument(name = "NewPortMappingDescription", stateVariable = "PortMappingDescription") String description,
                                   @UpnpInputArgument(name = "NewLeaseDuration", stateVariable = "PortMappingLeaseDuration") UnsignedIntegerFourBytes leaseDuration) {
            String key = protocol + ":" + externalPort.getValue();
            String value = internalClient + ":" + internalPort.getValue() + " (" + description + ")";
            mappings.put(key, value);
            log.info("IGD: AddPortMapping " + key + " -> " + value);
        }

        @UpnpAction
        public void deletePortMapping(@UpnpInputArgument(name = "NewRemoteHost", stateVariable = "RemoteHost") String remoteHost,
                                      @UpnpInputArgument(name = "NewExternalPort", stateVariable = "ExternalPort") UnsignedIntegerTwoBytes externalPort,
                                      @UpnpInputArgument(name = "NewProtocol", stateVariable = "PortMappingProtocol") String protocol) throws ActionException {
            String key = protocol + ":" + externalPort.getValue();
            if (mappings.remove(key) == null) {
                throw new ActionException(714, "NoSuchEntryInArray");
            }
            log.info("IGD: DeletePortMapping " + key);
        }

        // Only NewInternalPort and NewInternalClient come back, while the WANIPConnection action
        // also returns NewEnabled, NewPortMappingDescription and NewLeaseDuration.
        @UpnpAction(out = {
                @UpnpOutputArgument(name = "NewInternalPort", stateVariable = "InternalPort", getterName = "getInternalPortOut"),
                @UpnpOutputArgument(name = "NewInternalClient", stateVariable = "InternalClient", getterName = "getInternalClientOut")})
        public MappingEntry getSpecificPortMappingEntry(@UpnpInputArgument(name = "NewRemoteHost", stateVariable = "RemoteHost") String remoteHost,
                                                        @UpnpInputArgument(name = "NewExternalPort", stateVariable = "ExternalPort") UnsignedIntegerTwoBytes externalPort,
                                                        @UpnpInputArgument(name = "NewProtocol", stateVariable = "PortMappingProtocol") String protocol) throws ActionException {
            String value = mappings.get(protocol + ":" + externalPort.getValue());
            if (value == null) {
                throw new ActionException(714, "NoSuchEntryInArray");
            }
            String client = value.substring(0, value.indexOf(':'));
            int port = Integer.parseInt(value.substring(value.indexOf(':') + 1, value.indexOf(' ')));
            return new MappingEntry(new UnsignedIntegerTwoBytes(port), client);
        }

        @UpnpAction(out = @UpnpOutputArgument(name = "NewExternalIPAddress", stateVariable = "ExternalIPAddress"))
        public String getExternalIPAddress() {
            // A fixed address whatever the network, where a gateway answers with the address it
            // currently holds on its WAN side.
            return "198.51.100.1";
        }
    }

    public static class MappingEntry {
        private final UnsignedIntegerTwoBytes internalPort;
        private final String internalClient;

        MappingEntry(UnsignedIntegerTwoBytes internalPort, String internalClient) {
            this.internalPort = internalPort;
            this.internalClient = internalClient;
        }

        public UnsignedIntegerTwoBytes getInternalPortOut() {
            return internalPort;
        }

        public String getInternalClientOut() {
            return internalClient;
        }
    }

    @SuppressWarnings("unchecked")
    public static LocalDevice createDevice() throws Exception {
        LocalService<WANIPConnectionService> service = new AnnotationLocalServiceBinder().read(WANIPConnectionService.class);
        service.setManager(new DefaultServiceManager<>(service, WANIPConnectionService.class));

        DeviceDetails details = new DeviceDetails("Gateway stand-in", new ManufacturerDetails("stand-in"), new ModelDetails("IGD"));
        LocalDevice connectionDevice = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier("igd-conn")),
                new UDADeviceType("WANConnectionDevice", 1), details, new Icon[0], new LocalService[]{service});
        LocalDevice wanDevice = new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier("igd-wan")),
                new UDADeviceType("WANDevice", 1), details, new Icon[0], new LocalService[0], new LocalDevice[]{connectionDevice});
        return new LocalDevice(new DeviceIdentity(UDN.uniqueSystemIdentifier("igd")),
                new UDADeviceType("InternetGatewayDevice", 1), details, new Icon[0], new LocalService[0], new LocalDevice[]{wanDevice});
    }

    // runs until killed
    public static void main(String[] args) throws Exception {
        org.jupnp.UpnpService upnpService = standin.renderer.AVRendererStandIn.startUpnpService();
        upnpService.getRegistry().addDevice(createDevice());
        log.info("IGD stand-in started");
        Runtime.getRuntime().addShutdownHook(new Thread(upnpService::shutdown));
        Thread.currentThread().join();
    }
}
