/*
 * Adapts the product service to a device whose evented variables are "SourceIndex" and "Standby"
 * and whose set actions take a single "Value" argument. Source and standby events are handled by
 * the base ProductCallback, which looks up these overridden names on each event.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.linn.service.ProductService2;
import com.evvera.upnp.utils.action.VoidAction;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class DavaarProductService extends ProductService2
{
	
	public DavaarProductService(ControlPoint controlPoint, Service service, LinnReceiver receiver)
	{
		super(controlPoint, service, receiver);
	}

    /**
     * fieldNames holds the five public field names in the order they are declared.
     */
    public static class ProductResult
    {
        public static final String fieldNames[] = {"room", "name", "info", "url", "imageUrl"};

		public String room;
		public String name;
		public String info;
		public String url;
		public String imageUrl;
	};
	
	/**
	 * These evented variable names replace the base names "ProductSourceIndex" and
	 * "ProductStandby", and ProductCallback reads them.
	 */
	@Override
	protected String sourceIndexName() { return "SourceIndex"; }
	@Override
	protected String standbyName() { return "Standby"; }

    @Override
	public void setSourceIndex(long index) throws ActionException
    {
        // A failing action throws ActionException to the caller, so selectSource in the base class
        // fails the same way.
        VoidAction action = new VoidAction(controlPoint, service, "SetSourceIndex");
        // The index is sent as a decimal string, e.g. 3 becomes "3".
        action.setArgument("Value", "" + index);
        action.execute();		
    }

    @Override
    public void setStandby(boolean standby) throws ActionException
	{
        VoidAction action = new VoidAction(controlPoint, service, "SetStandby");
        // Unlike setSourceIndex, the standby flag is passed as a boolean, not turned into a
        // string.
        action.setArgument("Value", standby);
		action.execute();

	}
}
