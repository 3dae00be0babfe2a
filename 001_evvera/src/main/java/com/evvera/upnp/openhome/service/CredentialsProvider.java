package com.evvera.upnp.openhome.service;

import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.streaming.StreamRequest;
import com.evvera.upnp.streaming.StreamResource;

import java.io.StringReader;
import java.net.URI;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Observable;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

import org.a.a.b.d;
import org.fourthline.cling.b.a.c;
import org.fourthline.cling.b.h.o;
import org.g.a.a.a_2;
import org.g.b.b;

public abstract class CredentialsProvider extends Observable {

	private static final Logger log = Logger.getLogger(CredentialsProvider.class.getName());
	
	protected final String id;
	protected final String uriScheme;
	private String username = "";
	private byte[] password = null;
	private String clearPassword = "";	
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
	
	/**
	 * The key text becomes an RSA private key, with the two values used as modulus and private
	 * exponent. The key then decrypts the password with OAEP padding. Any failure, including from
	 * login(), is caught and stored in status, so this method doesn't throw. Observers are always
	 * notified.
	 */
	public void set(String userName, byte[] password, String publicKey) {

		token = null;
		// Stays null if decryption fails.
		clearPassword = null;		
		this.username = userName;
		this.password = password;

		b reader = null;
		
		try {
			reader = new b(new StringReader(publicKey));
			
			a_2 privKeySpec = a_2.a(reader.a().a());
			RSAPrivateKeySpec rsaPrivKeySpec = new RSAPrivateKeySpec(privKeySpec.a(), privKeySpec.d());

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey privKey = keyFactory.generatePrivate(rsaPrivKeySpec);

			Cipher rsa = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
			rsa.init(Cipher.DECRYPT_MODE, privKey);
			byte[] clearPasswordBytes = rsa.doFinal(password);
			clearPassword = new String(clearPasswordBytes);
			
			login();
		} catch (Exception e) {
			status = org.e.b.a_2.e(e);
		} finally {
			d.a(reader);
			notifyObservers();
		}
	}
	
	public void clear() {
		// Restores the constructor defaults and notifies observers.
		username = ""; password = null; clearPassword = ""; status = ""; data = ""; token = null;
		notifyObservers();
	}
	
	
	public void setEnabled(boolean enabled) {}
	
	public String reLogin(String previousToken) {
		// Clearing the cached token makes login() call loginImpl again instead of returning the
		// old token.
		token = null;
		token = login();
		return token;
	}

	public String login() {
		// The token is cached; loginImpl runs only when no token is held.
		if (token == null) {
			try {
				token = loginImpl(username, clearPassword);
				status = "";
			} catch (Exception e) {
				data = "";
				status = org.e.b.a_2.e(e);
				// Throws, leaving token null so the next call retries.
				throwActionException(801, status);
			}
		}
				
		return token;
	}

	abstract protected String loginImpl(String username, String password);  
	
	abstract public StreamResource rewriteUrlMetadata(StreamRequest req, OpenHomeDevice.CredentialsHandler credHandler, URI baseUri, String didl);

	
	protected void throwActionException(String upnpDesc) {
		throwActionException(o.ACTION_FAILED.a(), upnpDesc);
	}
	
	  
	@SneakyThrows
	protected void throwActionException(final int statusCode, final String upnpDesc) {
		log.warning(String.format("%s: %s", uriScheme, upnpDesc));
		throw new c(statusCode, upnpDesc);
	}

	protected void throwActionException(Throwable e) {
		throwActionException(org.e.b.a_2.e(e));
	}

	public void setAudioQuality(String prefValue) {
		audioQuality = prefValue;
		log.info(String.format("%s: audio quality: %s", uriScheme, audioQuality));
	}

}
