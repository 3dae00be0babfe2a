package com.evvera.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.jupnp.util.OS;

public class NetworkUtils {
	private static final Logger log = Logger.getLogger(NetworkUtils.class.getName());

	public static final boolean isAndroid = "Dalvik".equals(System.getProperty("java.vm.name"));

	/**
	 * The default route of the OS routing table: the gateway's address and the local end of the
	 * route (the interface name on Linux and macOS, the interface's address on Windows).
	 */
	public static class DefaultRoute {
		private final String localAddress;
		private final String gatewayAddress;

		public DefaultRoute(String localAddress, String gatewayAddress) {
			this.localAddress = localAddress;
			this.gatewayAddress = gatewayAddress;
		}

		public String getLocalAddress() {
			return localAddress;
		}

		public String getGatewayAddress() {
			return gatewayAddress;
		}

		@Override
		public String toString() {
			return String.format("gateway: %s, local: %s", gatewayAddress, localAddress);
		}
	}

	/**
	 * Reads the default route from /proc/net/route on Linux, from "netstat -rn" elsewhere.
	 * Throws when there is none.
	 */
	public static DefaultRoute getDefaultRoute() throws IOException {
		DefaultRoute route;
		File procRoute = new File("/proc/net/route");
		if (procRoute.exists()) {
			route = parseProcNetRoute(inputStreamToString(new FileInputStream(procRoute)));
		} else {
			Process process = new ProcessBuilder("netstat", "-rn").redirectErrorStream(true).start();
			route = parseNetstatRoutes(inputStreamToString(process.getInputStream()));
		}
		if (route == null) {
			throw new IOException("no default route");
		}
		return route;
	}

	/**
	 * The default route (destination and mask 0, route up) of lowest metric in the text of
	 * /proc/net/route, whose addresses are little-endian hex; null when there is none.
	 */
	public static DefaultRoute parseProcNetRoute(String table) {
		DefaultRoute best = null;
		long bestMetric = Long.MAX_VALUE;
		String[] lines = table.split("\\r?\\n");
		for (int i = 1; i < lines.length; i++) {
			String[] fields = lines[i].trim().split("\\s+");
			if (fields.length < 8)
				continue;
			try {
				long destination = Long.parseLong(fields[1], 16);
				long gateway = Long.parseLong(fields[2], 16);
				int flags = Integer.parseInt(fields[3], 16);
				long metric = Long.parseLong(fields[6]);
				long mask = Long.parseLong(fields[7], 16);
				if (destination != 0 || mask != 0 || (flags & 1) == 0)
					continue;
				if (metric < bestMetric) {
					bestMetric = metric;
					best = new DefaultRoute(fields[0], formatAddress(Long.reverseBytes(gateway) >>> 32));
				}
			} catch (NumberFormatException e) {
				log.fine("skipped route line: " + lines[i]);
			}
		}
		return best;
	}

	/**
	 * The default route in the output of "netstat -rn": "default gateway flags ... interface"
	 * (macOS, BSD) or "0.0.0.0 0.0.0.0 gateway interface-address metric" (Windows); null when
	 * there is none.
	 */
	public static DefaultRoute parseNetstatRoutes(String output) {
		for (String line : output.split("\\r?\\n")) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length >= 4 && fields[0].equals("default") && parseIPv4AddressOrNull(fields[1]) != null) {
				return new DefaultRoute(fields[fields.length - 1], fields[1]);
			}
			if (fields.length >= 4 && fields[0].equals("0.0.0.0") && fields[1].equals("0.0.0.0")
					&& parseIPv4AddressOrNull(fields[2]) != null) {
				return new DefaultRoute(fields[3], fields[2]);
			}
		}
		return null;
	}

	/**
	 * On Linux, lets TCP connections to address:port in through iptables (the rule is inserted
	 * when "iptables -C" does not find it). Failures are logged.
	 */
	public static void addIptableRules(String address, int port) {
		if (!OS.checkForLinux() || address == null)
			return;
		List<String> rule = Arrays.asList("INPUT", "-d", address, "-p", "tcp", "--dport", String.valueOf(port), "-j", "ACCEPT");
		try {
			if (runIptables("-C", rule) == 0) {
				log.info(String.format(Locale.ROOT, "iptables rule already present for %s:%d", address, port));
				return;
			}
			int exitCode = runIptables("-I", rule);
			if (exitCode == 0)
				log.info(String.format(Locale.ROOT, "added iptables rule for %s:%d", address, port));
			else
				log.warning(String.format(Locale.ROOT, "iptables failed (exit code %d) for %s:%d", exitCode, address, port));
		} catch (IOException e) {
			log.warning("cannot run iptables: " + e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static int runIptables(String command, List<String> rule) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add("iptables");
		cmd.add(command);
		cmd.addAll(rule);
		Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String output = inputStreamToString(process.getInputStream());
		int exitCode = process.waitFor();
		if (exitCode != 0 && !command.equals("-C"))
			log.warning("iptables: " + output.trim());
		return exitCode;
	}

	/**
	 * Dotted form of a 32-bit IPv4 address held in the low bits: 0xFFFFFF00L gives
	 * "255.255.255.0".
	 */
	public static String formatAddress(long address) {
		return String.format(Locale.ROOT, "%d.%d.%d.%d", (address >> 24) & 0xFF, (address >> 16) & 0xFF, (address >> 8) & 0xFF, address & 0xFF);
	}

	/**
	 * The 4 bytes of a dotted IPv4 address; IllegalArgumentException when the string is not one (a
	 * caller then resolves it as a host name).
	 */
	public static byte[] parseIPv4Address(String address) {
		byte[] bytes = parseIPv4AddressOrNull(address);
		if (bytes == null)
			throw new IllegalArgumentException("not an IPv4 address: " + address);
		return bytes;
	}

	/**
	 * The 4 bytes of a dotted IPv4 address, null when the string is not one.
	 */
	public static byte[] parseIPv4AddressOrNull(String address) {
		if (address == null)
			return null;
		String[] parts = address.split("\\.", -1);
		if (parts.length != 4)
			return null;
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			if (parts[i].isEmpty() || parts[i].length() > 3)
				return null;
			for (char c : parts[i].toCharArray()) {
				if (c < '0' || c > '9')
					return null;
			}
			int value = Integer.parseInt(parts[i]);
			if (value > 255)
				return null;
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	/**
	 * Reads the stream to its end as UTF-8 and closes it.
	 */
	public static String inputStreamToString(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			is.close();
		}
	}

	/**
	 * True for a literal IP address (IPv4, or IPv6 with or without brackets) on the local network:
	 * private (site-local), link-local or loopback. Host names are not resolved and give false.
	 */
	public static boolean isLocalAddress(String host) {
		if (host == null)
			return false;

		if (host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);

		byte[] bytes = parseIPv4AddressOrNull(host);
		try {
			InetAddress address;
			if (bytes != null)
				address = InetAddress.getByAddress(bytes);
			else if (host.indexOf(':') != -1)
				address = InetAddress.getByName(host); // IPv6 literal: parsed, never looked up
			else
				return false;
			return address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress();
		} catch (IOException e) {
			return false;
		}
	}
}
