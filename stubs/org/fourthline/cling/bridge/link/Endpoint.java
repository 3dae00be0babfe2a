// Stand-in for the UPnP bridge's org.fourthline.cling.bridge.link.Endpoint (the bridge is not served):
// one end of a bridge link, an id and the URL under which its resources are reached.
package org.fourthline.cling.bridge.link;

import java.net.URL;

public class Endpoint {
    protected final String id;
    protected final URL callback;
    protected final String credentials;

    // credentials: null when the link needs none
    public Endpoint(String id, URL callback, String credentials) {
        this.id = id;
        this.callback = callback;
        this.credentials = credentials;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Endpoint(" + id + ", " + callback + ")";
    }
}
