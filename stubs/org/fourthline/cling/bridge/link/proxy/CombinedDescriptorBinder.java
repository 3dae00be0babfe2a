// Stand-in for the UPnP bridge's combined descriptor binder (the bridge is not served): reads a proxy
// device's descriptor (made by ProxyDiscovery.getProxyDeviceDescriptor) into a ProxyLocalDevice with the
// remote device's types, details and services, under a UDN of its own; each action of the proxy runs
// the same action on the remote device, then the interceptor set for that remote action.
package org.fourthline.cling.bridge.link.proxy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.binding.xml.DescriptorBindingException;
import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.link.Endpoint;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.state.StateVariableAccessor;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDN;

public class CombinedDescriptorBinder {
    private static final Logger log = Logger.getLogger(CombinedDescriptorBinder.class.getName());
    private static final Pattern UDN_ELEMENT = Pattern.compile("<UDN>\\s*uuid:([^<\\s]+)\\s*</UDN>");

    protected final BridgeUpnpService bridge;

    public CombinedDescriptorBinder(BridgeUpnpService bridge) {
        this.bridge = bridge;
    }

    public ProxyLocalDevice read(String descriptor, Endpoint endpoint) throws DescriptorBindingException, ValidationException {
        if (descriptor == null || descriptor.length() == 0) {
            throw new DescriptorBindingException("empty proxy device descriptor");
        }
        Matcher matcher = UDN_ELEMENT.matcher(descriptor);
        if (!matcher.find()) {
            throw new DescriptorBindingException("no UDN in proxy device descriptor");
        }
        String udn = matcher.group(1);
        RemoteDevice remoteDevice = bridge.getRegistry().getRemoteDevice(new UDN(udn), true);
        if (remoteDevice == null) {
            throw new DescriptorBindingException("remote device of proxy is gone: " + udn);
        }
        return createProxy(remoteDevice, endpoint);
    }

    // the proxy's UDN is made from the remote one, so that it stays the same from run to run
    public static UDN proxyUdn(RemoteDevice remoteDevice) {
        String remoteUdn = remoteDevice.getIdentity().getUdn().getIdentifierString();
        return new UDN(UUID.nameUUIDFromBytes(("proxy:" + remoteUdn).getBytes(StandardCharsets.UTF_8)));
    }

    protected ProxyLocalDevice createProxy(RemoteDevice remoteDevice, Endpoint endpoint) throws ValidationException {
        List<LocalService> services = new ArrayList<>();
        for (RemoteService remoteService : remoteDevice.getServices()) {
            services.add(createProxyService(remoteService));
        }
        List<ProxyLocalDevice> embedded = new ArrayList<>();
        for (RemoteDevice child : remoteDevice.getEmbeddedDevices()) {
            embedded.add(createProxy(child, endpoint));
        }
        DeviceDetails remoteDetails = remoteDevice.getDetails();
        DeviceDetails details = new DeviceDetails(remoteDetails.getFriendlyName() + " (proxy)",
                remoteDetails.getManufacturerDetails(), remoteDetails.getModelDetails(), remoteDetails.getSerialNumber(),
                remoteDetails.getUpc(), (java.net.URI) null, remoteDetails.getDlnaDocs(), remoteDetails.getDlnaCaps());
        return new ProxyLocalDevice(endpoint, remoteDevice, new DeviceIdentity(proxyUdn(remoteDevice)), remoteDevice.getType(),
                details, services.toArray(new LocalService[0]), embedded.toArray(new ProxyLocalDevice[0]));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected LocalService createProxyService(RemoteService remoteService) throws ValidationException {
        Map<Action, ActionExecutor> executors = new HashMap<>();
        for (final Action<RemoteService> remoteAction : remoteService.getActions()) {
            List<ActionArgument> arguments = new ArrayList<>();
            for (ActionArgument<RemoteService> argument : remoteAction.getArguments()) {
                arguments.add(new ActionArgument(argument.getName(), argument.getAliases(), argument.getRelatedStateVariableName(),
                        argument.getDirection(), argument.isReturnValue()));
            }
            Action action = new Action(remoteAction.getName(), arguments.toArray(new ActionArgument[0]));
            executors.put(action, new ActionExecutor() {
                @Override
                public void execute(ActionInvocation<LocalService> invocation) {
                    runOnRemote(remoteAction, invocation);
                }
            });
        }
        Map<StateVariable, StateVariableAccessor> accessors = new HashMap<>();
        for (StateVariable<RemoteService> remoteVariable : remoteService.getStateVariables()) {
            StateVariable variable = new StateVariable(remoteVariable.getName(), remoteVariable.getTypeDetails(), remoteVariable.getEventDetails());
            accessors.put(variable, new StateVariableAccessor() {
                @Override
                public Class<?> getReturnType() {
                    return String.class;
                }

                @Override
                public Object read(Object serviceImpl) {
                    return null;
                }
            });
        }
        return new LocalService(remoteService.getServiceType(), remoteService.getServiceId(), executors, accessors,
                new HashSet<Class>(), false);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void runOnRemote(Action<RemoteService> remoteAction, ActionInvocation<LocalService> invocation) {
        ActionInvocation<RemoteService> remoteInvocation = new ActionInvocation<>(remoteAction);
        try {
            for (ActionArgumentValue<LocalService> value : invocation.getInput()) {
                remoteInvocation.setInput(value.getArgument().getName(), value.getValue());
            }
        } catch (RuntimeException e) {
            invocation.setFailure(new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, e.toString()));
            return;
        }

        new ActionCallback.Default(remoteInvocation, bridge.getControlPoint()).run();

        if (remoteInvocation.getFailure() != null) {
            invocation.setFailure(remoteInvocation.getFailure());
            return;
        }
        ProxyActionInterceptor interceptor = bridge.getActionInterceptor(remoteAction);
        if (interceptor != null) {
            try {
                interceptor.afterExecute(remoteInvocation);
            } catch (RuntimeException e) {
                log.warning(String.format("%s: interceptor failed: %s", remoteAction.getName(), e));
            }
        }
        for (ActionArgumentValue<RemoteService> value : remoteInvocation.getOutput()) {
            invocation.setOutput(value.getArgument().getName(), value.getValue());
        }
    }
}
