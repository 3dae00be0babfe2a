/*
 * Serves media probe output for a media URL passed hex-encoded in the url query parameter. It
 * writes back the ffprobe text from MediaProbe.getMediaInfo, which may come from the cache.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.codec.StringCodec;
import com.evvera.upnp.media.ProbeResult;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jupnp.util.io.HexBin;

public class FFProbeServlet extends HttpServlet {
	private static final Logger log = Logger.getLogger(FFProbeServlet.class
			.getName());

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		final String hexEncodedMediaUrl = req.getParameter("url");
		if (hexEncodedMediaUrl == null) {
			ServletHelper.sendBadRequest(resp, "missing parameter");
			return;
		}

		// The hex string is turned back into bytes and then into the URL text, so a client sends
		// the URL's bytes as hex digits.
		String mediaUrl = StringCodec
				.bytesToString(HexBin.stringToBytes(hexEncodedMediaUrl));

		ProbeResult probeResult = MediaProbe.getMediaInfo(mediaUrl);

		if (probeResult.getBody() == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "empty ffprobe body");
			return;
		}

		resp.getWriter().write(probeResult.getBody());
	}
}
