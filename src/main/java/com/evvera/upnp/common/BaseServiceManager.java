package com.evvera.upnp.common;

import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.LocalService;

/**
 * Service manager of an annotated local service whose instance a subclass makes itself
 * (createServiceInstance), e.g. to hand it its manager and backend. Actions and state reads lock
 * the instance for at most getLockTimeoutMillis.
 */
public abstract class BaseServiceManager<T> extends DefaultServiceManager<T> {

	public BaseServiceManager(LocalService<T> service) {
		super(service, null);
	}

	@Override
	protected abstract T createServiceInstance() throws Exception;

	@Override
	protected int getLockTimeoutMillis() {
		return 500;
	}
}
