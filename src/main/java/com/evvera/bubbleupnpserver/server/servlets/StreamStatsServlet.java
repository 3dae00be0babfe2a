/*
 * Renders an HTML page of the stream counters kept in the one shared StreamStats instance of
 * TranscodingStreamServlet. The page shows the time those counters were created, then active,
 * total and complete counts for audio and video streams. The values are read from the public
 * fields on each GET.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StreamStatsServlet  extends HttpServlet {

    @SuppressWarnings("unused")
	private static final Logger LOG = Logger.getLogger(StreamStatsServlet.class.getName());

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PrintWriter writer = response.getWriter();

		TranscodingStreamServlet.StreamStats stats = TranscodingStreamServlet.getStats();
		
		// The start time is formatted with the JVM's default pattern and locale.
		SimpleDateFormat df = new SimpleDateFormat();
		
		String body = String.format("Server started on: %s<p>" +
				"active audio streams: %d<br>" +
				"active video streams: %d<p>" + 
				"total audio streams: %d<br>" +
				"total video streams: %d<p>" + 				
				"complete total audio streams: %d<br>" +
				"complete total video streams: %d",
				df.format(new Date(stats.startTime)),
				
				stats.activeAudioStreams, 
				stats.activeVideoStreams,
				stats.totalAudioStreams, 
				stats.totalVideoStreams,
				stats.completeAudioStreams, 
				stats.completeVideoStreams
				);
        // The refresh meta tag makes the browser reload the page every 5 seconds, so the counts
        // stay current.
        writer.print("<html><head><meta http-equiv=\"refresh\" content=\"5\"></head><body>" +
        		body + "</body></html>");
	}

}
