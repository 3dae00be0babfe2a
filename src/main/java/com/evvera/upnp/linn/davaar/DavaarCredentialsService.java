/*
 * Watches a credentials service and reports per-id status changes to the receiver. The first event
 * carrying Ids fixes the list of ids; after that, every event that carries a SequenceNumber
 * triggers a Get action for each id, and a status is passed to onCredentialsChanged only when it
 * differs from the last one stored for that id.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.common.EventCallback;
import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.linn.service.SubscriptionService;
import com.evvera.upnp.utils.action.ResultAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class DavaarCredentialsService extends SubscriptionService
{

	public DavaarCredentialsService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnReceiver receiver) {
		super(controlPoint, service, receiver);
	}

	public static class Status
	{
        /**
         * Names of the public fields below, in declaration order.
         */
        public static final String fieldNames[] = {"username", "password", "enabled", "status", "data"};

		public String username;
		public byte password[];
		public boolean enabled;
		public String status;
		public String data;
		
		@Override
		public String toString()
		{
			// The password is left out of the text.
			return String.format("username: %s, enabled: %s, status: %s, data: %s", username, enabled, status, data);
		}
		
	     @Override
	     public int hashCode() {
	         // Combines the same five fields that equals compares, so equal statuses hash alike;
	         // HashCodeBuilder hashes the byte array by content.
	         return new org.apache.commons.lang3.builder.HashCodeBuilder(17, 31)
	                 .append(username)
	                 .append(password)
	                 .append(enabled)
	                 .append(status)
	                 .append(data)
	                 .toHashCode();
	     }

	     @Override
	     public boolean equals(Object obj) {
	         // The instanceof test also makes a null argument unequal, so a status compared with a
	         // missing stored entry always counts as changed.
	         if (!(obj instanceof Status))
	             return false;
	         if (obj == this)
	             return true;
	         
	         Status rhs = (Status) obj;
	         // EqualsBuilder compares the password arrays element by element, so two fetches with
	         // the same bytes are equal.
	         return new org.apache.commons.lang3.builder.EqualsBuilder()
	                 .append(username, rhs.username)
	                 .append(password, rhs.password)
	                 .append(enabled, rhs.enabled)
	                 .append(status, rhs.status)
	                 .append(data, rhs.data)
	                 .isEquals();         
	     }
	     
	};
	
	class CredentialsCallback extends EventCallback
	{
		/**
		 * While empty, events are ignored; splitting on single spaces turns "a b" into [a, b].
		 */
		List<String> supportedIds = new ArrayList<String>();
		/**
		 * Last status reported per id; an entry is written only after a successful Get whose
		 * result differed.
		 */
		Map<String, Status> lastStatuses = new HashMap<String, Status>();

		public CredentialsCallback(Service service, org.jupnp.controlpoint.ControlPoint controlPoint) {
			super(service, controlPoint);
		}

		@Override
		public void onEventReceived(Map<String, org.jupnp.model.state.StateVariableValue> variableMap) {
			
			logger.info("Credentials::eventReceived = " + variableMap);
			
			// the supported ids are read once, from the first event that carries them
			org.jupnp.model.state.StateVariableValue idsValue = variableMap.get("Ids");

            if (supportedIds.isEmpty() && idsValue != null && idsValue.getValue() != null) {
            	supportedIds = Arrays.asList(((String) idsValue.getValue()).split(" "));
            	logger.info("Credentials: supported ids: " + supportedIds);
            }

            if (supportedIds.isEmpty())
            	return;
            
            org.jupnp.model.state.StateVariableValue sequenceNumberValue = variableMap.get("SequenceNumber");

            // The sequence number's value is not compared; any event carrying it re-fetches every
            // id.
            if (sequenceNumberValue == null || sequenceNumberValue.getValue() == null) {
            	return;
            }
      
            for (String id: supportedIds) {
                try {
                    Status status = fetchStatus(id);
                    if (!status.equals(lastStatuses.get(id))) {
                    	logger.info(String.format("CredentialsSubscriptionCallback.getAction(%s): %s", id, status));
                        receiver.onCredentialsChanged(id, status);
                        lastStatuses.put(id, status);
                    }
                } catch (ActionException ex) {
                	// A failed id keeps its stored status, so the next event tries it again while
                	// the other ids still proceed.
                	logger.warning("CredentialsService::Get action failed: " + ex);
                }
            }
		}

	};

    /**
     * Runs a "Get" action for one id on every call and throws ActionException on failure.
     */
    public Status fetchStatus(String id) throws ActionException
    {
        ResultAction<Status> action = new ResultAction<Status>(controlPoint, service, "Get",
        		Status.class);
        action.setArgument("Id", id);
        return action.execute();
	}
	
	@Override
	protected SubscriptionCallback createSubscription() {
		return new CredentialsCallback(service, controlPoint);
	}
}
