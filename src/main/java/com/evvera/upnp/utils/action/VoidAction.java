package com.evvera.upnp.utils.action;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

/**
 * An action whose output, if any, is not read.
 */
public class VoidAction extends BaseAction {

	public VoidAction(ControlPoint controlPoint, Service service, String actionName) {
		super(controlPoint, service, actionName);
	}

	public void execute() throws ActionException {
		invoke();
	}
}
