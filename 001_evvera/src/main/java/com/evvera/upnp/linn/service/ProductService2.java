package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.EventCallback;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.utils.action.ValueAction;

import java.util.Map;

import org.fourthline.cling.a.d;
import org.fourthline.cling.b.a.c;
import org.fourthline.cling.b.c.i;
import org.fourthline.cling.b.d.o;
import org.fourthline.cling.b.h.ah;

public abstract class ProductService2 extends SubscriptionService {

	public ProductService2(org.fourthline.cling.a.b controlPoint, o service, LinnReceiver receiver) {
		super(controlPoint, service, receiver);
	}

	public abstract void setSourceIndex(long index) throws c;

	/**
	 * Must be set before start(), because both the callback constructor and each source change
	 * index into it.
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

	/**
	 * Uses the index the source got from its position in the SourceList.
	 */
	public void selectSource(Source source) throws c {
		setSourceIndex(source.getIndex());
	}

	/**
	 * Gets the source index
	 * 
	 * @return the sourceIndex
	 */
	public long getSourceIndex() throws c {
		// Always runs the "SourceIndex" action, whatever sourceIndexName() returns.
		ValueAction<Long> action = new ValueAction<Long>(controlPoint,
				service, "SourceIndex");
		return action.execute();
	}

	public SourceList getSourceList() {
		return sourceList;
	}

	/**
	 * Names of the evented variables the callback reads. Subclasses override them.
	 */
	protected String sourceIndexName() {
		return "ProductSourceIndex";
	}

	protected String standbyName() {
		return "ProductStandby";
	}

	public abstract void setStandby(boolean status) throws c;

	class ProductCallback extends EventCallback {

		private long lastSourceIndex = -1;
		private Boolean lastStandby = null;

		public ProductCallback(o service, org.fourthline.cling.a.b controlPoint) {
			super(service, controlPoint);

			// A blocking action call, made while the callback is being created and before it is
			// registered. On failure lastSourceIndex stays -1, so the first event reports the
			// source.
			try {
				lastSourceIndex = getSourceIndex();
				selectedSource = sourceList.getByIndex(lastSourceIndex);
				((LinnDS) receiver).onSourceChanged(selectedSource);
			} catch (c ex) {
				logger.warning("could not get initial source: " + ex);
			}
		}

		@Override
		protected void a(org.fourthline.cling.b.b.b invocation,
				i operation, Exception ex, String defaultMsg) {
			logger.warning(defaultMsg);
		}

		@Override
		public void onEventReceived(Map<String, org.fourthline.cling.b.g.d> variableMap) {
			if (!hasVariables(variableMap, sourceIndexName(), standbyName())) {
				return;
			}

			long index = ((ah) variableMap.get(sourceIndexName())
					.b()).b();
			// Only a changed index selects and reports a new source.
			if (index != lastSourceIndex) {
				selectedSource = sourceList.getByIndex(index);
				((LinnDS) receiver).onSourceChanged(selectedSource);
			}

			lastSourceIndex = index;

			boolean standby = (Boolean) variableMap.get(standbyName())
					.b();
			// A null lastStandby makes the first standby value always reported.
			if (lastStandby == null || standby != lastStandby) {
				receiver.onStandbyChanged(standby);
			}
			lastStandby = standby;

		}
	}

	@Override
	protected d createSubscription() {
		return new ProductCallback(service, controlPoint);
	}

}
