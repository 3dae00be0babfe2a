package com.evvera.upnp.utils.action;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Service;

/**
 * A result action whose inputs are set with setInput, e.g. Browse into a BrowseResult.
 */
public class StructResultAction<T> extends ResultAction<T> {

	public StructResultAction(ControlPoint controlPoint, Service service, String actionName, Class<T> resultClass) {
		super(controlPoint, service, actionName, resultClass);
	}
}
