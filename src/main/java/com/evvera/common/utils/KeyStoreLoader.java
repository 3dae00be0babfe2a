package com.evvera.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public class KeyStoreLoader {
    // the program's key store (HTTPS connector), a class path resource
    public static final String KEYSTORE_RESOURCE = "/keystore.jks";

    // hidden: StringDecoder.decode of it gives the key store password;
    // no value is filled in here
    public static final byte[] KEYSTORE_PASSWORD = new byte[0];

    public static KeyStore loadKeyStore() throws IOException, GeneralSecurityException {
        InputStream in = KeyStoreLoader.class.getResourceAsStream(KEYSTORE_RESOURCE);
        if (in == null) {
            throw new IOException("key store not found: " + KEYSTORE_RESOURCE);
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // no password: the entries load without the integrity check; the key's password is
            // given where the key is used
            keyStore.load(in, null);
            return keyStore;
        } finally {
            in.close();
        }
    }

    // a thread-safe client whose https scheme is TLS with the JVM's trust store
    // (-Djavax.net.ssl.trustStore)
    public static DefaultHttpClient createTlsHttpClient(HttpParams params) throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, null, null);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        schemeRegistry.register(new Scheme("https", 443, new SSLSocketFactory(sslContext, SSLSocketFactory.STRICT_HOSTNAME_VERIFIER)));
        return HttpUtils.createHttpClient(schemeRegistry, params);
    }
}
