package com.evvera.upnp.common;

import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;

/**
 * A GENA subscription to one service that hands each event's variables, by name, to
 * onEventReceived. Subscription failures, ends and missed events are logged.
 */
public abstract class EventCallback extends SubscriptionCallback {
	private static final Logger log = Logger.getLogger(EventCallback.class.getName());

	public EventCallback(Service service, ControlPoint controlPoint) {
		super(service);
		setControlPoint(controlPoint);
	}

	protected abstract void onEventReceived(Map<String, StateVariableValue> variableMap);

	/**
	 * True when the event carries every one of the names. Events that lack one are to be skipped.
	 */
	public static boolean hasVariables(Map<String, StateVariableValue> variableMap, String... names) {
		for (String name : names) {
			if (!variableMap.containsKey(name))
				return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void eventReceived(GENASubscription subscription) {
		onEventReceived(subscription.getCurrentValues());
	}

	@Override
	protected void established(GENASubscription subscription) {
		log.info(String.format("subscription established: %s (%s)", service, subscription.getSubscriptionId()));
	}

	@Override
	protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus) {
		log.info(String.format("subscription ended: %s, reason: %s", service, reason));
	}

	@Override
	protected void eventsMissed(GENASubscription subscription, int numberOfMissedEvents) {
		log.warning(String.format("%s: missed %d events", service, numberOfMissedEvents));
	}

	@Override
	protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception,
			String defaultMsg) {
		log.warning(String.format("subscription to %s failed: %s", service, defaultMsg));
	}
}
