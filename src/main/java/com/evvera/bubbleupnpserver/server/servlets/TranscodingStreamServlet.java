/*
 * Serves stream requests of the form /<type>/<token>, where the token is decoded into a source
 * HTTP URL. Audio and video requests with transcoding parameters run ffmpeg, and image requests
 * with a size are forwarded to an image handler. Everything else goes to the inherited proxy
 * handling, which is given resolveUri and createExchange. Audio output goes straight to the
 * client, is padded to a fixed length as WAV, or, for seekable output, goes to a part file that is
 * renamed into the web file cache and forwarded to /cache/. Proxied responses pass through
 * StatsExchange, which updates the static StreamStats counters, and both paths add the DLNA
 * transferMode and contentFeatures headers.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.utils.MediaServerContext;
import com.evvera.common.utils.ByteBufferUtils;
import com.evvera.common.utils.FlagHelper;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.ParseUtils;
import com.evvera.common.utils.ProcessStreamConsumer;
import com.evvera.upnp.media.MediaProbeInfo;
import com.evvera.upnp.utils.DlnaProfileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.EofException;
import org.jupnp.util.MimeType;
import org.jupnp.util.io.IO;

public class TranscodingStreamServlet  extends BaseProxyServlet {
	private static final Logger log = Logger.getLogger(TranscodingStreamServlet.class.getName());
	/**
	 * Bitrates in kbit/s that a bitrate parameter may name; transcodeAudio multiplies the chosen
	 * one by 1000 for ffmpeg's -ab option.
	 */
	public static final List<Integer> ALLOWED_BITRATES = Arrays.asList(32, 64, 128, 192, 256, 320);
    public static final List<Integer> ALLOWED_SAMPLE_VALUES = 
    		Arrays.asList(245);
	// the output options that a video transcode's args parameter may give, each with its value
	public static final List<String> ALLOWED_ARGS = Arrays.asList("-map", "-ab", "-b:v", "-s", "-r", "-ac", "-ar", "-aspect", "-t");
	/**
	 * Runs one ProcessStreamConsumer per started audio transcode on its own thread, leaving the
	 * request thread free to copy ffmpeg's stdout.
	 */
	private ExecutorService transcodeExecutor = Executors.newCachedThreadPool();
	/**
	 * Decodes the path token of each request into the source URL, both in service and in
	 * resolveUri.
	 */
	private MediaServerContext mediaServerContext;
	
	public TranscodingStreamServlet(String host, MediaServerContext mediaServerContext) {
		super(host);
		this.mediaServerContext = mediaServerContext;
	}

	// the stream type path segment (/stream/<segment>/<token>) for a DIDL upnp class id: 100 audio, 101 video, 102 image
	public static String getStreamPathSegment(int upnpClassId) {
		switch (upnpClassId) {
		case 100:
			return "audio";
		case 101:
			return "video";
		case 102:
			return "image";
		default:
			return "proxy";
		}
	}

    @Override
    protected HttpURI resolveUri( HttpServletRequest request, String scheme, String host, int port, String path ) throws MalformedURLException {
    	// Expects the full path /stream/<segment>/<token>; splitting on "/" gives four elements
    	// because of the empty one before the leading slash, e.g. "/stream/audio/abc" becomes "",
    	// "stream", "audio", "abc".
    	String[] elements = path.split("/");
		
		if (elements.length != 4) {
    		String msg = "bad proxy stream path request: " + path;
    		log.warning(msg);
    		throw new MalformedURLException(msg);
    	}
    	
		String id = elements[3];
		// A query string left on the token is cut off, so "abc?x=1" is decoded as "abc".
		int index = id.indexOf('?');
		if (index != -1) {
			id = id.substring(0, index);
		}
		
		// A token that decodes to nothing, or to an entry without a URL, fails with
		// MalformedURLException instead of being proxied.
		MediaServerContext.DecodedUrl entry = mediaServerContext.decodeUrl(id, false);
		String  url;
		if (entry == null || (url = entry.getUrl()) == null) {
	    	String msg = "error decoding proxy stream path request: " + path;
		    log.warning(msg);
		    throw new MalformedURLException(msg);
		}

		log.info(String.format("proxy stream request %s => %s", path, url));
        return new HttpURI(url);
    }
    
    /**
     * Returns the file a seekable audio transcode is cached in, or null when no web file cache
     * directory is set or no key can be made. The name is a key built from the request URI and
     * query, so identical requests share one file.
     */
    private File getCacheFile(HttpServletRequest request) {
    
    	File webCacheDir = Main.getInstance().getWebFileCacheDir();
    	
    	if (webCacheDir == null)
    		return null;
    	
		// For URI "/audio/abc" and query "bitrate=128" the key source is
		// "/audio/abc_bitrate=128_"; without a query it is "/audio/abc_".
		StringBuilder sb = new StringBuilder(request.getRequestURI());
		sb.append("_");
		
		if (request.getQueryString() != null) {
			sb.append(request.getQueryString());
			sb.append("_");
		}

		String hash = ParseUtils.toCacheKey(sb.toString());
		
		if (hash == null)
			return null;
		// The name always ends in .mp3, whatever format is being transcoded.
		return new File(webCacheDir, hash + ".mp3");
    }
    
    /**
     * Serves the file by forwarding to /cache/<name> in the same context, which needs the response
     * to be uncommitted.
     */
    private void serveCachedFile(HttpServletRequest request, HttpServletResponse response, File cacheFile) throws ServletException, IOException {
        log.info("serving transcoded cached file: " + cacheFile);

		RequestDispatcher cacheDispatcher = request.getRequestDispatcher(String.format("/cache/%s", cacheFile.getName()));
		
		if (cacheDispatcher == null) {
			ServletHelper.sendError(response, "Cannot get cache request dispatcher");
			return;
		}
		
		cacheDispatcher.forward(request, response);
    }
    
    /**
     * Builds and runs one ffmpeg command for an audio transcode; transcode is the format parameter
     * (mp3 when null) and bitrate the kbit/s value, and either may be null. Invalid parameters get
     * 412 and no process is started. Output goes to the client directly, or to a cache file that
     * is then forwarded.
     */
    private void transcodeAudio(HttpServletRequest request, HttpServletResponse response, String url, String transcode, String bitrate, boolean download) throws ServletException, IOException {
    	List<String> cmd;
    	
    	File cacheFile = null;

	    
    	// Seekable output is tried when the server option asks for it or the request has any
    	// seekable parameter; from here on a non-null cacheFile means ffmpeg writes to a file
    	// instead of the client.
    	if (Main.getInstance().getOptions().getTranscodedAudioSeekable() || request.getParameter("seekable") != null) {
	    	
	    	cacheFile = getCacheFile(request);
	
			if (cacheFile != null) {
			
				// A cache hit skips ffmpeg entirely.
				if (cacheFile.exists()) {
					serveCachedFile(request, response, cacheFile);
					return;
				}
				
				// A cache file is only generated for sources that report a Content-Length and
				// whose probed audio duration is known and at most 600; any failure clears
				// cacheFile, and the transcode then streams directly.
				Long contentLength = HttpUtils.getContentLength(Main.getInstance().getHttpClient(), url);

				if (contentLength == null || contentLength < 0) {
					log.warning("not generating seekable transcode: no Content-Length in source");
					cacheFile = null;
				} else {
					try {
						MediaProbeInfo info = MediaProbe.getMediaInfo(url).getAudioStream();
						if (info == null) {
							log.warning("not generating seekable transcode: no audio stream");
							cacheFile = null;
						} else if (info.duration < 0 || info.duration > 600) {
							log.warning("not generating seekable transcode: unknown or too long duration: " + info.duration);
							cacheFile = null; // too long or unknown
						}
					} catch (IOException e) {
						log.warning("not generating seekable transcode: failed to get probe info: " + e);
						cacheFile = null;
					}
				}
		
			}
    	}
    	       
        if (transcode == null)
        	transcode = "mp3";
        
        cmd = new ArrayList<String>();
        cmd.add("ffmpeg");
        
        // Options from MediaProbe.getL16Args go before -i, where ffmpeg applies them to the input
        // rather than to the output.
        cmd.addAll(MediaProbe.getL16Args(url));
        
        cmd.addAll(Arrays.asList(new String[] {"-i", url}));
        
        // With no bitrate, ffmpeg's default for the format is used.
        if (bitrate == null) {
            log.info(String.format("begin transcoding %s ...(%s)", transcode, url));
		} else {
			int intBitrate;
			
			try {
				intBitrate = Integer.parseInt(bitrate);
			} catch (NumberFormatException e) {
				String msg = "invalid bitrate parameter: " + bitrate;
				log.warning(msg);
				response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, msg);
				return;
			}
			
			if (!ALLOWED_BITRATES.contains(intBitrate)) {
				String msg = "invalid bitrate: " + intBitrate;
				log.warning(msg);
				response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, msg);
				return;
			}

			// E.g. bitrate=128 passes the whitelist and adds "-ab 128000".
			cmd.addAll(Arrays.asList(new String[]{"-ab", String.valueOf(intBitrate*1000)}));
			
	        // A bitrate of 64 or less switches the format to ogg when ogg transcoding is
	        // available, overriding whatever format was asked for.
	        if (intBitrate <= 64) {
	        	if (Main.getInstance().getOptions().isOggTranscodingAvailable())
	        		transcode = "ogg";
	        }
	        
	        log.info(String.format("begin transcoding %s @ %dK...(%s)", transcode, intBitrate, url));
		}

        
        if (transcode.equals("mp3")) {
        	// The ID3v2 version option is added only when the detected ffmpeg capabilities include
        	// it.
        	if (FlagHelper.hasFlag(Main.getInstance().getOptions().getFFMPEGCapabilities(), 
        			FFMPEGCapabilities.MP3_ID3V2_OPTION))
        		cmd.addAll(Arrays.asList(new String[]{"-id3v2_version", "3"}));
        } else if (transcode.equals("ogg")) {
            cmd.addAll(Arrays.asList(new String[]{"-acodec", "libvorbis"}));
        } else if (transcode.equals("s16be") || transcode.equals("s16le")) {
            // Raw PCM output is fixed to 44100 Hz stereo, matching the audio/L16 content type and
            // the WAV header written by copyPadded.
            cmd.addAll(Arrays.asList(new String[]{"-ar", "44100", "-ac", "2"}));
        } else if (transcode.equals("flac")) {
            // flac needs a samplerate parameter that ParseUtils.parseSampleRate accepts;
            // flacParams stays null unless it does, and the check below then ends the request with
            // 412.
            String sSampleRate = request.getParameter("samplerate");

            String flacParams = null;
            
            if (sSampleRate != null) {
            	Integer sampleRate = ParseUtils.parseSampleRate(sSampleRate);
            	if (sampleRate != null) {
	            	flacParams = String.format("-ar %s -ac 2 -sample_fmt s16", sSampleRate);
            	}
            }
        	
            if (flacParams == null) {
            	String msg = "invalid samplerate parameter: " + sSampleRate;
				log.warning(msg);
				response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, msg);
				return;
            }
            
            // The raw parameter string is passed on as the output rate, with stereo 16-bit
            // samples.
            cmd.addAll(Arrays.asList(new String[]{"-ar", sSampleRate, "-ac", "2", "-sample_fmt", "s16"}));
		}

		if (transcode.equals("s16le"))
			cacheFile = null; // the wav is padded to a fixed length as it is written to the client
		// the transcode goes to a file of its own, renamed to the cache file once complete
		File partFile = cacheFile == null ? null : new File(cacheFile.getPath() + "." + UUID.randomUUID() + ".part");

		cmd.addAll(Arrays.asList(new String[]{"-vn"})); // disable video
		// The output target is "-" (stdout) for direct streaming, and otherwise the part file, so
		// a half-written transcode never appears under the cache name.
		cmd.addAll(Arrays.asList(new String[] {"-f", transcode, cacheFile == null? "-" : partFile.getPath()}));
		
        // Fixed data size used for s16le: the WAV header and Content-Length announce it and
        // copyPadded fills up to it, e.g. Content-Length 500000000 + 44 = 500000044.
        int contentLength=500000000;
		
        if (transcode.equals("mp3")) {
        	response.setContentType("audio/mpeg");
        } else if (transcode.equals("ogg")) {
        	response.setContentType("audio/x-ogg");
        } else if (transcode.equals("s16be")) {
        	response.setContentType("audio/L16;rate=44100;channels=2");
        } else if (transcode.equals("s16le")) {
        	response.setContentType("audio/wav");
        	if (contentLength > 0)
        		response.setContentLength(
        				contentLength + 44 // WAV header 
        				);
        } else if (transcode.equals("flac")) {
        	response.setContentType("audio/x-flac");
        } else {
        	// Any other format gets 404 before the DLNA headers are added or a process is started.
        	response.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("unrecognized transcoding format: %s", transcode));
        	return;
        }

        // DLNA headers are added after Content-Type is set because the contentFeatures value is
        // derived from it; a HEAD request ends here with headers only.
        addDlnaHeaders(request, response);
		if ("HEAD".equals(request.getMethod())) {
			log.info("not starting transcoding (HEAD request)");
			response.flushBuffer();
			return;
		}

        
    	ProcessBuilder pb = new ProcessBuilder(cmd);
    
    	Process process;
    	
		try {
			// If ffmpeg cannot be launched, the request is answered with 500.
			process = pb.start();
		} catch (Throwable e) {
			log.warning("cannot start transcoding process: " + e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cannot start transcoding process");
			return;
		}
		
		log.info("transcode process started: " + StringUtils.join(cmd, " "));
		
		// The consumer is handed to the executor before any copying starts, so it runs alongside
		// the stdout copy below.
		ProcessStreamConsumer drainer = new ProcessStreamConsumer(process);
		
		transcodeExecutor.execute(drainer);

		boolean completed = false;
		
		try {
			// There are three output modes: s16le gets a WAV header and zero padding, direct
			// streaming copies stdout until ffmpeg closes it, and cached output needs no copy
			// because ffmpeg writes the part file itself.
			if (transcode.equals("s16le") && contentLength > 0)
				copyPadded(process.getInputStream(), response.getOutputStream(), contentLength);
			else if (cacheFile == null)
				IO.copy(process.getInputStream(), response.getOutputStream());
			else 
				log.info("writing transcoded stream to file...: " + cacheFile);
			
			// Waits for ffmpeg to exit; an exit code of 0 is the only success.
			int res = process.waitFor();
			
			if (res == 0) {
				log.info("finished transcoding");
				
				if (cacheFile != null) {
					// completed becomes true only if the rename succeeds; otherwise the finally
					// block deletes the part file.
					completed = partFile.renameTo(cacheFile);
					
					// The forward happens only after ffmpeg has finished the whole file, and the
					// client gets it through the cache path.
					serveCachedFile(request, response, cacheFile);
				}
			} else {
				log.warning(String.format("ffmpeg error exit code=%d", res));
				MediaProbe.logFfmpegOutput(drainer);
			}
		} catch (EofException e) {
			log.info("finished transcoding (aborted)");
		} catch (IOException e) {
			log.warning("error while transcoding: " + e);
			MediaProbe.logFfmpegOutput(drainer);
		} catch (InterruptedException e) {
			log.warning("ffmpeg interrupted");
		} finally {
			// On every path, including aborts, the process is destroyed and its three streams are
			// closed, so ffmpeg does not keep running after the request ends.
			process.destroy();
			try {
				process.getInputStream().close();
				process.getOutputStream().close();
				process.getErrorStream().close();
			} catch (IOException e) {
				log.warning("error closing stream: " + e);
			}
			
			// partFile is non-null exactly when cacheFile is, so an unfinished or failed transcode
			// leaves no file behind.
			if (cacheFile != null && !completed) {
				log.warning("deleting incomplete cache file: " + partFile);
				FileUtils.deleteQuietly(partFile);
			}
		}

    }	
 
    /**
     * Builds an ffmpeg command that re-encodes to H.264 video and stereo MP3 audio and writes the
     * result to the client through MediaProbe.transcode. On failure it retries up to twice with
     * altered arguments. The format parameter picks the container, mpegts when absent.
     */
    private void transcodeVideo(HttpServletRequest request, HttpServletResponse response, String url) throws IOException
    {
        List<String> cmd;        
                       
        cmd = new ArrayList<String>();
        cmd.add("ffmpeg");

        // Placing -ss before -i makes ffmpeg seek in the input.
        String ss = request.getParameter("ss");
        if (ss != null)
            cmd.addAll(Arrays.asList(new String[]{"-ss", ss}));

        cmd.addAll(Arrays.asList(new String[]{"-async", "1"}));
        
        // -seekable is passed only when the detected ffmpeg supports it; its value comes from
        // probing the source over HTTP, with the ffprobe timeout converted from seconds to
        // milliseconds.
        if (FlagHelper.hasFlag(Main.getInstance().getOptions().getFFMPEGCapabilities(), 
        		FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION)) {
	        int timeout = Main.getInstance().getOptions().getFFProbeTimeoutSec()  * 1000;

	        boolean isSeekable = HttpUtils.isSeekable(Main.getInstance().getHttpClient(), url, timeout);
	        cmd.addAll(Arrays.asList(new String[]{"-seekable", isSeekable?"1":"0"}));
        }

        cmd.addAll(Arrays.asList(new String[]{"-i", url}));  
        
        String args = request.getParameter("args");

        if (args != null) {
        	args = ParseUtils.decodeArgs(args);
        	// args is split on single spaces and read as option/value pairs: each even position
        	// must hold a whitelisted option followed by a value. E.g. "-s 640x360 -ab 96000"
        	// passes, "-s 640x360 -ab" fails for the missing value, and "-vf x" fails the
        	// whitelist; the values themselves are not checked.
        	List<String> argList = Arrays.asList(args.split(" "));
        	for (int i = 0; i < argList.size(); i += 2) {
        		if (!ALLOWED_ARGS.contains(argList.get(i)) || i + 1 == argList.size()) {
        			String msg = "invalid args: " + args;
        			log.warning(msg);
        			response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, msg);
        			return;
        		}
        	}
        	cmd.addAll(argList);        	
        }
        
        cmd.addAll(Arrays.asList(new String[]{"-vcodec", "libx264", "-preset", Main.getInstance().getOptions().getX264Preset()}));

		cmd.addAll(Arrays.asList(new String[]{"-acodec", "libmp3lame", "-ac", "2"}));
        
		// The default -ab 128000 is added only when args did not already supply -ab.
		if (!cmd.contains("-ab"))
			cmd.addAll(Arrays.asList(new String[]{"-ab", "128000"}));
        
        String format = request.getParameter("format");
        
        if (format == null)
        	format = "mpegts";
        
        // An unknown format is still passed to -f, but no Content-Type is set for it.
        if (format.equals("matroska"))
        	response.setContentType("video/x-matroska");
        else if (format.equals("mpegts"))
        	response.setContentType("video/mp2t");
        else 
        	log.warning("unmanaged format: " + format);
        
        cmd.addAll(Arrays.asList(new String[] {"-f", format, "-"}));
        
        log.info(String.format("begin transcoding video... (%s)", url));

        addDlnaHeaders(request, response);
		if ("HEAD".equals(request.getMethod())) {
			log.info("not starting transcoding (HEAD request)");
			response.flushBuffer();
			return;
		}

        boolean success;
        
		try {
			// false from this first attempt means the transcode did not succeed.
			success = MediaProbe.transcode(cmd, response.getOutputStream());

			if (!success) {
				// retry with an alternate stream mapping, then with a preset file
				int subtitleMapIndex = cmd.indexOf("0:s");

				if (subtitleMapIndex != -1) {
					cmd.set(subtitleMapIndex, "-0:s");
					if (MediaProbe.transcode(cmd, response.getOutputStream()))
						return;
				}

				// The last retry replaces "-preset <x264 preset>" with "-fpre
				// libx264-current.ffpreset", and its result is not checked.
				int presetIndex = cmd.indexOf("-preset");
				if (presetIndex != -1) {
					
					cmd.set(presetIndex, "-fpre");
					cmd.set(presetIndex + 1, "libx264-current.ffpreset");

					MediaProbe.transcode(cmd, response.getOutputStream());
				}
			}
		} catch (Throwable e) {
			// Any throwable from the transcode attempts is answered with 500.
			log.warning("cannot start transcoding process: " + e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cannot start transcoding process");
			return;
		}
    }


	/**
	 * Returns true when audio/video transcoding is allowed; otherwise it sends 412 and returns
	 * false, and the caller must stop handling the request.
	 */
	public boolean checkTranscodingEnabled(HttpServletResponse response) throws IOException {
		if (!Main.getInstance().getOptions().getDisableAudioVideoTranscoding())
			return true;
		
		String msg = "Transcoding disabled by server";
		log.warning(msg);
        response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, msg);
		return false;
	}
	
	/**
	 * Counters shared by all requests through the static stats field: the active counts rise and
	 * fall with streams in progress, while total and complete only grow. They are updated through
	 * synchronized methods; startTime is the time the instance was created.
	 */
	public static class StreamStats {
		
		public long startTime;
		public int activeAudioStreams;
		public int activeVideoStreams;
		public int totalAudioStreams;
		public int totalVideoStreams;
		public int completeAudioStreams;
		public int completeVideoStreams;
		
		public StreamStats() {
			startTime = System.currentTimeMillis();
		}

		/**
		 * Stream types other than audio and video are ignored.
		 */
		public synchronized void onStreamStarted(String streamType) {
			if (isAudioType(streamType))
				activeAudioStreams++;
			else if (isVideoType(streamType))
				activeVideoStreams++;
			
		}

		/**
		 * Must pair with an earlier onStreamStarted of the same type, because the active count for
		 * that type is always decremented. A stream counts in the totals only if longEnough, and
		 * as complete only if it also succeeded, so complete never exceeds total.
		 */
		public synchronized void onStreamEnded(String streamType, boolean success, boolean longEnough) {
			if (isAudioType(streamType)) {
				activeAudioStreams--;
				if (longEnough) {
					totalAudioStreams++;
					if (success)
						completeAudioStreams++;
				}
			} else if (isVideoType(streamType)) {
				activeVideoStreams--;
				if (longEnough) {
					totalVideoStreams++;
					if (success)
						completeVideoStreams++;
				}
			}
		}
		
		
	}
	/**
	 * One instance is created when the class is initialized, so its startTime is the first use of
	 * this class.
	 */
	private static StreamStats stats = new StreamStats();

	private static boolean isAudioType(String streamType) {
		return streamType.equals("audio");
	}

	private static boolean isVideoType(String streamType) {
		return streamType.equals("video");
	}

	private static boolean isImageType(String streamType) {
		return streamType.equals("image");
	}

	public static StreamStats getStats() {
		return stats;
	}

	/**
	 * Dispatches on pathInfo /<type>/<token>; requests that are not transcoded or forwarded here
	 * fall through to the inherited proxy handling at the end.
	 */
	@Override
	public void service(ServletRequest req, ServletResponse res)
			throws ServletException, IOException {
		
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String pathInfo = request.getPathInfo();
		String[] elements = pathInfo.split("/");
		
		// The leading slash gives an empty first element, so "/audio/abc" splits into "", "audio",
		// "abc"; any other count gets 404.
		if (elements.length != 3) {
    		String msg = "bad proxy stream path request: " + request.getPathInfo();
    		log.warning(msg);
		    response.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
    		return;
    	}
		
		String streamUrl;
		MediaServerContext.DecodedUrl entry = mediaServerContext.decodeUrl(elements[2], false);
		
		// Only tokens that decode to an HTTP URL are served.
		if (entry == null || (streamUrl = entry.getUrl()) == null || !ParseUtils.isHttpUrl(streamUrl)) {
	    	String msg = "error decoding proxy stream path request: " + request.getPathInfo();
		    log.warning(msg);
		    response.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
	    	return;
		}
		
		String streamType = elements[1];
		
		Options options = Main.getInstance().getOptions();

		// When audio transcoding is available but disabled by the server, every audio request gets
		// 412, even one without transcoding parameters.
		if (options.isAudioTranscodingAvailable() && isAudioType(streamType)) {
        	if(!checkTranscodingEnabled(response))
				return;
            String bitrate = request.getParameter("bitrate");
            String format = request.getParameter("format");
            boolean download = "1".equals(request.getParameter("download"));     
            
            // Audio is transcoded only when bitrate or format is given; otherwise it is proxied as
            // is.
            if (bitrate != null || format != null) {
            	
            	
			 try {
				 // ServletHelper.enter and exit bracket the transcode, and exit runs even when the
				 // transcode throws.
				 ServletHelper.enter();
				 transcodeAudio(request, response, streamUrl, format, bitrate, download);
			 } finally {
				 ServletHelper.exit();
			 }
            	
            	return;
            }
		} else if (options.isVideoTranscodingAvailable() && isVideoType(streamType)) {
			if(!checkTranscodingEnabled(response))
				return;			
            Map<?,?> params = request.getParameterMap();
            
            // Any request parameter at all, such as ss or args, selects a video transcode.
            if (params != null && !params.isEmpty()) {
            	
            	try {
					ServletHelper.enter();
					transcodeVideo(request, response, streamUrl);
				} finally {
					ServletHelper.exit();
				}
            	
            	return;
            }
        } else if (options.isWebFileCacheDirExisting() && 
        		!options.getDisableImageTranscoding() && isImageType(streamType)) {
        	// Image scaling needs an existing web file cache directory, image transcoding not
        	// disabled, and a w or h parameter; such requests are forwarded to
        	// /imagetrans/<token>.
        	String w,h;
        	
        	w = req.getParameter("w");
        	h = req.getParameter("h");
        	
            if (w != null || h != null) {
            	RequestDispatcher dispatcher = req.getRequestDispatcher(String.format("/imagetrans/%s", elements[2]));
            	
            	if (dispatcher != null) {
        			// The contentFeatures header is derived from image/jpeg before forwarding, if
        			// the client asked for it.
        			addContentFeaturesHeader(request, response, "image/jpeg");

            		dispatcher.forward(req, res);
            		return;
            	}
            	
        		// When no dispatcher is available, the original image is proxied.
        		log.warning("cannot get image transcode request dispatcher, serving original image");
        	}
        }
		
		
		super.service(req, res);
	}

	private void addDlnaHeaders(HttpServletRequest request, HttpServletResponse response) {
		addContentFeaturesHeader(request, response, null);
	}
	
	/**
	 * Sets transferMode.dlna.org to Streaming when it is absent. contentFeatures.dlna.org is added
	 * only when the request header getcontentFeatures.dlna.org equals "1" and the response lacks
	 * it; its value is the DLNA profile info for the response Content-Type, or for contentType
	 * when none is set.
	 */
	private void addContentFeaturesHeader(HttpServletRequest request,
			HttpServletResponse response, String contentType) {
        if (!response.containsHeader("transferMode.dlna.org"))
        	response.setHeader("transferMode.dlna.org", "Streaming");
		
        String header = "getcontentFeatures.dlna.org";
        String value = request.getHeader(header);
    	if (!"1".equals(value))
    		return;
    	
    	if (response.containsHeader("contentFeatures.dlna.org"))
    		return;

    	String mimeType = response.getContentType() != null ? response.getContentType() : contentType;
    	
		if (mimeType == null) {
			log.warning("cannot set getcontentFeatures.dlna.org header: missing Content-Type header in response");
			return;
		}
		    	
    	try {
	    	MimeType mime = MimeType.valueOf(mimeType);
	    	// Parameters are dropped before the profile lookup, e.g.
	    	// "audio/L16;rate=44100;channels=2" is looked up as "audio/L16".
	    	value = DlnaProfileUtils.getProfile(mime.toStringNoParameters()).getAdditionalInfo();
	    	response.setHeader("contentFeatures.dlna.org", value);
    	} catch (IllegalArgumentException e) {
    		// An unparsable mime type leaves the header unset.
    		log.warning(String.format("cannot set getcontentFeatures.dlna.org header: invalid mime-type: %s", mimeType));
    	}
	}

	/**
	 * The type segment comes from the same pathInfo layout that service checked, so each proxied
	 * stream is counted under the type its path gave.
	 */
	@Override
	protected HttpExchange createExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
		String pathInfo = request.getPathInfo();
		String[] elements = pathInfo.split("/");

		String streamType = elements[1];
		return new StatsExchange(request, response, continuation, streamType);
	}
	
	/**
	 * Proxy exchange that records the upstream Content-Type and reports each relayed stream to the
	 * shared StreamStats.
	 */
	private class StatsExchange extends BaseProxyExchange {
		protected String contentType;
		private boolean active;
		private String streamType;
		private long startedAt;
		
		public StatsExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation, String streamType) {
			super(request, response, continuation);
			this.streamType = streamType;
		}
		
	    @Override
		protected void onResponseHeader(Buffer name, Buffer value) {
			super.onResponseHeader(name, value);

			// The upstream Content-Type is kept as the fallback type for the contentFeatures
			// header.
			if (HttpHeaders.CONTENT_TYPE_BUFFER.equals(name))
				contentType = value.toString();
		}
	    
	    // the DLNA headers go out with the relayed headers, before the content commits the response
	    @Override
	    protected void onResponseHeaderComplete() {
	    	addContentFeaturesHeader(request, response, contentType);
	    }

	    /**
	     * active ensures an end is reported only after a start, and only once per start.
	     */
	    private void finishStream(boolean success) {
	    	if (active) {
	    		active = false;
		    	// longEnough is true when more than 20000 ms have passed since the first content
		    	// chunk.
		    	boolean longEnough = System.currentTimeMillis() - startedAt > 20000; // streamed for more than 20s
		    	stats.onStreamEnded(streamType, success, longEnough);
	    	}	    	
	    }
	    
		@Override
		protected void onResponseComplete() {
			// Repeating the header call adds nothing once onResponseHeaderComplete has set the
			// headers, since addContentFeaturesHeader skips headers already present.
			addContentFeaturesHeader(request, response, contentType);
			super.onResponseComplete();
			finishStream(true);
		}
		
		@Override
		protected void onException(Throwable x) {
			super.onException(x);
			finishStream(false);
		}
		
		@Override
		protected void onResponseContent(Buffer content) {
			super.onResponseContent(content);
			// A stream counts as started only when its first content chunk arrives, so responses
			// without a body never enter the stats; startedAt is the reference for the 20 s
			// threshold.
			if (!active) {
				active = true;
				startedAt = System.currentTimeMillis();
				stats.onStreamStarted(streamType);
			}
		}
	}
	
	/**
	 * Builds a 44-byte PCM WAV header. Chunk tags are written big-endian so their bytes come out
	 * in reading order, and all numbers are written little-endian as WAV requires.
	 */
	private byte[] createWavHeader(int rate, int numChannels, int bitsPerSample, long dataChunkLength)
	{
		ByteBuffer header = ByteBuffer.allocate(44);
		header.order(ByteOrder.BIG_ENDIAN);
		ByteBufferUtils.writeUInt32(header, 0x52494646); // "RIFF"
		header.order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after this field: 4 for the WAVE tag, 8 + 16 for the fmt
		// chunk, 8 for the data chunk header, plus the data; e.g. 500000000 data bytes give
		// 500000036.
		ByteBufferUtils.writeUInt32(header, 4 + 8 + 16 + 8 + dataChunkLength);
		header.order(ByteOrder.BIG_ENDIAN);
		ByteBufferUtils.writeUInt32(header, 0x57415645); // "WAVE"
		ByteBufferUtils.writeUInt32(header, 0x666d7420); // "fmt "
		header.order(ByteOrder.LITTLE_ENDIAN);
		ByteBufferUtils.writeUInt32(header, 16); 

		ByteBufferUtils.writeUInt16(header, 1); //PCM
		ByteBufferUtils.writeUInt16(header, numChannels);
		ByteBufferUtils.writeUInt32(header, rate);

		// For 44100 Hz, 2 channels and 16 bits, the byte rate is 176400 and the block align is 4.
		ByteBufferUtils.writeUInt32(header, rate * numChannels * bitsPerSample / 8); // SamplesPerSec * NumChannels * BitsPerSample / 8
		ByteBufferUtils.writeUInt16(header, numChannels * bitsPerSample / 8); // # Block align
		ByteBufferUtils.writeUInt16(header, bitsPerSample); // bits per sample
		header.order(ByteOrder.BIG_ENDIAN);
		ByteBufferUtils.writeUInt32(header, 0x64617461); // "data"
		header.order(ByteOrder.LITTLE_ENDIAN);
		ByteBufferUtils.writeUInt32(header, dataChunkLength);
		return header.array();
	}
	
	/**
	 * Writes a WAV header announcing paddedSize data bytes, then copies ffmpeg's output.
	 */
	private void copyPadded(InputStream is, ServletOutputStream os, long paddedSize) throws IOException {
		IO.writeBytes(os, createWavHeader(44100, 2, 16, paddedSize));
		long size = IO.copy(is, os);
		// Zero bytes are written until paddedSize data bytes have gone out, so the body length
		// matches the Content-Length set earlier; when the copy already reached paddedSize, no
		// padding is written.
		while (size < paddedSize) {
			os.write(0);
			size++;
		}
	}

}
