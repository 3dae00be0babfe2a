package com.evvera.upnp.utils.action;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.InvalidValueException;
import org.jupnp.model.types.UnsignedVariableInteger;

/**
 * One named action of a service, run synchronously through a control point. The input arguments
 * are kept by name; each attempt builds a fresh invocation from them. A failed attempt is repeated
 * up to the number of retries; with a timeout set, an attempt that has not answered within it
 * fails.
 */
public abstract class BaseAction {
	protected static final Logger log = Logger.getLogger(BaseAction.class.getName());

	protected final ControlPoint controlPoint;
	protected final Service service;
	protected final String actionName;

	private final Map<String, Object> inputs = new LinkedHashMap<String, Object>();
	private final InvocationContext invocationContext = new InvocationContext();
	private int retries = 0;
	private long timeout = 0;

	protected BaseAction(ControlPoint controlPoint, Service service, String actionName) {
		this.controlPoint = controlPoint;
		this.service = service;
		this.actionName = actionName;
	}

	/**
	 * A String value is converted to the argument's UPnP type, e.g. "3" for a ui4.
	 */
	public void setArgument(String name, Object value) {
		inputs.put(name, value);
	}

	public void setInput(String name, Object value) {
		setArgument(name, value);
	}

	/**
	 * Number of attempts after the first one that fails.
	 */
	public void setRetries(int retries) {
		this.retries = retries;
	}

	/**
	 * Milliseconds one attempt may take; 0 waits as long as the stream client does.
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public InvocationContext getInvocationContext() {
		return invocationContext;
	}

	/**
	 * Runs the action and returns the invocation that succeeded, or throws the last attempt's
	 * failure.
	 */
	protected ActionInvocation invoke() throws ActionException {
		Action action = service.getAction(actionName);
		if (action == null)
			throw new ActionException(ErrorCode.INVALID_ACTION, String.format("%s: no action %s", service, actionName));

		ActionException failure = null;
		for (int attempt = 0; attempt <= retries; attempt++) {
			if (failure != null)
				log.warning(String.format("%s: attempt %d of %d failed: %s", actionName, attempt, retries + 1, failure.getMessage()));

			ActionInvocation invocation = new ActionInvocation(action, invocationContext.createClientInfo());
			try {
				for (Map.Entry<String, Object> input : inputs.entrySet())
					invocation.setInput(input.getKey(), input.getValue());
			} catch (InvalidValueException ex) {
				throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, actionName + ": " + ex.getMessage(), ex);
			}
			failure = run(invocation);
			if (failure == null)
				return invocation;
		}
		throw failure;
	}

	private ActionException run(ActionInvocation invocation) {
		final ActionException[] failure = new ActionException[1];
		ActionCallback callback = new ActionCallback(invocation) {
			@Override
			public void success(ActionInvocation invocation) {
			}

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				failure[0] = invocation.getFailure() != null ? invocation.getFailure()
						: new ActionException(ErrorCode.ACTION_FAILED, defaultMsg);
			}
		};

		Future<?> future = controlPoint.execute(callback);
		try {
			if (timeout > 0)
				future.get(timeout, TimeUnit.MILLISECONDS);
			else
				future.get();
		} catch (TimeoutException ex) {
			future.cancel(true);
			return new ActionException(ErrorCode.ACTION_FAILED, String.format("%s: no answer within %d ms", actionName, timeout));
		} catch (InterruptedException ex) {
			future.cancel(true);
			Thread.currentThread().interrupt();
			return new ActionException(ErrorCode.ACTION_FAILED, actionName + ": interrupted", ex);
		} catch (ExecutionException ex) {
			return new ActionException(ErrorCode.ACTION_FAILED, actionName + ": " + ex.getCause(), ex.getCause());
		}
		return failure[0];
	}

	/**
	 * Unsigned UPnP integers become Long; other values are returned as they are.
	 */
	protected static Object toJavaValue(Object value) {
		if (value instanceof UnsignedVariableInteger)
			return ((UnsignedVariableInteger) value).getValue();
		return value;
	}
}
