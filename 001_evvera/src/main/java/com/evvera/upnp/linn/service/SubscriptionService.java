package com.evvera.upnp.linn.service;

import com.evvera.upnp.linn.LinnReceiver;

import java.util.logging.Logger;

import org.fourthline.cling.a.b;
import org.fourthline.cling.a.d;
import org.fourthline.cling.b.d.o;

public abstract class SubscriptionService
{
	protected final static Logger logger = java.util.logging.Logger.getLogger(SubscriptionService.class
			.getName());

	protected b controlPoint;
	protected o service;
	protected LinnReceiver receiver;

	protected d subscription = null;
	/**
	 * While disabled, start() and stop() do nothing and leave any current subscription as it is.
	 */
	protected boolean enabled = true;

	protected abstract d createSubscription();

	public SubscriptionService(b controlPoint,
			o service, LinnReceiver receiver) {
		this.controlPoint = controlPoint;
		this.service = service;
		this.receiver = receiver;
	}

	public void start() {
		if (!enabled)
			return;

		// A second start() is only logged. When createSubscription() returns null, nothing is
		// registered and subscription stays null.
		if (subscription == null) {
			subscription = createSubscription();
			if (subscription != null) {
				controlPoint.a(subscription);
				logger.info(String.format(
						"started subscription callback for service %s", service));
			}
		} else {
			logger.warning(String.format(
					"subscription callback for service %s already started",
					service));
		}
	}

	public void stop() {
		if (!enabled)
			return;

		if (subscription != null) {
			// Cleared after ending, so a later start() creates a fresh callback.
			subscription.c();
			subscription = null;
			logger.info(String.format(
					"stopped subscription callback for service %s", service));
		} else {
			logger.warning(String
					.format("subscription callback for service %s already stopped or not subscribed to service", service));
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
