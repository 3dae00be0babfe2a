// Stand-in for the Android stream server factory of the program's copy of Cling
// (org.fourthline.cling.android.alternate), which is not served: compile only, for the
// program's Android branches. Makes the stream server of an Android run (the JDK server stand-in).
package org.fourthline.cling.android.alternate;

import android.content.Context;

import org.jupnp.transport.impl.StreamServerConfigurationImpl;
import org.jupnp.transport.impl.StreamServerImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;

public class AndroidStreamServerFactory {
    protected final Context context;

    public AndroidStreamServerFactory(Context context) {
        this.context = context;
    }

    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new StreamServerImpl(new StreamServerConfigurationImpl(networkAddressFactory.getStreamListenPort()));
    }
}
