/*
 * Runs the action through invoke and reads only its first output argument. Unsigned UPnP integers
 * become Long before the unchecked cast to T.
 */
package com.evvera.upnp.utils.action;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.Service;

/**
 * An action read for the value of its first output argument (null when it has none).
 */
public class SingleResultAction<T> extends BaseAction {

	public SingleResultAction(ControlPoint controlPoint, Service service, String actionName) {
		super(controlPoint, service, actionName);
	}

	@SuppressWarnings("unchecked")
	public T execute() throws ActionException {
		ActionInvocation invocation = invoke();
		ActionArgument argument = invocation.getAction().getFirstOutputArgument();
		if (argument == null)
			return null;
		ActionArgumentValue value = invocation.getOutput(argument);
		// Because of erasure the cast checks nothing here, so a value whose class is not T fails
		// only where the caller uses it. A null output value also gives null.
		return value == null ? null : (T) toJavaValue(value.getValue());
	}
}
