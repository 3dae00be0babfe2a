/*
 * Subscribes to a playlist service and turns its events into playback-listener calls: a changed
 * IdArray makes the subclass's readList fetch the tracks for the parsed ids, and transport state
 * and current track id are reported whenever they differ from the last values seen.
 */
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

import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public abstract class PlaylistService2 extends SubscriptionService implements
        ListenerHolder
{

    public PlaylistService2(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnReceiver receiver)
    {
        super(controlPoint, service, receiver);
    }

    /**
     * Subclasses turn the ids parsed from IdArray into items; any exception thrown here is caught
     * and logged by the callback.
     */
    public abstract List<DIDLItem> readList(ArrayList<Long> idList);

    PlaybackListener listener;
    
    @Override
	public PlaybackListener getListener() {
		return listener;
	}

	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	@Override
    protected SubscriptionCallback createSubscription()
    {
        return new EventCallback(service, controlPoint) {

            // Null until the first non-null IdArray, so the first one always triggers a read.
            byte lastIdArray[];
            private long lastId = -1;
            private String lastTransportState = "";

            @Override
            protected void failed(org.jupnp.model.gena.GENASubscription subscription,
                              UpnpResponse responseStatus, Exception exception, String defaultMsg)
            {
                logger.warning(defaultMsg);
                // Clearing the state makes the next state event after a failure be reported even
                // if unchanged.
                lastTransportState = "";
            }

            @Override
            public void onEventReceived(Map<String, org.jupnp.model.state.StateVariableValue> variableMap)
            {
                if (!hasVariables(variableMap, "IdArray", "TransportState", "Id")) {
                    return;
                }
                byte[] idArray = (byte[]) variableMap.get("IdArray").getValue();

                // The arrays are compared by content; lastIdArray is updated even when readList
                // fails, so the same array is not read again until it changes.
                if (idArray != null && !java.util.Arrays.equals(idArray, lastIdArray)) {
                    ArrayList<Long> idList = IdArray.parse(idArray);
                    try {
                        // The listener must be set before events arrive, as it is called without a
                        // null check.
                        listener.onPlaylistChanged(readList(idList));
                    }
                    catch (Exception e) {
                        logger.warning("readListAction: " + e);
                    }
                    lastIdArray = idArray;
                }

                String state = (String) variableMap.get("TransportState").getValue();
                if (!state.equals(lastTransportState)) {
                    lastTransportState = state;
                    listener.onStateChanged(LinnDS.convertTransportState(state));
                }

                long id = ((UnsignedIntegerFourBytes) variableMap.get("Id").getValue()).getValue();
                // Starting from -1, the first id is reported unless it is itself -1.
                if (id != lastId) {
                    lastId = id;
                    listener.onTrackIdChanged(id);
                }

            }
        };
    }
}
