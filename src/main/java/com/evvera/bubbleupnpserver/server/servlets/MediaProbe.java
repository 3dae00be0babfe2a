/*
 * Works out stream details for a media URL and runs ffmpeg jobs for the servlets. getMediaInfo
 * caches results per URL and calls probeMedia under the class lock. probeMedia tries the response
 * content type first, then a local ffprobe when the capabilities flag says one was found, and
 * otherwise posts the URL to a remote probe service. Both local process runners start the process,
 * hand it to a drainer on the shared pool, read its standard output, wait for exit, and destroy it
 * and close its streams in finally. getL16Args and formatTimestamp are standalone helpers.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import org.apache.http.client.ClientProtocolException;
import com.evvera.bubbleupnpserver.server.ExternalConnectivity;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.utils.FlagHelper;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.NetworkUtils;
import com.evvera.common.utils.ParseUtils;
import com.evvera.common.utils.ProcessStreamConsumer;
import com.evvera.upnp.media.ProbeResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.io.EofException;
import org.jupnp.util.MimeType;
import org.jupnp.util.io.IO;

public class MediaProbe {
	private static final Logger log = Logger
			.getLogger(MediaProbe.class.getName());

	/**
	 * Shared pool running the process drainers of both transcode and probeWithFFprobe; a cached
	 * pool reuses idle threads and adds new ones as needed, so concurrent jobs do not wait on each
	 * other's drainers.
	 */
	private static ExecutorService ffmpegExecutor = Executors
			.newCachedThreadPool();
	/**
	 * Answer of the external connectivity test, null until probeInCloud first needs it; it is only
	 * reached through getMediaInfo's class lock, so the test runs once and its answer is reused,
	 * whether true or false.
	 */
	private static Boolean externalConnectivity;
	/**
	 * Probe results keyed by the exact URL string; a plain HashMap is enough because only the
	 * synchronized getMediaInfo reads or writes it, and nothing here removes entries.
	 */
	private static Map<String, ProbeResult> probeCache = new HashMap<String, ProbeResult>();

	/**
	 * Runs ffmpeg and copies its standard output into outputStream when one is given; returns
	 * false only when ffmpeg exits with a non-zero code, while an aborted client (EofException),
	 * other I/O errors and interruption all return true after logging.
	 */
	public static boolean transcode(List<String> commandLine,
			OutputStream outputStream) throws IOException {
		boolean success = false;
		long startTime = System.currentTimeMillis();

		final Process ffmpeg = new ProcessBuilder(commandLine).start();
		log.info("ffmpeg process started: " + StringUtils.join(commandLine, " "));
		ProcessStreamConsumer ffmpegDrainer = new ProcessStreamConsumer(ffmpeg);
		ffmpegExecutor.execute(ffmpegDrainer);

		try {
			if (outputStream != null) {
				IO.copy(ffmpeg.getInputStream(), outputStream);
			}

			int ret;

			ret = ffmpeg.waitFor();
			success = (ret == 0);
			if (success) {
				log.info(String.format("finished transcoding in %d ms",
						System.currentTimeMillis() - startTime));
			} else {
				log.warning(String.format("ffmpeg error exit code=%d", ret));
				logFfmpegOutput(ffmpegDrainer);
			}
		} catch (EofException e) {
			success = true;
			log.info("finished transcoding (aborted)");
		} catch (IOException e) {
			success = true;
			log.warning("error while transcoding: " + e);
			logFfmpegOutput(ffmpegDrainer);
		} catch (InterruptedException e) {
			success = true;
			log.warning("ffmpeg interrupted");
		} finally {
			// Destroying in finally also stops ffmpeg when the copy to the client ends early, so
			// the process is not left running with nobody reading its output.
			ffmpeg.destroy();
			IOUtils.closeQuietly(ffmpeg.getInputStream());
			IOUtils.closeQuietly(ffmpeg.getOutputStream());
			IOUtils.closeQuietly(ffmpeg.getErrorStream());
		}

		return success;
	}

	/**
	 * Collects the response body as a string like its parent and also records the StreamSeekable
	 * header; seekable stays null when the header is absent, and Boolean.valueOf gives true only
	 * for "true" in any letter case.
	 */
	static class SeekableResponseHandler extends org.apache.http.impl.client.BasicResponseHandler {
		Boolean seekable = null;

		public Boolean getSeekable() {
			return seekable;
		}

		@Override
		public String handleResponse(org.apache.http.HttpResponse response) throws IOException {
			org.apache.http.Header seekableHeader = response.getFirstHeader("StreamSeekable");
			if (seekableHeader != null) {
				seekable = Boolean.valueOf(seekableHeader.getValue());
			}

			return super.handleResponse(response);
		}
	}

	/**
	 * Returns ffprobe's format and stream output as UTF-8 text together with the seekable answer.
	 * When the seekable capability flag is set, seekability is first checked over HTTP and passed
	 * as -seekable 1 or 0; otherwise seekable stays null. A non-zero exit throws IOException.
	 */
	public static ProbeResult probeWithFFprobe(final String mediaUrl,
			int timeoutMs) throws IOException {
		List<String> commandLine = new ArrayList<>();
		commandLine.add("ffprobe");
		commandLine.add("-show_format");
		commandLine.add("-show_streams");

		Boolean seekable = null;

		Options options = Main.getInstance().getOptions();
		if (FlagHelper.hasFlag(
				options.getFFMPEGCapabilities(),
				FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION)) {
			seekable = HttpUtils.isSeekable(Main.getInstance()
					.getHttpClient(), mediaUrl, timeoutMs);
			commandLine.add("-seekable");
			commandLine.add(seekable ? "1" : "0");
		}

		commandLine.add("-i");
		commandLine.add(mediaUrl);

		final Process ffprobe = new ProcessBuilder(commandLine).start();
		log.info(String.format(Locale.ROOT, "ffprobe process started, timeout: %d ms: %s",
				timeoutMs, StringUtils.join(commandLine, " ")));
		ProcessStreamConsumer ffprobeDrainer = new ProcessStreamConsumer(ffprobe);
		ffmpegExecutor.execute(ffprobeDrainer);

		// kills ffprobe if it has not finished within the timeout
		ScheduledExecutorService ffprobeKiller = Executors
				.newSingleThreadScheduledExecutor();
		// The killer destroys the process once timeoutMs passes, which ends the read of standard
		// output below and lets waitFor return, so a hanging ffprobe cannot block the caller
		// indefinitely.
		ScheduledFuture<?> future = ffprobeKiller.schedule(new Runnable() {
			@Override
			public void run() {
				ffprobe.destroy();
				log.warning("force killed unresponding ffprobe process");
			}

		}, timeoutMs, TimeUnit.MILLISECONDS);
		try {
			String resultString;
			int ret;

			// Standard output is read to its end before waitFor so ffprobe cannot stall on a full
			// output pipe while this thread waits for it to exit.
			byte[] ffprobeBytes = IO.readBytes(ffprobe.getInputStream());
			resultString = new String(ffprobeBytes, "UTF-8");

			ret = ffprobe.waitFor();
			if (ret != 0) {
				String msg = String.format("ffprobe error exit code=%d", ret);
				log.warning(msg);
				logFfmpegOutput(ffprobeDrainer);
				throw new IOException(msg);
			}
			log.info("ffprobe finished");
			return new ProbeResult(mediaUrl, resultString, seekable);
		} catch (InterruptedException e) {
			throw new InterruptedIOException("ffprobe interrupted");
		} finally {
			// Each call creates its own killer executor, so cancelling the scheduled kill and
			// shutting the executor down is what lets its thread end after every probe.
			future.cancel(true);
			ffprobeKiller.shutdown();
			ffprobe.destroy();
			IOUtils.closeQuietly(ffprobe.getInputStream());
			IOUtils.closeQuietly(ffprobe.getOutputStream());
			IOUtils.closeQuietly(ffprobe.getErrorStream());
		}
	}

	/**
	 * Returns the cached result or probes and stores it. The whole probe runs under the class
	 * lock, so only one probe runs at a time and other callers wait. A probe that throws stores
	 * nothing, so the next call tries again.
	 */
	public static synchronized ProbeResult getMediaInfo(final String mediaUrl)
			throws IOException {
		ProbeResult result = probeCache.get(mediaUrl);
		if (result == null) {
			result = probeMedia(mediaUrl);
			probeCache.put(mediaUrl, result);
		}
		return result;
	}

	/**
	 * Builds a result from the Content-Type header alone for raw audio/L16, whose parameters carry
	 * the rate and channel count. Returns null when there is no header, it does not parse, or it
	 * is another type, so probeMedia falls back to ffprobe. For example, "audio/L16;rate=48000"
	 * gives rate 48000 and the default 2 channels.
	 */
	private static ProbeResult probeMimeType(final String mediaUrl,
			int timeoutMs) throws ClientProtocolException {
		String contentType = HttpUtils.getContentType(Main.getInstance()
				.getHttpClient(), mediaUrl, timeoutMs);
		if (contentType == null) {
			return null;
		}
		log.info("Content-Type: " + contentType);

		MimeType mimeType;
		try {
			mimeType = MimeType.valueOf(contentType);
		} catch (IllegalArgumentException e) {
			log.warning("invalid mime-type: " + e);
			return null;
		}

		if (mimeType.isCompatible(MimeType.valueOf("audio/L16"))) {
			Integer rate = ParseUtils.parseInteger(mimeType.getParameters()
					.get("rate"));
			if (rate == null) {
				log.warning("no rate parameter for audio/L16, using 44100");
				rate = 44100;
			}

			Integer channels = ParseUtils.parseInteger(mimeType.getParameters()
					.get("channels"));
			if (channels == null) {
				channels = 2;
				log.warning("no channels parameter for audio/L16, using 2");
			}

			log.info(String.format(Locale.US, "probe info: L16, rate=%d, channels=%d",
					rate, channels));
			return new ProbeResult(mediaUrl, rate, channels);
		}

		return null;
	}

	private static ProbeResult probeMedia(final String mediaUrl)
			throws IOException {
		// The option is in seconds; for example 10 gives 10000 ms, used for the HTTP checks, the
		// ffprobe kill and the remote call.
		int timeoutMs = Main.getInstance().getOptions()
				.getFFProbeTimeoutSec() * 1000;

		ProbeResult probeResult = probeMimeType(mediaUrl, timeoutMs);
		if (probeResult != null) {
			return probeResult;
		}

		if (FlagHelper.hasFlag(
				Main.getInstance().getOptions()
						.getFFMPEGCapabilities(),
				FFMPEGCapabilities.FFPROBE_FOUND)) {
			return probeWithFFprobe(mediaUrl, timeoutMs);
		}

		log.warning("calling ffprobe in the cloud");
		return probeInCloud(mediaUrl, timeoutMs);
	}

	/**
	 * Posts the media URL as the request body to the remote probe service, with the timeout both
	 * in the query and on the request. The reply's StreamSeekable header gives the seekable value,
	 * and the result keeps the original URL even when a proxied one was sent.
	 */
	private static ProbeResult probeInCloud(final String mediaUrl,
			int timeoutMs) throws IOException {

		String cloudMediaUrl = mediaUrl;

		// a local media url is not reachable by the cloud service: expose it through the WAN stream proxy
		if (NetworkUtils.isLocalAddress(new URL(mediaUrl).getHost())) {
			// The test runs on the first local URL that needs it; its answer, good or bad, is kept
			// for later calls.
			if (externalConnectivity == null) {
				String status = ExternalConnectivity
						.doExternalConnectivityTest("http"); //$NON-NLS-1$
				if ("200".equals(status)) { // success
					externalConnectivity = true;
					log.info("external connectivity ok");
				} else {
					externalConnectivity = false;
					log.info("external connectivity ko: " + status);
				}
			}

			if (!externalConnectivity) {
				throw new IOException("no external connectivity");
			}
			final Options options = Main.getInstance().getOptions();
			String host = options.getWANHostname();
			int port = options.getHttpPort();

			// The replacement is built from the original URL and points at this server's own
			// stream proxy under the WAN hostname and HTTP port, so the remote service fetches the
			// media through this server.
			String contextPath = options.makeContextPath("/stream"); //$NON-NLS-1$
			cloudMediaUrl = Main.getInstance().getBridge().getStreamUrlBuilder()
					.buildUrl(host, port,
							String.format("%s/%s", contextPath, "proxy"),
							mediaUrl, null, false);
			log.info(String.format("ffprobe cloud substituting %s => %s",
					mediaUrl, cloudMediaUrl));
		}
		org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost(
				String.format(Locale.ROOT, "%s/ffprobe?timeoutMs=%d",
						"https://probe-service.example:58052", timeoutMs));
		HttpUtils.setTimeout(post, timeoutMs);
		post.setEntity(new org.apache.http.entity.StringEntity(cloudMediaUrl,
				"UTF-8"));

		SeekableResponseHandler responseHandler = new SeekableResponseHandler();
		String reply = Main.getInstance().getHttpClient()
				.execute(post, responseHandler);

		return new ProbeResult(mediaUrl, reply, responseHandler.getSeekable());
	}

	public static void logFfmpegOutput(ProcessStreamConsumer ffmpegDrainer) {
		String msg = String.format("ffmpeg output: \n\n%s\n",
				ffmpegDrainer.getOutput());
		log.warning(msg);
	}

	/**
	 * Builds ffmpeg input options for a raw audio/L16 source. L16 samples are signed 16-bit
	 * big-endian, hence s16be, with rate and channels taken from the content type or defaulted to
	 * 44100 and 2. For example, "audio/L16;rate=48000;channels=1" gives -f s16be -ar 48000 -ac 1;
	 * any other or unparsable type gives an empty list.
	 */
	public static List<String> getL16Args(String mediaUrl)
			throws ClientProtocolException {
		List<String> l16Args = new ArrayList<String>();
		String contentType = HttpUtils.getContentType(Main.getInstance()
				.getHttpClient(), mediaUrl);

		try {
			MimeType mimeType = MimeType.valueOf(contentType);
			if (mimeType.isCompatible(MimeType.valueOf("audio/L16"))) {
				String rate = mimeType.getParameters().get("rate");
				if (rate == null) {
					rate = "44100";
					log.warning("no rate parameter for audio/L16, using 44100");
				}

				String channels = mimeType.getParameters().get("channels");
				if (channels == null) {
					channels = "2";
					log.warning("no channels parameter for audio/L16, using 2");
				}

				l16Args.addAll(Arrays.asList("-f", "s16be", "-ar", rate, "-ac",
						channels));
			}
		} catch (IllegalArgumentException e) {
			log.warning(String.format("invalid mime-type: %s: %s", contentType,
					e));
		}
		return l16Args;
	}

	/**
	 * Formats milliseconds as seconds.millis with at least two second digits; 61234 gives "61.234"
	 * and 5007 gives "05.007".
	 */
	public static String formatTimestamp(long ms) {
		long seconds = ms / 1000;
		long millis = ms % 1000;

		return String.format(Locale.US, "%02d.%03d", seconds, millis);
	}
}
