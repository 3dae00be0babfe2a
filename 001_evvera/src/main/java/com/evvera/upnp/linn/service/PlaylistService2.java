package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.EventCallback;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.linn.ListenerHolder;
import com.evvera.upnp.playback.PlaybackListener;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.fourthline.cling.a.d;
import org.fourthline.cling.b.c.i;
import org.fourthline.cling.b.d.o;
import org.fourthline.cling.b.h.ah;

public abstract class PlaylistService2 extends SubscriptionService implements
        ListenerHolder
{

    public PlaylistService2(org.fourthline.cling.a.b controlPoint, o service, LinnReceiver receiver)
    {
        super(controlPoint, service, receiver);
    }

    /**
     * Receives the ids parsed from the evented IdArray and returns the matching items.
     */
    public abstract List<DIDLItem> readList(ArrayList<Long> idList);

    PlaybackListener listener;
    
    @Override
	public PlaybackListener getListener() {
		return listener;
	}

	@Override
    protected d createSubscription()
    {
        return new EventCallback(service, controlPoint) {

            byte lastIdArray[];
            private long lastId = -1;
            private String lastTransportState = "";

            @Override
            protected void a(org.fourthline.cling.b.b.b invocation,
                              i operation, Exception ex, String defaultMsg)
            {
                // Clearing the state makes the next event forward the transport state again.
                logger.warning(defaultMsg);
                lastTransportState = "";
            }

            @Override
            public void onEventReceived(Map<String, org.fourthline.cling.b.g.d> variableMap)
            {
                // Events without all three variables are skipped.
                if (!hasVariables(variableMap, "IdArray", "TransportState", "Id")) {
                    return;
                }
                byte[] idArray = (byte[]) variableMap.get("IdArray").b();

                if (idArray != null && !idArray.equals(lastIdArray)) {
                    ArrayList<Long> idList = IdArray.parse(idArray);
                    // A failed read is only logged. lastIdArray is still updated, so the same
                    // array is not read again.
                    try {
                        listener.onPlaylistChanged(readList(idList));
                    }
                    catch (Exception e) {
                        logger.warning("readListAction: " + e);
                    }
                    lastIdArray = idArray;
                }

                String state = (String) variableMap.get("TransportState").b();
                if (!state.equals(lastTransportState)) {
                    // The stored state is updated before the listener is called.
                    lastTransportState = state;
                    listener.onStateChanged(LinnDS.convertTransportState(state));
                }

                long id = ((ah) variableMap.get("Id").b()).b();
                // lastId starts at -1, so the first id other than -1 is always reported.
                if (id != lastId) {
                    lastId = id;
                    listener.onTrackIdChanged(id);
                }

            }
        };
    }
}
