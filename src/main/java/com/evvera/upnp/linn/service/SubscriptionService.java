/*
 * Base for services that follow a device service through an event subscription: start() asks the
 * subclass for a callback and hands it to the control point, stop() ends it, and both do nothing
 * while the service is disabled.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.linn.LinnReceiver;

import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.meta.Service;

public abstract class SubscriptionService
{
	protected final static Logger logger = java.util.logging.Logger.getLogger(SubscriptionService.class
			.getName());

	protected ControlPoint controlPoint;
	protected Service service;
	protected LinnReceiver receiver;

	/**
	 * Non-null only between a start() that created a callback and the next stop().
	 */
	protected SubscriptionCallback subscription = null;
	protected boolean enabled = true;

	protected abstract SubscriptionCallback createSubscription();

	public SubscriptionService(ControlPoint controlPoint,
			Service service, LinnReceiver receiver) {
		this.controlPoint = controlPoint;
		this.service = service;
		this.receiver = receiver;
	}

	public void start() {
		if (!enabled)
			return;

		if (subscription == null) {
			subscription = createSubscription();
			// A null callback means nothing runs, and a later start() asks for one again.
			if (subscription != null) {
				controlPoint.execute(subscription);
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
			subscription.end();
			// Cleared so a later start() builds a fresh callback.
			subscription = null;
			logger.info(String.format(
					"stopped subscription callback for service %s", service));
		} else {
			logger.warning(String
					.format("subscription callback for service %s already stopped or not subscribed to service", service));
		}
	}

	/**
	 * Disabling while started leaves the subscription running, since stop() then returns early.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
