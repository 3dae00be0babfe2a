package com.evvera.bubbleupnpserver.server;

import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDADeviceType;

public class Constants {
    // read from an update's jar by Main.getUpdateVersion
    public static final String APP_VERSION = "0.9-update11";

    // hidden: PasswordDeobfuscator.deobfuscate of these gives the web
    // services' credentials; no value is filled in here
    public static final byte[] WEB_SERVICES_LOGIN = new byte[0];
    public static final byte[] WEB_SERVICES_PASSWORD = new byte[0];

    // the program's own control service, advertised with the AV service types
    public static final ServiceType SERVICE_TYPE_EVVERA_CONTROL = new ServiceType("evvera-com", "ServerControl", 1);

    // root device types that discovery skips
    public static final DeviceType DEVICE_TYPE_SONOS_ZONEPLAYER = new UDADeviceType("ZonePlayer", 1);
    public static final DeviceType DEVICE_TYPE_HOME_AUTOMATION_GATEWAY = new UDADeviceType("HomeAutomationGateway", 1);
}
