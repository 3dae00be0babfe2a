/*
 * Runs a UPnP Credentials service that lets control points store, clear, enable and log in with
 * account credentials held by a fixed list of provider classes. The constructor builds each
 * provider by reflection, observes it, restores any saved credentials from the store, and indexes
 * it both by id and by URI scheme. The UPnP actions look a provider up by id and delegate to it,
 * saving or clearing stored credentials when a store is present. Stream code finds a provider by a
 * URL's scheme to rewrite that URL, and every provider notification raises the evented sequence
 * number.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.common.utils.crypto.PasswordDeobfuscator;
import com.evvera.upnp.common.HttpRequestContext;
import com.evvera.upnp.stream.StreamResource;
import com.evvera.upnp.openhome.OpenHomeControl;
import com.evvera.upnp.openhome.OpenHomeDevice;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Logger;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;

@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Credentials"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Credentials", version = 1))
public class CredentialsService extends OpenHomeService implements Observer {

    // obfuscated private key paired with publicKey
    private static final byte[] priv_key = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    private static Logger log = Logger.getLogger(CredentialsService.class.getName());

    /**
     * Providers keyed by getId(); the UPnP actions look them up here.
     */
    private Map<String, CredentialsProvider> _providers = new HashMap<String, CredentialsProvider>();
    /**
     * The same providers keyed by getUriScheme(), used only for URL rewriting.
     */
    private Map<String, CredentialsProvider> _providersByScheme = new HashMap<String, CredentialsProvider>();

    /**
     * Space-separated provider ids, built once at the end of the constructor; the order follows
     * HashMap iteration, so it is not fixed.
     */
    @UpnpStateVariable
    protected String ids;

    /**
     * Starts at 0 and rises by one for each provider notification received through update.
     */
    @UpnpStateVariable
    protected UnsignedIntegerFourBytes sequenceNumber = new UnsignedIntegerFourBytes(0L);

    /**
     * Returned unchanged by GetPublicKey; Set hands the received password bytes to the provider
     * together with the key derived from priv_key.
     */
    @UpnpStateVariable
    protected String publicKey =
            "-----BEGIN RSA PUBLIC KEY-----\n" +
                    "MIIBCgKCAQEAzvHsHjGanuEupVJsosRvuZ6376Me4GaLvNcAgiQ18LuamEiZbfPQ\n" +
                    "hVQTY535TWWZctYtmc5+yxzntoIMDkRhaqT+iFendJhVzoZ/wo7CW+voKP4uHC5M\n" +
                    "G+0w3FktI5/C0Guq7keR3zXTvB9hjxTLKD12Yo2FncpV1x6l0fw1jfSLAbBds0s+\n" +
                    "8Hex73q14pguEGqDK/dPruvlhMJwN8xf7LbwHd9aBlZK+VQR3Z7HuvZ4WG8fFmKV\n" +
                    "BIWI7y5/Wi+DnzdsxLAfB8nclOpXxl8XS9dpQzcaJStjaU0AuMHn2c12nAIpLCyo\n" +
                    "tGQIfT8NUS/VPM914ZYUPIAyqmA4bR6jHQIDAQAB\n" +
                    "-----END RSA PUBLIC KEY-----";

    /**
     * These A_ARG_TYPE fields only type the action arguments, and sendEvents = false keeps them
     * out of event messages.
     */
    @UpnpStateVariable(sendEvents = false)
    protected String A_ARG_TYPE_String;
    @UpnpStateVariable(sendEvents = false)
    protected byte[] A_ARG_TYPE_Binary;
    @UpnpStateVariable(sendEvents = false)
    protected boolean A_ARG_TYPE_Bool;

    /**
     * Passed unchecked to providers when rewriting URLs.
     */
    final OpenHomeDevice.CredentialsHandler _transcodeUrlFactory;
    /**
     * May be null, in which case credentials live only in memory and nothing is loaded, saved or
     * cleared.
     */
    final OpenHomeDevice.CredentialsStore _credentialsStore;

    public CredentialsService(org.jupnp.model.ServiceManager serviceManager,
                              OpenHomeControl ctrl, OpenHomeDevice.CredentialsHandler transcodeUrlFactory, OpenHomeDevice.CredentialsStore credentialsStore) {
        super(serviceManager, null);
        this._transcodeUrlFactory = transcodeUrlFactory;
        this._credentialsStore = credentialsStore;

        // Registered before any provider is built, so the control holds this service even if every
        // provider fails.
        ctrl.setCredentialsService(this);

        Class<?> providerClasses[] = { TidalCredentialsProvider.class };

        for (Class<?> cls : providerClasses) {
            try {
                // Each class must declare a constructor taking a CredentialsStore; any exception
                // or error in this block is caught below, and that provider is left out of both
                // maps.
                CredentialsProvider provider = (CredentialsProvider) cls.getDeclaredConstructor(OpenHomeDevice.CredentialsStore.class).newInstance(credentialsStore);

                // From here on, each notification from the provider reaches update.
                provider.addObserver(this);

                if (_credentialsStore != null) {
                    OpenHomeDevice.Credentials credentials = _credentialsStore.loadCredentials(provider);
                    // Stored credentials are restored at startup without being saved back.
                    if (credentials != null)
                        provider.set(credentials.username, credentials.password, PasswordDeobfuscator.deobfuscate(priv_key));
                }

                // A later provider with the same id or scheme would replace the earlier entry in
                // that map.
                _providers.put(provider.getId(), provider);
                _providersByScheme.put(provider.getUriScheme(), provider);

            } catch (Throwable e) {
                // The failure is only logged, and construction goes on with the next class.
                log.warning(String.format("failed to instantiate credential provider '%s': %s", cls.getSimpleName(), org.seamless.util.Exceptions.getBackTrace(org.jupnp.util.Exceptions.unwrap(e))));
            }
        }
        // Providers are never added after construction, so this list stays current.
        ids = org.apache.commons.lang3.StringUtils.join(_providers.keySet(), ' ');
    }

    @UpnpAction
    public void clear(
            @UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_String") String id) throws ActionException {
        // An unknown id throws error 800 before anything is cleared.
        CredentialsProvider provider = getCredentialsProvider(id);
        // Memory is cleared first, then the store, so a store failure still leaves the provider
        // cleared.
        provider.clear();
        if (_credentialsStore != null) {
            _credentialsStore.clearCredentials(provider);
        }
    }

    /**
     * Returns the provider itself; the binding fills the five outputs by calling the named getters
     * on it.
     */
    @UpnpAction(name = "Get", out = {
            @UpnpOutputArgument(name = "UserName", stateVariable = "A_ARG_TYPE_String", getterName = "getUserName"),
            @UpnpOutputArgument(name = "Password", stateVariable = "A_ARG_TYPE_Binary", getterName = "getPassword"),
            @UpnpOutputArgument(name = "Enabled", stateVariable = "A_ARG_TYPE_Bool", getterName = "getEnabled"),
            @UpnpOutputArgument(name = "Status", stateVariable = "A_ARG_TYPE_String", getterName = "getStatus"),
            @UpnpOutputArgument(name = "Data", stateVariable = "A_ARG_TYPE_String", getterName = "getData")
    })
    public CredentialsProvider getAction(
            @UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_String") String id) throws ActionException {
        return getCredentialsProvider(id);
    }

    /**
     * Empty bodies here and in the next two actions: the binding takes the single output from the
     * state variable with the matching name.
     */
    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Ids")
    })
    public void getIds() {
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "PublicKey")
    })
    public void getPublicKey() {
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "SequenceNumber")
    })
    public void getSequenceNumber() {
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "Token", stateVariable = "A_ARG_TYPE_String")
    })
    public String login(
            @UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_String") String id) throws ActionException {
        return getCredentialsProvider(id).login();
    }

    @UpnpAction(out = {
            @UpnpOutputArgument(name = "NewToken", stateVariable = "A_ARG_TYPE_String")
    })
    public String reLogin(
            @UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_String") String id,
            @UpnpInputArgument(name = "CurrentToken", stateVariable = "A_ARG_TYPE_String") String currentToken) throws ActionException {
        CredentialsProvider provider = getCredentialsProvider(id);
        return provider.reLogin(currentToken);
    }

    @UpnpAction
    public void set(
            @UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_String") String id,
            @UpnpInputArgument(name = "UserName", stateVariable = "A_ARG_TYPE_String") String userName,
            @UpnpInputArgument(name = "Password", stateVariable = "A_ARG_TYPE_Binary") byte[] password) throws ActionException {
        CredentialsProvider provider = getCredentialsProvider(id);
        // The password bytes are passed with the key derived from priv_key, and the result is
        // saved only when a store exists.
        provider.set(userName, password, PasswordDeobfuscator.deobfuscate(priv_key));

        if (_credentialsStore != null) {
            _credentialsStore.saveCredentials(provider);
        }
    }

    @UpnpAction
    public void setEnabled(
            @UpnpInputArgument(name = "Id", stateVariable = "A_ARG_TYPE_String") String id,
            @UpnpInputArgument(name = "Enabled", stateVariable = "A_ARG_TYPE_Bool") boolean enabled) throws ActionException {
        CredentialsProvider provider = getCredentialsProvider(id);
        // Unlike Set and Clear, the enabled flag is not written to the store.
        provider.setEnabled(enabled);
    }

    private CredentialsProvider getCredentialsProvider(String id) throws ActionException {
        // HashMap allows a null lookup and returns null, so a missing id and an unknown id (for
        // example "foo") both end in ActionException 800 "Invalid credentials Id".
        CredentialsProvider provider = _providers.get(id);
        if (provider == null) {
            throw new ActionException(800, "Invalid credentials Id");
        }
        return provider;
    }

    public CredentialsProvider getProviderByScheme(String scheme) {
        // Unlike the id lookup, an unknown scheme yields null rather than an exception.
        return _providersByScheme.get(scheme);
    }

    private void incrementSequenceNumber() {
        // increment(true) rolls over to 1 instead of 0 at the four-byte maximum; the new value is
        // then announced under the SequenceNumber name.
        sequenceNumber.increment(true);
        log.info("SequenceNumber: " + sequenceNumber.getValue());
        firePropertyChange("SequenceNumber");
    }

    @Override
    public void update(Observable o, Object arg) {
        // The observable and its argument are ignored, so every notification from any provider
        // counts once.
        incrementSequenceNumber();
    }

    public StreamResource rewriteUrlMetadata(HttpRequestContext httpRequestContext, String url, String metadata) throws ActionException {

        URI uri;
        try {
            // A malformed URL becomes ACTION_FAILED rather than a URISyntaxException.
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new ActionException(ErrorCode.ACTION_FAILED, "Bad URL");
        }

        CredentialsProvider provider = getProviderByScheme(uri.getScheme());
        if (provider == null) {
            return null;
        }

        return provider.rewriteUrlMetadata(httpRequestContext, _transcodeUrlFactory, uri, metadata);
    }

    public void setCredentialsAudioQuality(String credentialsId, String audioQuality) {
        // Unknown ids are logged and ignored here instead of throwing, because this is not a UPnP
        // action.
        CredentialsProvider provider = _providers.get(credentialsId);
        if (provider == null) {
            log.warning("unknown credential provider id: " + credentialsId);
            return;
        }
        provider.setAudioQuality(audioQuality);
    }
}
