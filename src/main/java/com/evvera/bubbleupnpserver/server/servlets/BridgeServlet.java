/*
 * Sets up the XML-RPC servlet to expose BridgeXmlRpc's public methods under the handler name
 * "upnpbridge". Apache XML-RPC vendor extensions are turned off, and requests are accepted without
 * a Content-Length header.
 */
package com.evvera.bubbleupnpserver.server.servlets;

public class BridgeServlet extends org.apache.xmlrpc.webserver.XmlRpcServlet {

    @Override
    protected org.apache.xmlrpc.server.XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws org.apache.xmlrpc.XmlRpcException {
        org.apache.xmlrpc.server.XmlRpcServerConfigImpl config = (org.apache.xmlrpc.server.XmlRpcServerConfigImpl) getXmlRpcServletServer().getConfig();
        config.setEnabledForExtensions(false);
        config.setContentLengthOptional(true);
        org.apache.xmlrpc.server.PropertyHandlerMapping handlerMapping = new org.apache.xmlrpc.server.PropertyHandlerMapping();
        // Clients call methods as "upnpbridge.methodName".
        handlerMapping.addHandler("upnpbridge", BridgeXmlRpc.class);
        return handlerMapping;
    }


}
