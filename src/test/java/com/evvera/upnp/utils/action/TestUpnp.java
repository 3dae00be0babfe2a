/*
 * Test support that lets the action helpers run against local services as if against a remote
 * device, with no network. ServiceBuilder collects actions declared as "Name:type" strings, gives
 * each argument its own state variable, and build wraps them all in a LocalService.
 * DirectControlPoint hands each ActionCallback to a cached thread pool and returns its Future,
 * keeps the last subscription callback without sending it, and throws
 * UnsupportedOperationException for configuration, protocol factory, registry and search.
 */
package com.evvera.upnp.utils.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.action.ActionExecutor;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.ActionArgument;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableTypeDetails;
import org.jupnp.model.state.StateVariableAccessor;
import org.jupnp.model.types.Datatype;
import org.jupnp.model.types.UDAServiceId;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;

/**
 * Local services whose actions run in-process, and a control point that runs action callbacks on
 * their own threads: the action helpers work on them as on a remote device, without a network.
 */
public class TestUpnp {

	public static class DirectControlPoint implements ControlPoint {
		private final ExecutorService executor = Executors.newCachedThreadPool();

		@Override
		public Future execute(ActionCallback callback) {
			// The callback is linked to this control point before it is submitted, so it has one
			// while it runs; the Future lets the caller wait for the result or cancel.
			callback.setControlPoint(this);
			return executor.submit(callback);
		}

		/**
		 * The last subscription started through this control point; it is not sent anywhere.
		 */
		public SubscriptionCallback subscription;

		@Override
		public void execute(SubscriptionCallback callback) {
			callback.setControlPoint(this);
			// The subscription is only kept here, and a later one replaces it.
			subscription = callback;
		}

		@Override
		public UpnpServiceConfiguration getConfiguration() {
			// The members not needed for in-process actions throw, so any use of them fails
			// loudly.
			throw new UnsupportedOperationException();
		}

		@Override
		public ProtocolFactory getProtocolFactory() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Registry getRegistry() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void search() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void search(org.jupnp.model.message.header.UpnpHeader searchType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void search(int mxSeconds) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void search(org.jupnp.model.message.header.UpnpHeader searchType, int mxSeconds) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Arguments are "Name:type" with a UPnP type name (string, ui4, boolean, bin.base64...).
	 */
	public static class ServiceBuilder {
		private final List<StateVariable> variables = new ArrayList<StateVariable>();
		/**
		 * LinkedHashMap keeps the actions in the order they were declared.
		 */
		private final Map<Action, ActionExecutor> actions = new LinkedHashMap<Action, ActionExecutor>();

		/**
		 * Input arguments come before output arguments in the Action, each group in the order
		 * given.
		 */
		public ServiceBuilder action(String name, String[] in, String[] out, ActionExecutor executor) {
			List<ActionArgument> arguments = new ArrayList<ActionArgument>();
			for (String spec : in)
				arguments.add(argument(name, spec, ActionArgument.Direction.IN));
			for (String spec : out)
				arguments.add(argument(name, spec, ActionArgument.Direction.OUT));
			actions.put(new Action(name, arguments.toArray(new ActionArgument[0])), executor);
			return this;
		}

		private ActionArgument argument(String action, String spec, ActionArgument.Direction direction) {
			// "Count:ui4" splits into "Count" and "ui4", giving variable A_ARG_TYPE_Get_Count for
			// action Get; a spec without a colon throws ArrayIndexOutOfBoundsException at
			// parts[1].
			String[] parts = spec.split(":");
			String variable = "A_ARG_TYPE_" + action + "_" + parts[0];
			variables.add(new StateVariable(variable,
					new StateVariableTypeDetails(Datatype.Builtin.getByDescriptorName(parts[1]).getDatatype())));
			return new ActionArgument(parts[0], variable, direction);
		}

		public LocalService build(String serviceType) throws Exception {
			Map<StateVariable, StateVariableAccessor> accessors = new HashMap<StateVariable, StateVariableAccessor>();
			// Every state variable is given a null accessor; the actions in these tests pass
			// values only through their arguments.
			for (StateVariable variable : variables)
				accessors.put(variable, null);
			// The service type and the service id both come from the one name passed in, such as
			// "Test".
			return new LocalService(new UDAServiceType(serviceType), new UDAServiceId(serviceType), actions,
					accessors, null, false);
		}
	}

	/**
	 * Turns varargs into an array, so args() gives an empty array for actions without arguments.
	 */
	public static String[] args(String... specs) {
		return specs;
	}
}
