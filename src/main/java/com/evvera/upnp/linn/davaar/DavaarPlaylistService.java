package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.linn.LinnReceiver;
import com.evvera.upnp.linn.service.PlaylistService2;
import com.evvera.upnp.utils.action.SingleResultAction;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Service;

/**
 * The OpenHome Playlist service: the evented id array is read back with ReadList, whose TrackList
 * answer gives the items.
 */
public class DavaarPlaylistService extends PlaylistService2
{
    public DavaarPlaylistService(ControlPoint controlPoint, Service service, LinnReceiver receiver)
    {
        super(controlPoint, service, receiver);
    }

    /**
     * Items in id order; an id whose entry has no parsable metadata is left out. Throws when the
     * action fails or its answer is not a TrackList.
     */
    @Override
    public List<DIDLItem> readList(ArrayList<Long> idList)
    {
        if (idList.isEmpty())
            return new ArrayList<DIDLItem>();

        StringBuilder ids = new StringBuilder();
        for (Long id : idList) {
            if (ids.length() > 0)
                ids.append(' ');
            ids.append(id);
        }
        SingleResultAction<String> action = new SingleResultAction<String>(controlPoint, service, "ReadList");
        action.setArgument("IdList", ids.toString());
        try {
            return new TrackList(action.execute()).getItems();
        }
        catch (Exception ex) {
            throw new IllegalStateException("ReadList failed: " + ex, ex);
        }
    }
}
