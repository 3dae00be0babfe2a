// Stand-in for the Android alternate router of the program's copy of Cling
// (org.fourthline.cling.android.alternate), which is not served: compile only, for the
// program's Android branches. A router that follows the device's network type; no Android app runs it here.
package org.fourthline.cling.android.alternate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.logging.Logger;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.NetworkRouter;
import org.jupnp.transport.RouterException;

public class AndroidSwitchableRouter extends NetworkRouter {
    private static final Logger log = Logger.getLogger(AndroidSwitchableRouter.class.getName());

    protected final Context context;
    protected NetworkInfo networkInfo;

    public AndroidSwitchableRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, protocolFactory);
        this.context = context;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
    }

    // turns Wi-Fi on if it is off; true when it is on
    public boolean enableWiFi() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled() || wifiManager.setWifiEnabled(true);
    }

    @Override
    public boolean enable() {
        try {
            return super.enable();
        } catch (RouterException e) {
            log.warning("cannot enable router: " + e);
            return false;
        }
    }

    // called when the active network changes: the router follows it
    protected void onNetworkTypeChange(NetworkInfo oldNetwork, NetworkInfo newNetwork) {
        networkInfo = newNetwork;
        log.info(String.format("network type changed: %s -> %s", oldNetwork == null ? "" : oldNetwork.getTypeName(), newNetwork == null ? "none" : newNetwork.getTypeName()));
        try {
            disable();
            if (newNetwork != null && newNetwork.isConnected()) {
                super.enable();
            }
        } catch (RouterException e) {
            log.warning("cannot switch router: " + e);
        }
    }
}
