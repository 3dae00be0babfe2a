// Stand-in for the UPnP bridge's action gateway (org.fourthline.cling.bridge.gateway, not served): POST
// <res>/action/<udn>/<service id>/<action> with the input arguments as form fields invokes the action on that device
// (local or remote, through jUPnP's control point) and answers the output arguments, one "name=value" a line.
package org.fourthline.cling.bridge.gateway;

import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.Constants;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.UDN;

/**
 * Resolves the device, service and action from the path (404 if any is missing), sets each input
 * from its same-named form field, and runs the invocation synchronously on the request thread
 * through ActionCallback.Default; a rejected input gives 400, a failed invocation 500 with its
 * message, and success the outputs as name=value lines.
 */
@Path("/action")
public class ActionResource {
    private static final Logger log = Logger.getLogger(ActionResource.class.getName());

    @Context
    ServletContext servletContext;

    @POST
    @Path("/{udn}/{serviceId}/{action}")
    @Produces("text/plain")
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Response invoke(@PathParam("udn") String udn, @PathParam("serviceId") String serviceId,
                           @PathParam("action") String actionName, MultivaluedMap<String, String> form) {
        BridgeUpnpService bridge = (BridgeUpnpService) servletContext.getAttribute(Constants.ATTR_UPNP_SERVICE);

        Device device = bridge.getRegistry().getDevice(UDN.valueOf(udn), false);
        Service service = device == null ? null : device.findService(ServiceId.valueOf(serviceId));
        Action action = service == null ? null : service.getAction(actionName);
        if (action == null)
            return Response.status(Response.Status.NOT_FOUND).entity("no such action: " + udn + "/" + serviceId + "/" + actionName + "\n").build();

        ActionInvocation invocation = new ActionInvocation(action);
        try {
            for (ActionArgument argument : action.getInputArguments())
                invocation.setInput(argument.getName(), form == null ? null : form.getFirst(argument.getName()));
        } catch (RuntimeException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage() + "\n").build();
        }

        new ActionCallback.Default(invocation, bridge.getControlPoint()).run();
        if (invocation.getFailure() != null) {
            log.warning("action " + actionName + " failed: " + invocation.getFailure());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(invocation.getFailure().getMessage() + "\n").build();
        }

        StringBuilder sb = new StringBuilder();
        for (ActionArgumentValue value : invocation.getOutput())
            sb.append(value.getArgument().getName()).append('=').append(value.toString()).append('\n');
        return Response.ok(sb.toString()).build();
    }
}
