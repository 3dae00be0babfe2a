package com.evvera.upnp.utils;

import org.jupnp.binding.xml.DescriptorBindingException;
import org.jupnp.binding.xml.RecoveringUDA10DeviceDescriptorBinderImpl;

/**
 * jUPnP's recovering device descriptor binder, which reports a descriptor that it could not fix to
 * onParseError (with the descriptor's text) before giving up on it.
 */
public abstract class RecoveringDeviceDescriptorBinder extends RecoveringUDA10DeviceDescriptorBinderImpl {

    @Override
    protected void handleInvalidDescriptor(String xml, DescriptorBindingException exception) throws DescriptorBindingException {
        onParseError(exception, xml);
        super.handleInvalidDescriptor(xml, exception);
    }

    protected abstract void onParseError(Exception ex, String data);
}
