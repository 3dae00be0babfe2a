// Stand-in for the UPnP bridge's connection test resource (org.fourthline.cling.bridge.gateway, not served): GET
// <res>/test answers "OK" (a client checks that it reaches the bridge, through the login when remote).
package org.fourthline.cling.bridge.gateway;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/test")
public class ConnectionTestResource {

    @GET
    @Produces("text/plain")
    public String test() {
        return "OK";
    }
}
