// Stand-in for the UPnP bridge's proxy resource (org.fourthline.cling.bridge.link.proxy, not served): GET
// <res>/proxy lists the proxy devices that the bridge publishes, one "udn<TAB>friendly name" a line.
package org.fourthline.cling.bridge.link.proxy;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.Constants;
import org.jupnp.model.meta.LocalDevice;

@Path("/proxy")
public class ProxyResource {

    @Context
    ServletContext servletContext;

    @GET
    @Produces("text/plain")
    public String list() {
        BridgeUpnpService bridge = (BridgeUpnpService) servletContext.getAttribute(Constants.ATTR_UPNP_SERVICE);
        StringBuilder sb = new StringBuilder();
        for (LocalDevice device : bridge.getRegistry().getLocalDevices()) {
            if (device instanceof ProxyLocalDevice)
                sb.append(device.getIdentity().getUdn().getIdentifierString()).append('\t').append(device.getDetails().getFriendlyName()).append('\n');
        }
        return sb.toString();
    }
}
