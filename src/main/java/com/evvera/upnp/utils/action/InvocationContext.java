package com.evvera.upnp.utils.action;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.profile.ClientInfo;

/**
 * What an action call sends besides its arguments: the user id and password of the caller, sent to
 * the device as HTTP Basic credentials with every attempt of the action.
 */
public class InvocationContext {

	private String userId;
	private String password;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The request headers of one invocation: an Authorization header when a user id is set.
	 */
	ClientInfo createClientInfo() {
		ClientInfo clientInfo = new ClientInfo(new UpnpHeaders());
		if (userId != null && !userId.isEmpty()) {
			String credentials = userId + ":" + (password == null ? "" : password);
			clientInfo.getRequestHeaders().add("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return clientInfo;
	}
}
