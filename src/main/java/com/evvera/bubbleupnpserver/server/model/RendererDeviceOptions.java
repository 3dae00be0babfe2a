/*
 * Stores per-renderer OpenHome settings, persisted as a "renderer" XML element through Simple XML
 * annotations. It also keeps service credentials keyed by provider id. Each setter, except the
 * track id one, announces its change through firePropertyChange before assigning the field, which
 * is how a listening RendererClientDevice applies it to a live renderer. Room and name fall back
 * to the device's friendly name when given null or empty. Saving or removing credentials writes
 * the whole application Options back out.
 */
package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.common.utils.crypto.PasswordDeobfuscator;
import com.evvera.upnp.polling.PollingSettings;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.openhome.service.CredentialsProvider;

import java.util.HashMap;
import java.util.Map;

import org.jupnp.model.meta.Device;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root(name = "renderer")
public class RendererDeviceOptions extends DeviceOptions implements OpenHomeDevice.CredentialsStore {

    public static RendererDeviceOptions findRendererDeviceOptions(String udn) {
        return Main.getInstance().getOptions().getRendererDeviceOptions(udn);
    }

    /**
     * Optional elements let files that lack a setting load with the default shown.
     */
    @Element(required = false)
    private boolean openHomeEnable = false;
    @Element(required = false)
    private String openHomeRoom;
    @Element(required = false)
    private String openHomeName;
    @Element(required = false)
    private boolean openHomeUseEventing = false;

    @Element(required = false)
    private int openHomeTimeTaskPollingIntervalMs = PollingSettings.DEFAULT_TIME_POLLING_INTERVAL_MS;

    @ElementMap(key = "id", attribute = true, required = false)
    private Map<String, StoredCredentials> credentials = new HashMap<String, StoredCredentials>();

    @Root(name = "credential")
    public static class StoredCredentials {
        /**
         * Both elements are required, so an entry missing either one fails to load.
         */
        @Element(required = true)
        private byte[] username;
        @Element(required = true)
        private byte[] password;

        /**
         * Used by the XML reader when loading.
         */
        private StoredCredentials() {
        }

        public StoredCredentials(CredentialsProvider credentialsProvider) {
            this.username = PasswordDeobfuscator.obfuscate(credentialsProvider.getUserName());
            this.password = credentialsProvider.getPassword();
        }

        public OpenHomeDevice.Credentials toCredentials() {
            return new OpenHomeDevice.Credentials(PasswordDeobfuscator.deobfuscate(username), password);
        }
    }

    @Element(required = false)
    private boolean openHomeEnableGapless = false;

    @Element(required = false)
    private long openHomeTrackId;

    public RendererDeviceOptions() {
    }

    public RendererDeviceOptions(Device device) {
        // Passing null to both setters fills name and room with the device's friendly name and
        // fires their events.
        super(device);
        setOpenHomeName(null);
        setOpenHomeRoom(null);
    }

    public boolean getOpenHomeEnable() {
        return openHomeEnable;
    }

    @CalculatedField
    public boolean getOpenHomeUseEventing() {
        return openHomeUseEventing;
    }

    @CalculatedField
    public int getOpenHomeTimeTaskPollingIntervalMs() {
        return openHomeTimeTaskPollingIntervalMs;
    }

    public boolean getOpenHomeEnableGapless() {
        return openHomeEnableGapless;
    }

    public void setOpenHomeEnable(boolean openHomeEnable) {
        // The event fires before the field is assigned. Listeners therefore take the value from
        // the event, not from the getter.
        firePropertyChange("OpenHomeEnable", openHomeEnable);
        this.openHomeEnable = openHomeEnable;
    }

    public String getOpenHomeRoom() {
        return openHomeRoom;
    }

    public void setOpenHomeRoom(String openHomeRoom) {
        // For example, null or "" becomes the device's friendly name, while "Kitchen" is kept as
        // given.
        if (openHomeRoom == null || openHomeRoom.length() == 0)
            openHomeRoom = _device.getDetails().getFriendlyName();
        firePropertyChange("OpenHomeRoom", openHomeRoom);
        this.openHomeRoom = openHomeRoom;
    }

    public String getOpenHomeName() {
        return openHomeName;
    }

    public void setOpenHomeName(String openHomeName) {
        if (openHomeName == null || openHomeName.length() == 0)
            openHomeName = _device.getDetails().getFriendlyName();

        firePropertyChange("OpenHomeName", openHomeName);

        this.openHomeName = openHomeName;
    }

    public long getOpenHomeTrackId() {
        return openHomeTrackId;
    }

    public void setOpenHomeTrackId(long openHomeTrackId) {
        // No event is fired, unlike the other setters.
        this.openHomeTrackId = openHomeTrackId;
    }

    public void setOpenHomeEnableGapless(boolean openHomeEnableGapless) {
        firePropertyChange("OpenHomeEnableGapless", openHomeEnableGapless);

        this.openHomeEnableGapless = openHomeEnableGapless;
    }

    @Element(required = false)
    private String openHomeQobuzAudioQuality = "LOSSLESS";

    public String getOpenHomeQobuzAudioQuality() {
        return openHomeQobuzAudioQuality;
    }

    public void setOpenHomeQobuzAudioQuality(String openHomeQobuzAudioQuality) {
        firePropertyChange("OpenHomeQobuzAudioQuality", openHomeQobuzAudioQuality);
        this.openHomeQobuzAudioQuality = openHomeQobuzAudioQuality;
    }

    @Element(required = false)
    private String openHomeTidalAudioQuality = "LOSSLESS";

    public String getOpenHomeTidalAudioQuality() {
        return openHomeTidalAudioQuality;
    }

    public void setOpenHomeTidalAudioQuality(String openHomeTidalAudioQuality) {
        firePropertyChange("OpenHomeTidalAudioQuality", openHomeTidalAudioQuality);
        this.openHomeTidalAudioQuality = openHomeTidalAudioQuality;
    }

    @Override
    public OpenHomeDevice.Credentials loadCredentials(CredentialsProvider credentialsProvider) {
        // Returns null when no entry exists for this provider id.
        String id = credentialsProvider.getId();
        StoredCredentials storedCredentials = credentials.get(id);
        if (storedCredentials == null)
            return null;

        return storedCredentials.toCredentials();
    }

    @Override
    public void saveCredentials(CredentialsProvider credentialsProvider) {
        String id = credentialsProvider.getId();
        // Replaces any earlier entry for the same id, and every save rewrites the whole options
        // file.
        credentials.put(id, new StoredCredentials(credentialsProvider));
        Main.getInstance().getOptions().save();
    }

    @Override
    public void clearCredentials(CredentialsProvider credentialsProvider) {
        String id = credentialsProvider.getId();
        // Writes only when an entry was actually removed, so clearing an unknown id costs nothing.
        if (credentials.remove(id) != null)
            Main.getInstance().getOptions().save();
    }

    @Override
    public Object getInitParams(String serviceId) {
        // Only the "qobuz.com" service gets init parameters; every other id gets null.
        if ("qobuz.com".equals(serviceId))
            return Main.getInstance().getQobuzIds();
        return null;
    }
}
