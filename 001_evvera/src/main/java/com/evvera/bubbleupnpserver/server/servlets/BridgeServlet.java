package com.evvera.bubbleupnpserver.server.servlets;

public class BridgeServlet extends org.a.c.g.a_2 {

    @Override
    protected org.a.c.e.g e_() {
        org.a.c.e.m p = (org.a.c.e.m) g().d();
        p.b(false);
        p.c(true);
        org.a.c.e.b pm = new org.a.c.e.b();
        pm.b("upnpbridge", BridgeXmlRpc.class);
        return pm;
    }


}
