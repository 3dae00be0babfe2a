// Stand-in for the UPnP bridge's link resource (org.fourthline.cling.bridge.link, not served): GET <res>/link lists
// the devices that the bridge knows (local and remote), one "udn<TAB>device type<TAB>friendly name" a line.
package org.fourthline.cling.bridge.link;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.Constants;
import org.jupnp.model.meta.Device;

@Path("/link")
public class LinkResource {

    @Context
    ServletContext servletContext;

    @GET
    @Produces("text/plain")
    public String list() {
        BridgeUpnpService bridge = (BridgeUpnpService) servletContext.getAttribute(Constants.ATTR_UPNP_SERVICE);
        StringBuilder sb = new StringBuilder();
        for (Device<?, ?, ?> device : bridge.getRegistry().getDevices())
            sb.append(device.getIdentity().getUdn().getIdentifierString()).append('\t').append(device.getType()).append('\t').append(device.getDetails().getFriendlyName()).append('\n');
        return sb.toString();
    }
}
