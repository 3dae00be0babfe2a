package com.evvera.upnp.utils.action;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Service;

/**
 * An action that answers one value, e.g. a ui4 read as Long.
 */
public class ValueAction<T> extends SingleResultAction<T> {

	public ValueAction(ControlPoint controlPoint, Service service, String actionName) {
		super(controlPoint, service, actionName);
	}
}
