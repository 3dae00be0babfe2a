package com.evvera.bubbleupnpserver.server.servlets;

public class BridgeServlet extends org.apache.xmlrpc.webserver.XmlRpcServlet {

    @Override
    protected org.apache.xmlrpc.server.XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws org.apache.xmlrpc.XmlRpcException {
        org.apache.xmlrpc.server.XmlRpcServerConfigImpl p = (org.apache.xmlrpc.server.XmlRpcServerConfigImpl) getXmlRpcServletServer().getConfig();
        p.setEnabledForExtensions(false);
        p.setContentLengthOptional(true);
        org.apache.xmlrpc.server.PropertyHandlerMapping pm = new org.apache.xmlrpc.server.PropertyHandlerMapping();
        pm.addHandler("upnpbridge", BridgeXmlRpc.class);
        return pm;
    }


}
