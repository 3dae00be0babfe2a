// Stand-in for the Android network address factory of the program's copy of Cling
// (org.fourthline.cling.android.alternate), which is not served: compile only, for the
// program's Android branches.
package org.fourthline.cling.android.alternate;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.jupnp.transport.impl.NetworkAddressFactoryImpl;

public class AndroidNetworkAddressFactory extends NetworkAddressFactoryImpl {

    public AndroidNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        super(streamListenPort, multicastResponsePort);
    }

    // true: any network type (not Wi-Fi only) is used
    protected boolean allowsAnyNetworkType() {
        return false;
    }

    @Override
    protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress address) {
        if (!allowsAnyNetworkType() && !networkInterface.getName().startsWith("wlan")) {
            return false;
        }
        return address instanceof Inet4Address && super.isUsableAddress(networkInterface, address);
    }
}
