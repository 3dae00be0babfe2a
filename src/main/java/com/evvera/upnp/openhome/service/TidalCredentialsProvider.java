package com.evvera.upnp.openhome.service;

import com.evvera.tidal.TidalClient;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.stream.StreamResource;
import com.evvera.upnp.streaming.StreamRequest;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.net.URI;
import java.util.UUID;
import java.util.logging.Logger;

import retrofit.RetrofitError;

/**
 * Credentials provider of the Tidal service: logs in through TidalClient and turns the tracks of
 * its URI scheme (tidal://track?trackId=N) into the stream URL the API gives for the chosen audio
 * quality, served through the device's stream handler.
 */
public class TidalCredentialsProvider extends CredentialsProvider {
	private static final Logger log = Logger.getLogger(TidalCredentialsProvider.class.getName());

	public static final String ID = "tidalhifi.com";
	public static final String URI_SCHEME = "tidal";

	// API token the client sends with login and no-session calls: the setting tidal.token
	static final String API_TOKEN = System.getProperty("tidal.token", "");

	private final String clientUniqueKey = UUID.randomUUID().toString();
	private TidalClient client;

	public TidalCredentialsProvider(OpenHomeDevice.CredentialsStore credentialsStore) {
		super(ID, URI_SCHEME, TidalClient.QUALITY_LOSSLESS);
	}

	synchronized TidalClient getClient() {
		if (client == null)
			client = new TidalClient(API_TOKEN, clientUniqueKey);
		return client;
	}

	/**
	 * Returns the session id of the new session; a refused login throws with the API's message.
	 */
	@Override
	protected String loginImpl(String username, String password) {
		TidalClient tidal = getClient();
		try {
			tidal.login(username, password);
		} catch (RetrofitError e) {
			throw new RuntimeException(TidalClient.extractUserError(e));
		}
		data = tidal.getCountryCode() == null ? "" : tidal.getCountryCode();
		return tidal.getSessionId();
	}

	/**
	 * The track id is the trackId (or id) query parameter of the URI. The stream URL of the track
	 * replaces the URI in the metadata; the handler, if any, makes it a URL of this server.
	 */
	@Override
	public StreamResource rewriteUrlMetadata(StreamRequest req, OpenHomeDevice.CredentialsHandler credHandler, URI trackUri, String didl) {
		String trackId = queryParameter(trackUri, "trackId");
		if (trackId == null)
			trackId = queryParameter(trackUri, "id");
		if (trackId == null) {
			throwActionException("no track id in " + trackUri);
		}

		if (!getClient().hasSession())
			login();

		String streamUrl;
		try {
			streamUrl = getClient().tidal.getTrackStreamUrl(trackId, audioQuality).url;
		} catch (RetrofitError e) {
			throwActionException(TidalClient.extractUserError(e));
			return null;
		}

		if (credHandler != null) {
			int upnpClassId = 100;
			try {
				upnpClassId = DIDLItem.fromDIDL(didl).getUpnpClassId();
			} catch (Exception e) {
				log.warning("cannot parse metadata: " + e);
			}
			String url = credHandler.buildStreamUrl(streamUrl, upnpClassId, null);
			if (url != null)
				streamUrl = url;
		}

		String metadata = didl == null ? null : didl.replace(org.apache.commons.lang3.StringEscapeUtils.escapeXml10(trackUri.toString()),
				org.apache.commons.lang3.StringEscapeUtils.escapeXml10(streamUrl));
		return new StreamResource(streamUrl, metadata);
	}

	private static String queryParameter(URI uri, String name) {
		String query = uri.getRawQuery();
		if (query == null)
			return null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name))
				return java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8);
		}
		return null;
	}
}
