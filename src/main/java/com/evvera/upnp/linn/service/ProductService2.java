/*
 * Tracks a product service's selected source and standby flag. The callback fetches the current
 * source index when it is built, then on each event reports a changed source to the receiver as a
 * LinnDS and a changed standby flag through onStandbyChanged. Subclasses supply the write actions
 * and may override the event variable names.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.EventCallback;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.utils.action.ValueAction;

import java.util.Map;

import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public abstract class ProductService2 extends SubscriptionService {

	public ProductService2(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnReceiver receiver) {
		super(controlPoint, service, receiver);
	}

	public abstract void setSourceIndex(long index) throws ActionException;

	/**
	 * Must be set before start(), because building the callback looks up the initial source in it.
	 */
	protected SourceList sourceList;
	protected String sourceType;
	protected String sourceName;

	protected Source selectedSource;

	public String getSourceType() {
		return sourceType;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void selectSource(Source source) throws ActionException {
		// Uses the index stored on the source, its position in the source list.
		setSourceIndex(source.getIndex());
	}

	/**
	 * Gets the source index
	 * 
	 * @return the sourceIndex
	 */
	public long getSourceIndex() throws ActionException {
		// Sends a new action on each call; the value is not cached.
		ValueAction<Long> action = new ValueAction<Long>(controlPoint,
				service, "SourceIndex");
		return action.execute();
	}

	public SourceList getSourceList() {
		return sourceList;
	}

	/**
	 * Name of the event variable holding the source index; a subclass can return another name.
	 */
	protected String sourceIndexName() {
		return "ProductSourceIndex";
	}

	protected String standbyName() {
		return "ProductStandby";
	}

	public abstract void setStandby(boolean status) throws ActionException;

	class ProductCallback extends EventCallback {

		private long lastSourceIndex = -1;
		private Boolean lastStandby = null;

		public ProductCallback(Service service, org.jupnp.controlpoint.ControlPoint controlPoint) {
			super(service, controlPoint);

			// Runs a synchronous action while the callback is being built; on failure the index
			// stays -1, so the first event reports its source.
			try {
				lastSourceIndex = getSourceIndex();
				selectedSource = sourceList.getByIndex(lastSourceIndex);
				((LinnDS) receiver).onSourceChanged(selectedSource);
			} catch (ActionException ex) {
				logger.warning("could not get initial source: " + ex);
			}
		}

		@Override
		protected void failed(org.jupnp.model.gena.GENASubscription subscription,
				UpnpResponse responseStatus, Exception exception, String defaultMsg) {
			logger.warning(defaultMsg);
		}

		@Override
		public void onEventReceived(Map<String, org.jupnp.model.state.StateVariableValue> variableMap) {
			if (!hasVariables(variableMap, sourceIndexName(), standbyName())) {
				return;
			}

			long index = ((UnsignedIntegerFourBytes) variableMap.get(sourceIndexName())
					.getValue()).getValue();
			if (index != lastSourceIndex) {
				selectedSource = sourceList.getByIndex(index);
				((LinnDS) receiver).onSourceChanged(selectedSource);
			}

			lastSourceIndex = index;

			boolean standby = (Boolean) variableMap.get(standbyName())
					.getValue();
			// lastStandby is null until the first event, so the first standby value is always
			// reported.
			if (lastStandby == null || standby != lastStandby) {
				receiver.onStandbyChanged(standby);
			}
			lastStandby = standby;

		}
	}

	@Override
	protected SubscriptionCallback createSubscription() {
		return new ProductCallback(service, controlPoint);
	}

}
