/*
 * Checks Options: loading from a data directory, args4j parsing of command-line flags, and commit,
 * which writes the settings file that the next load reads. The parse helper performs those three
 * steps in that order, and each test works on a fresh TemporaryFolder directory, so tests share no
 * settings. The other tests cover defaults, refused arguments, context-path joining, LAN versus
 * remote addresses and which transcoding kinds the FFmpeg capability flags turn on.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

public class OptionsTest {
    /**
     * JUnit creates the folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Saved settings load first and command-line arguments override them; a CmdLineException
     * propagates before commit runs.
     */
    private Options parse(File dataDir, String... args) throws CmdLineException {
        Options options = Options.load(dataDir.getAbsolutePath());
        new CmdLineParser(options).parseArgument(args);
        options.commit();
        return options;
    }

    @Test
    public void commandLineSettingIsSavedAndReadAtNextStart() throws Exception {
        File dataDir = tmp.newFolder();
        // -disableAutoUpdate takes no value, so its presence alone sets the flag.
        Options options = parse(dataDir, "-dataDir", dataDir.getPath(), "-httpPort", "58123", "-logLevel", "FINE", "-disableAutoUpdate");
        assertEquals(58123, options.getHttpPort());
        assertTrue(new File(dataDir, Options.CONFIGURATION_FILE).exists());

        // With no arguments, the values can only come from the file the first commit wrote; the
        // HTTPS port was never given and stays 58051.
        Options next = parse(dataDir);
        assertEquals(58123, next.getHttpPort());
        assertEquals(Level.FINE, next.getLogLevel());
        assertTrue(next.getDisableAutoUpdate());
        assertEquals(58051, next.getHttpsPort());
    }

    @Test
    public void defaultsWithoutSettingsFile() throws Exception {
        // A new folder has no settings file, so every value is a default and the FFmpeg directory
        // and LAN address are unset.
        Options options = parse(tmp.newFolder());
        assertEquals(58050, options.getHttpPort());
        assertEquals("/", options.getWebContextPath());
        assertEquals(Level.INFO, options.getLogLevel());
        assertEquals(300, options.getDiscoveryMaintenanceInterval());
        assertNull(options.getFFMpegDirFile());
        assertNull(options.getLANIPAddress());
    }

    @Test
    public void unreadableSettingsFileGivesDefaults() throws Exception {
        File dataDir = tmp.newFolder();
        // A cut-off XML document: load must not throw and falls back to the default port 58050.
        Files.write(new File(dataDir, Options.CONFIGURATION_FILE).toPath(), "<configuration><httpPort>x".getBytes());
        assertEquals(58050, Options.load(dataDir.getPath()).getHttpPort());
    }

    @Test
    public void badOptionsAreRefused() throws Exception {
        File dataDir = tmp.newFolder();
        // An unknown flag, a non-numeric port, a flag missing its value and a log level name that
        // is not a Level.
        for (String[] args : new String[][]{{"-noSuchOption"}, {"-httpPort", "notANumber"}, {"-httpPort"}, {"-logLevel", "LOUD"}}) {
            try {
                parse(dataDir, args);
                // Reached only if parse did not throw.
                fail("accepted " + String.join(" ", args));
            } catch (CmdLineException expected) {
            }
        }
    }

    @Test
    public void contextPath() throws Exception {
        Options root = parse(tmp.newFolder());
        // With the default root path a path comes back unchanged.
        assertEquals("/stream", root.makeContextPath("/stream"));
        assertEquals("/", root.makeContextPath("/"));

        // The given path becomes /media, with a leading slash and without the trailing one.
        // Joining prefixes it, and joining the root gives /media alone rather than /media/.
        Options ctx = parse(tmp.newFolder(), "-webContextPath", "media/");
        assertEquals("/media", ctx.getWebContextPath());
        assertEquals("/media/stream", ctx.makeContextPath("/stream"));
        assertEquals("/media", ctx.makeContextPath("/"));
    }

    @Test
    public void remoteAddressesAreThoseOutsideTheLan() throws Exception {
        Options options = parse(tmp.newFolder());
        // The discovered address and a 24-bit mask define the LAN: a host differing only in the
        // last octet is local, one with a different third octet is remote, as is an outside
        // address, and loopback is not remote.
        options.setDiscoveredLANIPAddress("10.88.2.1");
        options.setNetmask("255.255.255.0");
        assertFalse(options.isRemoteIPAddress("10.88.2.77"));
        assertFalse(options.isRemoteIPAddress("127.0.0.1"));
        assertTrue(options.isRemoteIPAddress("10.88.3.77"));
        assertTrue(options.isRemoteIPAddress("203.0.113.5"));

        // An address given on the command line wins over the discovered one.
        Options given = parse(tmp.newFolder(), "-lanIPAddress", "192.168.1.10");
        given.setDiscoveredLANIPAddress("10.88.2.1");
        assertEquals("192.168.1.10", given.getLANIPAddress());
    }

    @Test
    public void transcodingAvailabilityFollowsTheFfmpegFlags() throws Exception {
        Options options = parse(tmp.newFolder());
        // Without capability flags nothing can be transcoded.
        assertFalse(options.isAudioTranscodingAvailable());

        // FFmpeg plus an MP3 encoder gives audio but not Ogg or video.
        options.setFFMPEGCapabilities(FFMPEGCapabilities.FFMPEG_FOUND | FFMPEGCapabilities.MP3_ENCODER);
        assertTrue(options.isAudioTranscodingAvailable());
        assertFalse(options.isOggTranscodingAvailable());
        assertFalse(options.isVideoTranscodingAvailable());

        // These five flags together turn on video but not Matroska; adding the Matroska encoder
        // flag turns it on too.
        int video = FFMPEGCapabilities.FFMPEG_FOUND | FFMPEGCapabilities.H264_ENCODER | FFMPEGCapabilities.MPEGTS_ENCODER
                | FFMPEGCapabilities.SUPPORTS_CODEC_OPTION | FFMPEGCapabilities.EXPERIMENTAL_AAC_ENCODER;
        options.setFFMPEGCapabilities(video);
        assertTrue(options.isVideoTranscodingAvailable());
        assertFalse(options.isMatroskaTranscodingAvailable());
        options.setFFMPEGCapabilities(video | FFMPEGCapabilities.MATROSKA_ENCODER);
        assertTrue(options.isMatroskaTranscodingAvailable());

        // The disabled flag replaces the earlier flags, leaving neither audio nor video available.
        options.setFFMPEGCapabilities(FFMPEGCapabilities.FFMPEG_DISABLED);
        assertFalse(options.isAudioTranscodingAvailable());
        assertFalse(options.isVideoTranscodingAvailable());
    }
}
