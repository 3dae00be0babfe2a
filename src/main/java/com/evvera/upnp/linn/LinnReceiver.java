package com.evvera.upnp.linn;

import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.utils.didl.DIDLItem;

/**
 * Receives the changes that the subscribed services of one device report.
 */
public interface LinnReceiver {

	void onVolumeChanged(long volume);

	void onMuteChanged(boolean mute);

	void onStandbyChanged(boolean standby);

	void onDetailsChanged(InfoService.Details details);

	void onMetatextChanged(DIDLItem item);

	void onCredentialsChanged(String id, DavaarCredentialsService.Status status);
}
