package com.evvera.upnp.utils.action;

import java.lang.reflect.Field;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ErrorCode;

/**
 * An action whose output arguments fill a new instance of a result class. The class lists its
 * fields in its public static String[] fieldNames, in the order of the action's output arguments:
 * the n-th output argument goes to the n-th field. Output arguments past the list are ignored and
 * null values leave the field as it is.
 */
public class ResultAction<T> extends BaseAction {

	private final Class<T> resultClass;

	public ResultAction(ControlPoint controlPoint, Service service, String actionName, Class<T> resultClass) {
		super(controlPoint, service, actionName);
		this.resultClass = resultClass;
	}

	public T execute() throws ActionException {
		ActionInvocation invocation = invoke();
		try {
			T result = resultClass.getDeclaredConstructor().newInstance();
			String[] fieldNames = (String[]) resultClass.getField("fieldNames").get(null);
			ActionArgument[] arguments = invocation.getAction().getOutputArguments();
			for (int i = 0; i < arguments.length && i < fieldNames.length; i++) {
				ActionArgumentValue value = invocation.getOutput(arguments[i]);
				if (value == null || value.getValue() == null)
					continue;
				Field field = resultClass.getField(fieldNames[i]);
				field.set(result, convert(toJavaValue(value.getValue()), field.getType()));
			}
			return result;
		} catch (ReflectiveOperationException | RuntimeException ex) {
			throw new ActionException(ErrorCode.ACTION_FAILED,
					String.format("%s: cannot fill %s: %s", actionName, resultClass.getSimpleName(), ex), ex);
		}
	}

	static Object convert(Object value, Class<?> type) {
		if (type == long.class || type == Long.class)
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
		if (type == int.class || type == Integer.class)
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
		if (type == boolean.class || type == Boolean.class)
			return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString());
		if (type == String.class)
			return value.toString();
		return value;
	}
}
