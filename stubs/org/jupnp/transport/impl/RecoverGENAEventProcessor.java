/*
 * Stand-in for Cling's org.fourthline.cling.transport.impl.RecoverGENAEventProcessor, which jUPnP 2.7.1 does
 * not have: a GENA event processor that, when an event body does not parse, tries once more with its bare
 * ampersands escaped (a common fault of renderers' LastChange events).
 */
package org.jupnp.transport.impl;

import com.evvera.upnp.utils.RecoveringSOAPActionProcessor;

import java.util.logging.Logger;

import org.jupnp.model.UnsupportedDataException;
import org.jupnp.model.message.gena.IncomingEventRequestMessage;

public class RecoverGENAEventProcessor extends GENAEventProcessorImpl {
    private static final Logger log = Logger.getLogger(RecoverGENAEventProcessor.class.getName());

    @Override
    public void readBody(IncomingEventRequestMessage requestMessage) throws UnsupportedDataException {
        try {
            super.readBody(requestMessage);
        } catch (UnsupportedDataException ex) {
            String body = getMessageBody(requestMessage);
            String fixed = RecoveringSOAPActionProcessor.escapeBareAmpersands(body);
            if (fixed.equals(body)) {
                throw ex;
            }
            log.warning("event body does not parse, retrying with its bare ampersands escaped: " + ex);
            requestMessage.setBody(fixed);
            super.readBody(requestMessage);
        }
    }
}
