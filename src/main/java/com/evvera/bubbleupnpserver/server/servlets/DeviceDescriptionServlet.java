/*
 * Answers HTTP requests for the local UPnP devices from jUPnP's registry. service sends GET and
 * HEAD, and every request outside /dev, to doGet, which renders a device description, service
 * description or icon found there. Other /dev requests get their uri rewritten to jUPnP's
 * namespace form and run through a jUPnP servlet stream on the calling thread. Generated
 * descriptions use the one Namespace built in the constructor.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.jupnp.UpnpService;
import org.jupnp.binding.xml.DescriptorBindingException;
import org.jupnp.model.Namespace;
import org.jupnp.model.message.Connection;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.profile.RemoteClientInfo;
import org.jupnp.model.resource.DeviceDescriptorResource;
import org.jupnp.model.resource.IconResource;
import org.jupnp.model.resource.Resource;
import org.jupnp.model.resource.ServiceDescriptorResource;
import org.jupnp.transport.impl.ServletConnection;
import org.jupnp.transport.impl.blocking.BlockingServletUpnpStream;
import org.jupnp.transport.impl.blocking.FauxAsyncContext;

/**
 * The local UPnP devices' descriptions over this HTTP server. In the /dev context, the jUPnP namespace path that the
 * request names (/dev/&lt;udn&gt;/desc, a service's /desc, an icon). Elsewhere (/SuperMediaServer/DeviceDescription.xml)
 * the description of the local media server. Urls in the descriptions are under the web context path. The other
 * requests to /dev (control POST, event SUBSCRIBE/UNSUBSCRIBE) go to jUPnP's protocols, as on the UPnP port.
 */
public class DeviceDescriptionServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(DeviceDescriptionServlet.class.getName());

    private final Namespace namespace;

    public DeviceDescriptionServlet(String webContextPath) {
        // A root context gives an empty prefix, so paths start with /dev rather than //dev.
        this.namespace = new Namespace("/".equals(webContextPath) ? "" : webContextPath);
    }

    @Override
    protected void service(final HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String method = request.getMethod();
        // HttpServlet.service routes HEAD through doGet without a body, so both methods end in
        // doGet.
        if (!request.getContextPath().endsWith("/dev") || "GET".equals(method) || "HEAD".equals(method)) {
            super.service(request, response);
            return;
        }
        // the namespace path, as for GET
        HttpServletRequest upnpRequest = new HttpServletRequestWrapper(request) {
            @Override
            public String getRequestURI() {
                // jUPnP resolves the uri against its own /dev paths, so the web context path is
                // dropped and only the path after the servlet's /dev context remains.
                return "/dev" + (request.getPathInfo() == null ? "" : request.getPathInfo());
            }
        };
        // The faux async context lets the blocking stream run on this thread, and the stream's run
        // writes the protocol's answer to the response.
        new BlockingServletUpnpStream(Main.getInstance().getUpnpService().getProtocolFactory(), new FauxAsyncContext(upnpRequest, response)) {
            @Override
            protected Connection createConnection() {
                return new ServletConnection(getRequest());
            }

            // as on the UPnP port, the protocol is told once the response is out (a new subscription's first event)
            @Override
            protected void writeResponseMessage(StreamResponseMessage responseMessage) throws IOException {
                super.writeResponseMessage(responseMessage);
                // Flushing commits the answer to the client before responseSent runs.
                getResponse().flushBuffer();
                responseSent(responseMessage);
            }
        }.run();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UpnpService upnpService = Main.getInstance().getUpnpService();
        String context = request.getContextPath();
        try {
            if (context.endsWith("/dev")) {
                // A path that URI.create rejects throws IllegalArgumentException, which ends as
                // 500 below.
                Resource resource = upnpService.getRegistry().getResource(URI.create("/dev" + (request.getPathInfo() == null ? "" : request.getPathInfo())));
                if (resource instanceof DeviceDescriptorResource) {
                    LocalDevice device = ((DeviceDescriptorResource) resource).getModel();
                    send(response, "text/xml;charset=utf-8", upnpService.getConfiguration().getDeviceDescriptorBinderUDA10().generate(device, new RemoteClientInfo(), namespace).getBytes("UTF-8"));
                    return;
                }
                if (resource instanceof ServiceDescriptorResource) {
                    send(response, "text/xml;charset=utf-8", upnpService.getConfiguration().getServiceDescriptorBinderUDA10().generate(((ServiceDescriptorResource) resource).getModel()).getBytes("UTF-8"));
                    return;
                }
                if (resource instanceof IconResource) {
                    Icon icon = ((IconResource) resource).getModel();
                    // An icon is sent as its stored bytes with its own mime type.
                    send(response, icon.getMimeType().toString(), icon.getData());
                    return;
                }
            } else {
                // Outside /dev, the first local device of type MediaServer is described; with none
                // registered the request falls through to 404.
                for (LocalDevice device : upnpService.getRegistry().getLocalDevices()) {
                    if ("MediaServer".equals(device.getType().getType())) {
                        send(response, "text/xml;charset=utf-8", upnpService.getConfiguration().getDeviceDescriptorBinderUDA10().generate(device, new RemoteClientInfo(), namespace).getBytes("UTF-8"));
                        return;
                    }
                }
            }
        } catch (DescriptorBindingException | IllegalArgumentException e) {
            log.warning("cannot describe " + request.getRequestURI() + ": " + e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
            return;
        }

        // Also reached for a /dev path whose resource is missing or of another kind.
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "no device description for " + request.getRequestURI());
    }

    private static void send(HttpServletResponse response, String contentType, byte[] body) throws IOException {
        response.setContentType(contentType);
        // The length is the byte count of the encoded body, so multi-byte UTF-8 characters are
        // counted correctly.
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }
}
