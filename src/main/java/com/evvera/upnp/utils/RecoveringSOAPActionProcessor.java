package com.evvera.upnp.utils;

import java.util.regex.Pattern;

import org.jupnp.model.UnsupportedDataException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.control.ActionMessage;
import org.jupnp.model.message.control.ActionRequestMessage;
import org.jupnp.model.message.control.ActionResponseMessage;
import org.jupnp.transport.impl.SOAPActionProcessorImpl;

/**
 * A SOAP action processor that, when a body does not parse, reports it to onParseError and tries
 * once more with its bare ampersands escaped (a common fault of devices).
 */
public abstract class RecoveringSOAPActionProcessor extends SOAPActionProcessorImpl {
    private static final Pattern BARE_AMPERSAND = Pattern.compile("&(?![a-zA-Z][a-zA-Z0-9]*;|#[0-9]+;|#x[0-9a-fA-F]+;)");

    @Override
    public void readBody(ActionRequestMessage requestMessage, ActionInvocation actionInvocation) throws UnsupportedDataException {
        try {
            super.readBody(requestMessage, actionInvocation);
        } catch (UnsupportedDataException ex) {
            onParseError(ex);
            if (!fixBody(requestMessage)) {
                throw ex;
            }
            super.readBody(requestMessage, actionInvocation);
        }
    }

    @Override
    public void readBody(ActionResponseMessage responseMessage, ActionInvocation actionInvocation) throws UnsupportedDataException {
        try {
            super.readBody(responseMessage, actionInvocation);
        } catch (UnsupportedDataException ex) {
            onParseError(ex);
            if (!fixBody(responseMessage)) {
                throw ex;
            }
            super.readBody(responseMessage, actionInvocation);
        }
    }

    // false when there is nothing to fix
    private boolean fixBody(ActionMessage message) throws UnsupportedDataException {
        if (!message.isBodyNonEmptyString()) {
            return false;
        }
        String body = getMessageBody(message);
        String fixed = escapeBareAmpersands(body);
        if (fixed.equals(body)) {
            return false;
        }
        message.setBody(fixed);
        return true;
    }

    // XML with its bare ampersands (those that start no entity or character reference) escaped
    public static String escapeBareAmpersands(String xml) {
        return BARE_AMPERSAND.matcher(xml).replaceAll("&amp;");
    }

    protected abstract void onParseError(Exception ex);
}
