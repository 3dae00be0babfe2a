package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.*;
import java.util.Collections;
import java.util.concurrent.*;

import org.junit.Assume;
import org.junit.Test;
import org.jupnp.UpnpService;
import org.jupnp.model.types.UDN;

import standin.igd.IGDStandIn;
import standin.renderer.AVRendererStandIn;

// The program as it starts (mainLauncher), beside the IGD and AV renderer stand-ins;
// multicasts: only beside a 10.88.x.x address (test namespace). Runs once per JVM: ends with restart(),
// since kill() leaves _shutdown set (and halts the JVM if the teardown is slow).
public class MainLauncherTest {
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++)
            Thread.sleep(200);
        assertTrue(done.call());
    }

    @Test
    public void startDiscoverMapStop() throws Exception {
        String iface = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (iface == null && ni.isUp() && a instanceof Inet4Address && a.getHostAddress().startsWith("10.88."))
                    iface = ni.getName();
        Assume.assumeTrue("multicasts: needs a test network namespace", iface != null);
        System.setProperty("org.jupnp.network.useInterfaces", iface);
        System.setProperty("jacra.reportUrl", "http://127.0.0.1:9/report");
        String dir = Files.createTempDirectory("main").toString();
        String key = "TCP:58190";

        UpnpService igdSide = AVRendererStandIn.startUpnpService(), rendererSide = AVRendererStandIn.startUpnpService();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            igdSide.getRegistry().addDevice(IGDStandIn.createDevice());
            Future<Integer> run = executor.submit(() -> Main.mainLauncher(new String[]{"-dataDir", dir, "-httpPort", "58190", "-disableAddIptableRules", "true", "-discoveryMaintenanceInterval", "1"}));
            await(() -> run.isDone() || Main.getStartedUrl() != null);
            assertNotNull(Main.getStartedUrl());

            // HTTP answers, log file in the data dir, settings saved
            HttpURLConnection c = (HttpURLConnection) new URL(Main.getStartedUrl() + "/streamstats").openConnection();
            assertEquals(200, c.getResponseCode());
            File[] logs = new File(dir).listFiles((d, n) -> n.endsWith(".log.0")); // FileHandler count 2: generation 0
            assertEquals(1, logs.length);
            assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("bind interface"));
            assertEquals(58190, Options.load(dir).getHttpPort());

            // the HTTP port mapped on the IGD to the LAN address
            await(() -> IGDStandIn.WANIPConnectionService.mappings.containsKey(key));
            assertTrue(IGDStandIn.WANIPConnectionService.mappings.get(key).startsWith(Main.getInstance().getOptions().getLANIPAddress() + ":58190 "));

            // the renderer is listed, and dropped when it leaves
            AVRendererStandIn renderer = new AVRendererStandIn("Listed Renderer", new UDN("main-renderer"));
            rendererSide.getRegistry().addDevice(renderer.device);
            ClientDeviceDiscovery discovery = Main.getInstance().getBridge().getDeviceDiscovery();
            await(() -> discovery.getRendererById("main-renderer") != null);
            assertTrue(discovery.getRenderers().contains(discovery.getRendererById("main-renderer")));
            rendererSide.getRegistry().removeDevice(renderer.device);
            await(() -> discovery.getRendererById("main-renderer") == null);
            // ... and the maintenance task drops one whose description stops answering (no byebye)
            rendererSide.getRegistry().addDevice(new AVRendererStandIn("Silent Renderer", new UDN("main-silent")).device);
            await(() -> discovery.getRendererById("main-silent") != null);
            rendererSide.getRouter().shutdown();
            await(() -> discovery.getRendererById("main-silent") == null);

            // restart ends the main loop, mainLauncher returns the code; the mapping is taken back
            Main.restart(1, "test");
            assertEquals(1, (int) run.get(60, TimeUnit.SECONDS));
            assertNull(Main.getStartedUrl());
            assertFalse(IGDStandIn.WANIPConnectionService.mappings.containsKey(key));
        } finally {
            Main.restart(1, "test");
            executor.shutdown();
            for (UpnpService s : new UpnpService[]{rendererSide, igdSide})
                s.shutdown();
            for (String name : new String[]{"_instance", "_options"}) {
                Field f = Main.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }
}
