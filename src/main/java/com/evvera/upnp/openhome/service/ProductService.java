/*
 * Publishes the device's identity and a source list holding only the playlist as OpenHome Product
 * state variables. These are filled once in the constructor from the DeviceDetails and the given
 * room and name. Most actions have empty bodies, so their outputs come from the annotated fields
 * named in stateVariable. setRoom and setName update the product fields, push both to the
 * OpenHomeControl and fire a change. Standby is read from and written through the same player. The
 * source actions accept only index 0 or the name Playlist.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeControl;

import java.net.URI;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * OpenHome Product service: manufacturer, model and product (room and name) of the device, its one
 * source (the playlist) and its standby state, which the OpenHomeControl keeps.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Product"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Product", version = 1))
public class ProductService extends OpenHomeService {

	/**
	 * Used as both the name and the system name of the one source, inside sourceXml, and as the
	 * only name setSourceIndexByName accepts.
	 */
	static final String SOURCE_NAME = "Playlist";
	static final String SOURCE_TYPE = "Playlist";

	@UpnpStateVariable
	protected String manufacturerName = "";
	@UpnpStateVariable
	protected String manufacturerInfo = "";
	@UpnpStateVariable
	protected String manufacturerUrl = "";
	@UpnpStateVariable
	protected String manufacturerImageUri = "";
	@UpnpStateVariable
	protected String modelName = "";
	@UpnpStateVariable
	protected String modelInfo = "";
	@UpnpStateVariable
	protected String modelUrl = "";
	@UpnpStateVariable
	protected String modelImageUri = "";
	@UpnpStateVariable
	protected String productRoom = "";
	@UpnpStateVariable
	protected String productName = "";
	@UpnpStateVariable
	protected String productInfo = "";
	@UpnpStateVariable
	protected String productUrl = "";
	@UpnpStateVariable
	protected String productImageUri = "";
	@UpnpStateVariable
	protected boolean standby;
	/**
	 * Stays 0 because nothing in this class assigns it; setSourceIndex only checks its argument.
	 */
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes sourceIndex = new UnsignedIntegerFourBytes(0);
	/**
	 * One, matching the single Source element that makeSourceXml produces.
	 */
	@UpnpStateVariable
	protected UnsignedIntegerFourBytes sourceCount = new UnsignedIntegerFourBytes(1);
	/**
	 * Set once in the constructor from makeSourceXml and not rebuilt afterwards.
	 */
	@UpnpStateVariable
	protected String sourceXml;
	@UpnpStateVariable
	protected String attributes = "Info Time Volume Credentials";
	/**
	 * Not evented, and it keeps its initial 0 in this class because sourceXml is built once.
	 */
	@UpnpStateVariable(sendEvents = false)
	protected UnsignedIntegerFourBytes sourceXmlChangeCount = new UnsignedIntegerFourBytes(0);

	/**
	 * Typed holders for action arguments that have no state variable of their own: the name given
	 * to setSourceIndexByName and the four outputs of source; sendEvents=false keeps them out of
	 * change events.
	 */
	@UpnpStateVariable(sendEvents = false)
	protected String A_ARG_TYPE_String;
	@UpnpStateVariable(sendEvents = false)
	protected boolean A_ARG_TYPE_Bool;

	/**
	 * Every null along the way, whether details, its manufacturer or model part, or a single
	 * value, ends as an empty string, so these state variables are never null. standby starts from
	 * the player, so a query before any setStandby reports the player's state.
	 */
	public ProductService(ServiceManager serviceManager, OpenHomeControl player, DeviceDetails details, String room, String name) {
		super(serviceManager, player);

		if (details != null) {
			if (details.getManufacturerDetails() != null) {
				manufacturerName = nonNull(details.getManufacturerDetails().getManufacturer());
				// manufacturerInfo and all three image URIs are not filled here and stay empty.
				manufacturerUrl = toString(details.getManufacturerDetails().getManufacturerURI());
			}
			if (details.getModelDetails() != null) {
				modelName = nonNull(details.getModelDetails().getModelName());
				modelInfo = nonNull(details.getModelDetails().getModelDescription());
				modelUrl = toString(details.getModelDetails().getModelURI());
			}
			productInfo = nonNull(details.getFriendlyName());
			productUrl = toString(details.getPresentationURI());
		}
		productRoom = nonNull(room);
		productName = nonNull(name);
		standby = player.isStandby();
		sourceXml = makeSourceXml();
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private static String toString(URI uri) {
		return uri == null ? "" : uri.toString();
	}

	/**
	 * With both constants equal to Playlist this yields one Source element named and typed
	 * Playlist and marked visible; the constants are concatenated without XML escaping.
	 */
	private String makeSourceXml() {
		return "<SourceList><Source><Name>" + SOURCE_NAME + "</Name><Type>" + SOURCE_TYPE
				+ "</Type><Visible>true</Visible></Source></SourceList>";
	}

	public String getProductRoom() {
		return productRoom;
	}

	public String getProductName() {
		return productName;
	}

	/**
	 * The player always receives room and name together, so the field is updated first and the
	 * current productName is passed along with the new room; only ProductRoom is named in the
	 * change.
	 */
	public void setRoom(String room) {
		productRoom = nonNull(room);
		_player.setProductName(productRoom, productName);
		firePropertyChange("ProductRoom");
	}

	/**
	 * Same order as setRoom: the field is stored before the player call, so the player gets the
	 * new name paired with the current room.
	 */
	public void setName(String name) {
		productName = nonNull(name);
		_player.setProductName(productRoom, productName);
		firePropertyChange("ProductName");
	}

	/**
	 * Empty body: the outputs are the manufacturer fields, of which info and image URI remain
	 * empty in this class.
	 */
	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Name", stateVariable = "ManufacturerName"),
			@UpnpOutputArgument(name = "Info", stateVariable = "ManufacturerInfo"),
			@UpnpOutputArgument(name = "Url", stateVariable = "ManufacturerUrl"),
			@UpnpOutputArgument(name = "ImageUri", stateVariable = "ManufacturerImageUri")})
	public void manufacturer() {
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Name", stateVariable = "ModelName"),
			@UpnpOutputArgument(name = "Info", stateVariable = "ModelInfo"),
			@UpnpOutputArgument(name = "Url", stateVariable = "ModelUrl"),
			@UpnpOutputArgument(name = "ImageUri", stateVariable = "ModelImageUri")})
	public void model() {
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Room", stateVariable = "ProductRoom"),
			@UpnpOutputArgument(name = "Name", stateVariable = "ProductName"),
			@UpnpOutputArgument(name = "Info", stateVariable = "ProductInfo"),
			@UpnpOutputArgument(name = "Url", stateVariable = "ProductUrl"),
			@UpnpOutputArgument(name = "ImageUri", stateVariable = "ProductImageUri")})
	public void product() {
	}

	/**
	 * Re-reads the player before answering, so the reply follows standby changes made outside this
	 * service; such a refresh fires no change event.
	 */
	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Standby"))
	public boolean standby() {
		standby = _player.isStandby();
		return standby;
	}

	/**
	 * The player is told first, so if setStandby throws, neither the field nor the event is
	 * updated.
	 */
	@UpnpAction
	public void setStandby(@UpnpInputArgument(name = "Value", stateVariable = "Standby") boolean value) {
		_player.setStandby(value);
		standby = value;
		firePropertyChange("Standby");
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceCount"))
	public void sourceCount() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceXml"))
	public void sourceXml() {
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceIndex"))
	public void sourceIndex() {
	}

	/**
	 * The device has one source: index 0; any other fails with 800.
	 */
	@UpnpAction
	public void setSourceIndex(@UpnpInputArgument(name = "Value", stateVariable = "SourceIndex") UnsignedIntegerFourBytes value) throws ActionException {
		// getValue gives a long: 1 fails with 800, while 0 returns without doing anything because
		// sourceIndex is already 0 and nothing needs firing.
		if (value.getValue() != 0)
			throw new ActionException(800, "Source index out of range");
	}

	@UpnpAction
	public void setSourceIndexByName(@UpnpInputArgument(name = "Value", stateVariable = "A_ARG_TYPE_String") String value) throws ActionException {
		// The comparison is exact and case sensitive, so playlist in lower case fails; a null
		// value also fails because equals is called on the constant.
		if (!SOURCE_NAME.equals(value))
			throw new ActionException(800, "Source not found");
	}

	/**
	 * Returns the service itself so the four getters named by getterName are called on it to fill
	 * the outputs; only index 0 gets that far.
	 */
	@UpnpAction(out = {
			@UpnpOutputArgument(name = "SystemName", stateVariable = "A_ARG_TYPE_String", getterName = "getSourceSystemName"),
			@UpnpOutputArgument(name = "Type", stateVariable = "A_ARG_TYPE_String", getterName = "getSourceType"),
			@UpnpOutputArgument(name = "Name", stateVariable = "A_ARG_TYPE_String", getterName = "getSourceName"),
			@UpnpOutputArgument(name = "Visible", stateVariable = "A_ARG_TYPE_Bool", getterName = "getSourceVisible")})
	public ProductService source(@UpnpInputArgument(name = "Index", stateVariable = "SourceIndex") UnsignedIntegerFourBytes index) throws ActionException {
		if (index.getValue() != 0)
			throw new ActionException(800, "Source index out of range");
		return this;
	}

	/**
	 * Name and system name are both SOURCE_NAME and visibility is fixed true, consistent with
	 * sourceXml.
	 */
	public String getSourceSystemName() {
		return SOURCE_NAME;
	}

	public String getSourceType() {
		return SOURCE_TYPE;
	}

	public String getSourceName() {
		return SOURCE_NAME;
	}

	public boolean getSourceVisible() {
		return true;
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Attributes"))
	public void attributes() {
	}

	/**
	 * Reports the counter, which keeps its initial 0 in this class.
	 */
	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "SourceXmlChangeCount"))
	public void sourceXmlChangeCount() {
	}
}
