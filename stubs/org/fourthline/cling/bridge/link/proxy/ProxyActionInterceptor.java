// Stand-in for the UPnP bridge's action interceptor hook (the bridge is not served; jUPnP's Action has
// none): a proxy device that runs an action on its remote device hands the finished invocation to the
// interceptor set for that remote action, which may change its output.
package org.fourthline.cling.bridge.link.proxy;

import org.jupnp.model.action.ActionInvocation;

public interface ProxyActionInterceptor {
    void afterExecute(ActionInvocation<?> invocation);
}
