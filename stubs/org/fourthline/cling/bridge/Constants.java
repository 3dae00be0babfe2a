// Stand-in for the UPnP bridge's constants (org.fourthline.cling.bridge, not served): the servlet context attributes
// under which the program hands its bridge and its options to the bridge's resources.
package org.fourthline.cling.bridge;

public class Constants {
    // the BridgeUpnpService
    public static final String ATTR_UPNP_SERVICE = "org.fourthline.cling.bridge.UPNP_SERVICE";
    // the program's options
    public static final String ATTR_CONFIGURATION = "org.fourthline.cling.bridge.CONFIGURATION";
}
