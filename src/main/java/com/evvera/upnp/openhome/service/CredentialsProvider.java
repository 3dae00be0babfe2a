/*
 * Holds one account's credentials for a URI scheme, turns an RSA-encrypted password into clear
 * text with a PEM private key, and logs in through the subclass's loginImpl, caching the returned
 * token. set stores new credentials, drops the old token, decrypts and logs in at once, while
 * login reuses the cached token until set, reLogin or clear discards it. Failures end up as a
 * message in status, and observers are notified after set and clear.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.streaming.StreamRequest;
import com.evvera.upnp.stream.StreamResource;

import java.io.StringReader;
import java.net.URI;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Observable;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.ErrorCode;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.util.io.pem.PemReader;

public abstract class CredentialsProvider extends Observable {

	private static final Logger log = Logger.getLogger(CredentialsProvider.class.getName());
	
	protected final String id;
	protected final String uriScheme;
	private String username = "";
	/**
	 * Encrypted bytes as passed to set; only the decrypted clearPassword reaches loginImpl.
	 */
	private byte[] password = null;
	private String clearPassword = "";	
	/**
	 * Last error message; emptied by a successful login.
	 */
	private String status = "";
	protected String data = "";

	private String token;
	protected String audioQuality;

	protected CredentialsProvider(String id, String uriScheme, String audioQuality) {
		this.id = id;
		this.uriScheme = uriScheme;
		this.audioQuality = audioQuality;
	}
	
	public String getId() {
		return id;
	}
	
	public String getUriScheme() {
		return uriScheme;
	}

	// so that observers can be notified with only the observable in argument
	@Override
	public void notifyObservers() {
		setChanged();
		super.notifyObservers();
	}
	
	public String getUserName() {
		return username;
	}
	
	public byte[] getPassword() {
		return password;
	}
	
	public String getStatus() {
		return status;
	}
	
	public boolean getEnabled() {
		return true;
	}
	
	public String getData() {
		return data;
	}
	
	public void set(String userName, byte[] password, String privateKey) {

		token = null;
		// Stays null if decryption fails, so a later login passes null as the password.
		clearPassword = null;		
		this.username = userName;
		this.password = password;

		PemReader reader = null;
		
		try {
			reader = new PemReader(new StringReader(privateKey));
			
			// Only the modulus and private exponent of the PKCS#1 key are kept, which is all
			// RSAPrivateKeySpec needs.
			RSAPrivateKey rsaPrivateKey = RSAPrivateKey.getInstance(reader.readPemObject().getContent());
			RSAPrivateKeySpec rsaPrivKeySpec = new RSAPrivateKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPrivateExponent());

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey privKey = keyFactory.generatePrivate(rsaPrivKeySpec);

			// Must match how the password was encrypted: RSA with OAEP padding using SHA-1 and
			// MGF1.
			Cipher rsa = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
			rsa.init(Cipher.DECRYPT_MODE, privKey);
			byte[] clearPasswordBytes = rsa.doFinal(password);
			clearPassword = new String(clearPasswordBytes);
			
			// A login failure comes back as the ActionException thrown by login, so its message
			// also lands in status.
			login();
		} catch (Exception e) {
			status = org.seamless.util.Exceptions.getMessage(e);
		} finally {
			IOUtils.closeQuietly(reader);
			// Observers are notified on success and failure alike.
			notifyObservers();
		}
	}
	
	public void clear() {
		username = ""; password = null; clearPassword = ""; status = ""; data = ""; token = null;
		notifyObservers();
	}
	
	
	public void setEnabled(boolean enabled) {}
	
	public String reLogin(String previousToken) {
		token = null;
		token = login();
		return token;
	}

	public String login() {
		if (token == null) {
			try {
				token = loginImpl(username, clearPassword);
				status = "";
			} catch (Exception e) {
				data = "";
				status = org.seamless.util.Exceptions.getMessage(e);
				// Empties data, records the message in status, then logs and throws an
				// ActionException with code 801.
				throwActionException(801, status);
			}
		}
				
		return token;
	}

	abstract protected String loginImpl(String username, String password);  
	
	abstract public StreamResource rewriteUrlMetadata(StreamRequest req, OpenHomeDevice.CredentialsHandler credHandler, URI trackUri, String didl);

	
	protected void throwActionException(String upnpDesc) {
		throwActionException(ErrorCode.ACTION_FAILED.getCode(), upnpDesc);
	}
	
	  
	/**
	 * ActionException is checked, and SneakyThrows lets this method throw it without declaring it.
	 */
	@SneakyThrows
	protected void throwActionException(final int statusCode, final String upnpDesc) {
		log.warning(String.format("%s: %s", uriScheme, upnpDesc));
		throw new ActionException(statusCode, upnpDesc);
	}

	protected void throwActionException(Throwable e) {
		throwActionException(org.seamless.util.Exceptions.getMessage(e));
	}

	public void setAudioQuality(String prefValue) {
		audioQuality = prefValue;
		log.info(String.format("%s: audio quality: %s", uriScheme, audioQuality));
	}

}
