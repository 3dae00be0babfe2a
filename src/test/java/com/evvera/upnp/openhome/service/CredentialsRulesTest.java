/*
 * Tests CredentialsService as built from its jUPnP annotations: Set and Clear must reach the
 * credentials store and each must raise the sequence number by one, unknown provider ids must fail
 * with error 800, and the provider must work against a local HTTPS API run in a child JVM.
 * credentialsService wires the service through a BaseServiceManager whose instance gets a
 * recording OpenHomeControl proxy and the store a test supplies. MapStore keeps what was saved in
 * a map keyed by provider id, so a test can read it back directly.
 */
package com.evvera.upnp.openhome.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvera.upnp.common.BaseServiceManager;
import com.evvera.upnp.openhome.OpenHomeDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assume;
import org.junit.Test;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.LocalService;

/**
 * The rules of the Credentials service: the provider list, Set/Clear through the store, the
 * sequence number, unknown ids; the Tidal provider against the API stand-in.
 */
public class CredentialsRulesTest {

    /**
     * In-memory credentials store keyed by provider id; a save replaces any earlier entry for the
     * same id, and getInitParams gives null for every key.
     */
    static class MapStore implements OpenHomeDevice.CredentialsStore {
        final Map<String, OpenHomeDevice.Credentials> stored = new HashMap<String, OpenHomeDevice.Credentials>();

        public OpenHomeDevice.Credentials loadCredentials(CredentialsProvider p) {
            return stored.get(p.getId());
        }

        public void saveCredentials(CredentialsProvider p) {
            // Copies the provider's current user name and password into a new Credentials entry,
            // which the first test reads back through stored.
            stored.put(p.getId(), new OpenHomeDevice.Credentials(p.getUserName(), p.getPassword()));
        }

        public void clearCredentials(CredentialsProvider p) {
            stored.remove(p.getId());
        }

        public Object getInitParams(String key) {
            return null;
        }
    }

    /**
     * Builds the service the way jUPnP does: the binder reads the UPnP description from
     * CredentialsService's annotations, and getImplementation obtains the instance from the
     * overridden createServiceInstance.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static CredentialsService credentialsService(final OpenHomeDevice.CredentialsStore store) {
        LocalService service = new AnnotationLocalServiceBinder().read(CredentialsService.class);
        BaseServiceManager<CredentialsService> m = new BaseServiceManager<CredentialsService>(service) {
            @Override
            protected CredentialsService createServiceInstance() {
                // The control is PlaylistRulesTest's recording proxy, whose calls are never
                // checked here; the store is whatever the caller passes, which is null in some
                // tests.
                return new CredentialsService(this, PlaylistRulesTest.Recorder.create(new PlaylistRulesTest.Recorder()), null, store);
            }
        };
        service.setManager(m);
        return m.getImplementation();
    }

    /**
     * Passes only when r throws an ActionException with code 800; returning normally reaches fail,
     * and other exceptions escape and fail the test.
     */
    static void expect800(ThrowingRunnable r) throws Exception {
        try {
            r.run();
            fail("no error");
        } catch (ActionException e) {
            assertEquals(800, e.getErrorCode());
        }
    }

    /**
     * Lambda target for expect800, needed because Runnable cannot throw checked exceptions.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void setAndClearGoThroughTheStoreAndCountChanges() throws Exception {
        MapStore store = new MapStore();
        CredentialsService service = credentialsService(store);
        // The service starts with exactly one provider id, the one used in the rest of this test.
        assertEquals("tidalhifi.com", service.ids);
        // The sequence number is read before any change, so the checks below count relative steps:
        // Set makes it seq + 1 and Clear makes it seq + 2.
        long seq = service.sequenceNumber.getValue();

        service.set("tidalhifi.com", "someone", new byte[] {9, 8, 7});
        // p is the service's live provider object, and the Clear below changes what it reports
        // without a new lookup.
        CredentialsProvider p = service.getAction("tidalhifi.com");
        assertEquals("someone", p.getUserName());
        assertArrayEquals(new byte[] {9, 8, 7}, p.getPassword());
        // The three bytes cannot be decrypted, yet the user name and raw password are still kept
        // on the provider and in the store.
        assertFalse("decryption failure reported", p.getStatus().isEmpty());
        assertEquals("someone", store.stored.get("tidalhifi.com").username);
        assertEquals(seq + 1, (long) service.sequenceNumber.getValue());

        service.clear("tidalhifi.com");
        // Clear resets the provider to an empty user name and a null password and removes the
        // entry from the store.
        assertEquals("", p.getUserName());
        assertNull(p.getPassword());
        assertTrue(store.stored.isEmpty());
        assertEquals(seq + 2, (long) service.sequenceNumber.getValue());
    }

    @Test
    public void unknownIdsAreError800() throws Exception {
        // The store is null, so each of these calls must fail on the unknown id before it could
        // use a store.
        final CredentialsService service = credentialsService(null);
        expect800(() -> service.getAction("nope.com"));
        expect800(() -> service.set("nope.com", "u", new byte[0]));
        expect800(() -> service.clear("nope.com"));
        expect800(() -> service.login("nope.com"));
        expect800(() -> service.reLogin("nope.com", "t"));
        expect800(() -> service.setEnabled("nope.com", true));
        // A null id also counts as unknown.
        expect800(() -> service.getAction(null));
    }

    @Test
    public void emptyTidalErrorBodyHasNoUserMessage() {
        // An empty error body yields no user message at all, null rather than an empty string.
        assertNull(com.evvera.tidal.TidalClient.extractUserError(""));
    }

    /**
     * The Tidal provider against the API stand-in over HTTPS on 127.0.0.1:443, in a JVM of its own
     * (TidalApiRun) whose hosts file points the API host name at 127.0.0.1 and which trusts the
     * stand-in's fresh certificate. Needs root for port 443.
     */
    @Test
    public void providerAgainstTheApiStandIn() throws Exception {
        // Assume skips the test instead of failing it when the JVM does not run as root, since
        // binding port 443 needs root.
        Assume.assumeTrue("port 443 needs root", "root".equals(System.getProperty("user.name")));
        String javaHome = System.getProperty("java.home");
        File dir = Files.createTempDirectory("tidal").toFile();
        File keyStore = new File(dir, "api.p12");
        // keytool makes an RSA key pair with a self-signed certificate naming the API host in both
        // CN and SAN; the PKCS12 file serves as the server's key store and as the child's trust
        // store.
        Process keytool = new ProcessBuilder(javaHome + "/bin/keytool", "-genkeypair", "-alias", "api", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=api.tidalhifi.com", "-ext", "SAN=dns:api.tidalhifi.com", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        // A non-zero keytool exit stops the test here, before the child JVM starts.
        assertEquals(0, keytool.waitFor());
        File hosts = new File(dir, "hosts");
        // The child resolves the API host through this file via jdk.net.hosts.file, so the
        // system's own resolver settings stay untouched.
        Files.write(hosts.toPath(), "127.0.0.1 api.tidalhifi.com\n".getBytes(StandardCharsets.US_ASCII));

        // The child uses this JVM's class path and runs TidalApiRun with the keystore path and its
        // password as arguments.
        Process run = new ProcessBuilder(Arrays.asList(javaHome + "/bin/java",
                "-Djdk.net.hosts.file=" + hosts.getPath(),
                "-Djavax.net.ssl.trustStore=" + keyStore.getPath(),
                "-Djavax.net.ssl.trustStorePassword=changeit",
                "-Djavax.net.ssl.trustStoreType=PKCS12",
                "-cp", System.getProperty("java.class.path"),
                TidalApiRun.class.getName(), keyStore.getPath(), "changeit"))
                .redirectErrorStream(true).start();
        // Standard error is merged into standard output, and reading it to the end before waitFor
        // keeps the child from blocking on a full pipe.
        String output = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(output);
        // The child's output is the failure message, so each printed failed check shows; the exit
        // code is 0 only when every check passed.
        assertEquals(output, 0, run.waitFor());
    }
}
