/*
 * Checks the parsers NetworkUtils uses to find the default route, from /proc/net/route text and
 * from netstat output on macOS and Windows, together with address formatting and parsing and the
 * arithmetic that turns a prefix length into a netmask. Every route table is a literal string, so
 * the tests run the same on any OS.
 */
package com.evvera.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NetworkUtilsRouteTest {

    /**
     * Header, then two default routes (destination and mask all zero) with metrics 600 and 100,
     * then a subnet route that is not a default.
     */
    private static final String PROC_NET_ROUTE =
            "Iface\tDestination\tGateway \tFlags\tRefCnt\tUse\tMetric\tMask\t\tMTU\tWindow\tIRTT\n"
            + "wlan0\t00000000\t0101A8C0\t0003\t0\t0\t600\t00000000\t0\t0\t0\n"
            + "eth0\t00000000\t0102A8C0\t0003\t0\t0\t100\t00000000\t0\t0\t0\n"
            + "eth0\t0002A8C0\t00000000\t0001\t0\t0\t100\t00FFFFFF\t0\t0\t0\n";

    @Test
    public void procNetRouteGivesTheDefaultRouteOfLowestMetric() {
        NetworkUtils.DefaultRoute route = NetworkUtils.parseProcNetRoute(PROC_NET_ROUTE);
        // For /proc input the local address comes out as the interface name; the test expects the
        // metric-100 route over the metric-600 one.
        assertEquals("eth0", route.getLocalAddress());
        assertEquals("192.168.2.1", route.getGatewayAddress());
    }

    @Test
    public void procNetRouteSkipsRoutesThatAreDownOrNotDefault() {
        // The first row is a default route whose flags lack the up bit (1, RTF_UP in Linux route
        // flags); the second is up but is a subnet route, so nothing qualifies.
        String table = "Iface\tDestination\tGateway \tFlags\tRefCnt\tUse\tMetric\tMask\t\tMTU\tWindow\tIRTT\n"
                + "eth0\t00000000\t0102A8C0\t0002\t0\t0\t0\t00000000\t0\t0\t0\n"
                + "eth0\t0002A8C0\t00000000\t0001\t0\t0\t0\t00FFFFFF\t0\t0\t0\n";
        assertNull(NetworkUtils.parseProcNetRoute(table));
        // Empty input also gives null rather than an exception.
        assertNull(NetworkUtils.parseProcNetRoute(""));
    }

    @Test
    public void netstatOfMacAndWindows() {
        // On macOS the default route is the row whose destination reads default; the link# row is
        // a subnet and is ignored.
        String mac = "Routing tables\n\nInternet:\nDestination        Gateway            Flags        Netif Expire\n"
                + "default            10.0.1.1           UGScg          en0\n"
                + "10.0.1/24          link#6             UCS            en0      !\n";
        NetworkUtils.DefaultRoute route = NetworkUtils.parseNetstatRoutes(mac);
        assertEquals("en0", route.getLocalAddress());
        assertEquals("10.0.1.1", route.getGatewayAddress());

        String windows = "IPv4 Route Table\n===\nActive Routes:\nNetwork Destination        Netmask          Gateway       Interface  Metric\n"
                + "          0.0.0.0          0.0.0.0      192.168.0.1    192.168.0.20     25\n"
                + "        127.0.0.0        255.0.0.0         On-link         127.0.0.1    331\n";
        route = NetworkUtils.parseNetstatRoutes(windows);
        assertEquals("192.168.0.20", route.getLocalAddress());
        assertEquals("192.168.0.1", route.getGatewayAddress());

        // A table with no default row gives null.
        assertNull(NetworkUtils.parseNetstatRoutes("Destination Gateway\n10.0.1/24 link#6 UCS en0\n"));
    }

    // the netmask that Main makes from an interface's prefix length
    private static String netmaskOfPrefix(short mask) {
        // The shift is done in int: for 24, (1 << 24) - 1 = 0x00FFFFFF and shifted left by 8 gives
        // 0xFFFFFF00, which is negative as an int and widens to a long with the high 32 bits set.
        long netmask = ((1 << mask) - 1) << (32 - mask);
        // Masking to 32 bits removes the sign bits the widening added, so 24 gives 0xFFFFFF00.
        netmask = netmask & 0xFFFFFFFFL;
        return NetworkUtils.formatAddress(netmask);
    }

    @Test
    public void netmaskFromPrefixLength() {
        assertEquals("255.255.255.0", netmaskOfPrefix((short) 24));
        assertEquals("255.255.0.0", netmaskOfPrefix((short) 16));
        assertEquals("255.255.255.252", netmaskOfPrefix((short) 30));
        assertEquals("255.0.0.0", netmaskOfPrefix((short) 8));
        assertEquals("0.0.0.0", NetworkUtils.formatAddress(0));
        // formatAddress prints the most significant byte first.
        assertEquals("10.88.2.1", NetworkUtils.formatAddress(0x0A580201L));
    }

    @Test
    public void parseIPv4Address() {
        // An octet above 127 is a negative Java byte, hence the cast in the expected array.
        assertArrayEquals(new byte[]{10, 88, 2, (byte) 200}, NetworkUtils.parseIPv4Address("10.88.2.200"));
        // The OrNull variant gives null for too few parts, an octet above 255, and null input.
        assertNull(NetworkUtils.parseIPv4AddressOrNull("10.88.2"));
        assertNull(NetworkUtils.parseIPv4AddressOrNull("10.88.2.256"));
        assertNull(NetworkUtils.parseIPv4AddressOrNull(null));
        // MediaHttpServer resolves a host name when the parse throws
        try {
            // The throwing variant throws IllegalArgumentException for a host name instead of
            // resolving it.
            NetworkUtils.parseIPv4Address("host.example");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
