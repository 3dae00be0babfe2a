package com.evvera.bubbleupnpserver.server.model;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.common.utils.crypto.PasswordDeobfuscator;
import com.evvera.upnp.polling.PollingSettings;
import com.evvera.upnp.openhome.OpenHomeDevice;
import com.evvera.upnp.openhome.service.CredentialsProvider;

import java.util.HashMap;
import java.util.Map;

import org.fourthline.cling.b.d.c;
import org.simpleframework.xml.d_2;
import org.simpleframework.xml.h;
import org.simpleframework.xml.o;

@o(a = "renderer")
public class RendererDeviceOptions extends DeviceOptions implements OpenHomeDevice.CredentialsStore {

    public static RendererDeviceOptions findRendererDeviceOptions(String udn) {
        return Main.getInstance().getOptions().getRendererDeviceOptions(udn);
    }

    @d_2(c = false)
    private boolean openHomeEnable = false;
    @d_2(c = false)
    private String openHomeRoom;
    @d_2(c = false)
    private String openHomeName;
    @d_2(c = false)
    private boolean openHomeUseEventing = false;

    @d_2(c = false)
    private int openHomeTimeTaskPollingIntervalMs = PollingSettings.DEFAULT_TIME_POLLING_INTERVAL_MS;

    @h(d = "id", g = true, h = false)
    private Map<String, StoredCredentials> credentials = new HashMap<String, StoredCredentials>();

    @o(a = "credential")
    public static class StoredCredentials {
        @d_2(c = true)
        private byte[] username;
        @d_2(c = true)
        private byte[] password;

        @d_2(c = true)
        private StoredCredentials() {
        }

        public StoredCredentials(CredentialsProvider p) {
            this.username = PasswordDeobfuscator.obfuscate(p.getUserName());
            this.password = p.getPassword();
        }

        public OpenHomeDevice.Credentials toCredentials() {
            return new OpenHomeDevice.Credentials(PasswordDeobfuscator.deobfuscate(username), password);
        }
    }

    @d_2(c = false)
    private boolean openHomeEnableGapless = false;

    @d_2(c = false)
    private long openHomeTrackId;

    public RendererDeviceOptions() {
    }

    public RendererDeviceOptions(c device) {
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
        firePropertyChange("OpenHomeEnable", openHomeEnable);
        this.openHomeEnable = openHomeEnable;
    }

    public String getOpenHomeRoom() {
        return openHomeRoom;
    }

    public void setOpenHomeRoom(String openHomeRoom) {
        if (openHomeRoom == null || openHomeRoom.length() == 0)
            openHomeRoom = _device.getDetails().b();
        firePropertyChange("OpenHomeRoom", openHomeRoom);
        this.openHomeRoom = openHomeRoom;
    }

    public String getOpenHomeName() {
        return openHomeName;
    }

    public void setOpenHomeName(String openHomeName) {
        if (openHomeName == null || openHomeName.length() == 0)
            openHomeName = _device.getDetails().b();

        firePropertyChange("OpenHomeName", openHomeName);

        this.openHomeName = openHomeName;
    }

    public long getOpenHomeTrackId() {
        return openHomeTrackId;
    }

    public void setOpenHomeTrackId(long openHomeTrackId) {
        this.openHomeTrackId = openHomeTrackId;
    }

    public void setOpenHomeEnableGapless(boolean openHomeEnableGapless) {
        firePropertyChange("OpenHomeEnableGapless", openHomeEnableGapless);

        this.openHomeEnableGapless = openHomeEnableGapless;
    }

    @d_2(c = false)
    private String openHomeQobuzAudioQuality = "LOSSLESS";

    public String getOpenHomeQobuzAudioQuality() {
        return openHomeQobuzAudioQuality;
    }

    public void setOpenHomeQobuzAudioQuality(String openHomeQobuzAudioQuality) {
        firePropertyChange("OpenHomeQobuzAudioQuality", openHomeQobuzAudioQuality);
        this.openHomeQobuzAudioQuality = openHomeQobuzAudioQuality;
    }

    @d_2(c = false)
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
        String id = credentialsProvider.getId();
        StoredCredentials storedCredentials = credentials.get(id);
        if (storedCredentials == null)
            return null;

        return storedCredentials.toCredentials();
    }

    @Override
    public void saveCredentials(CredentialsProvider credentialsProvider) {
        String id = credentialsProvider.getId();
        credentials.put(id, new StoredCredentials(credentialsProvider));
        Main.getInstance().getOptions().save();
    }

    @Override
    public void clearCredentials(CredentialsProvider credentialsProvider) {
        String id = credentialsProvider.getId();
        if (credentials.remove(id) != null)
            Main.getInstance().getOptions().save();
    }

    @Override
    public Object getInitParams(String serviceId) {
        if ("qobuz.com".equals(serviceId))
            return Main.getInstance().getQobuzIds();
        return null;
    }
}
