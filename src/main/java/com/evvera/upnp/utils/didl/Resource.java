package com.evvera.upnp.utils.didl;

import com.evvera.common.utils.AudioUtils;
import com.evvera.upnp.linn.service.InfoService;

import java.io.IOException;
import java.util.Comparator;
import java.util.Locale;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A DIDL-Lite res element: the URI and the attributes kept (protocolInfo, size, duration, bitrate,
 * sampleFrequency, bitsPerSample, nrAudioChannels, resolution). Other attributes are dropped.
 */
public class Resource {
	private static final Logger log = Logger.getLogger(Resource.class.getName());

	/**
	 * Orders by resolution width, smallest first; resources without a width (0) come first.
	 */
	public static final Comparator<Resource> IMAGE_WIDTH_COMPARATOR = new Comparator<Resource>() {
		@Override
		public int compare(Resource left, Resource right) {
			return Integer.compare(left.getResolutionWidth(), right.getResolutionWidth());
		}
	};

	/**
	 * Thrown for a res element without a URI.
	 */
	public static class ParseException extends Exception {
		public ParseException(String message) {
			super(message);
		}
	}

	private String _uri;
	private String _protocolInfo;
	private long _size = -1;
	private long _duration; // seconds, 0 when unknown
	private long _bitrate = -1; // bytes per second, as DIDL-Lite gives it
	private long _sampleFrequency = -1;
	private long _bitsPerSample = -1;
	private long _nrAudioChannels = -1;
	private String _resolution;

	public Resource(String uri) {
		_uri = uri;
	}

	/**
	 * Reads the res element the parser is on, up to its end tag.
	 */
	public Resource(XmlPullParser xpp) throws IOException, XmlPullParserException, ParseException {
		_protocolInfo = xpp.getAttributeValue(null, "protocolInfo");
		_size = parseLong(xpp.getAttributeValue(null, "size"));
		_duration = parseDuration(xpp.getAttributeValue(null, "duration"));
		_bitrate = parseLong(xpp.getAttributeValue(null, "bitrate"));
		_sampleFrequency = parseLong(xpp.getAttributeValue(null, "sampleFrequency"));
		_bitsPerSample = parseLong(xpp.getAttributeValue(null, "bitsPerSample"));
		_nrAudioChannels = parseLong(xpp.getAttributeValue(null, "nrAudioChannels"));
		_resolution = xpp.getAttributeValue(null, "resolution");

		_uri = xpp.nextText().trim();
		if (_uri.length() == 0)
			throw new ParseException("res without URI");
	}

	public String getURI() {
		return _uri;
	}

	public void setURI(String uri) {
		_uri = uri;
	}

	public String getProtocolInfo() {
		return _protocolInfo;
	}

	public void setProtocolInfo(String protocolInfo) {
		_protocolInfo = protocolInfo;
	}

	/**
	 * In seconds, 0 when unknown.
	 */
	public long getDuration() {
		return _duration;
	}

	public void setDuration(long duration) {
		_duration = duration;
	}

	/**
	 * What OpenHome's Info service reports of this resource: duration in seconds, bitrate in kbit/s
	 * (the res gives bytes per second), bit depth, sample rate, and the codec name and losslessness
	 * of its MIME type. What the res does not give keeps the Details default.
	 */
	public InfoService.Details getDetails() {
		InfoService.Details details = new InfoService.Details();
		details.duration = _duration;
		if (_bitrate != -1)
			details.bitrate = _bitrate * 8 / 1000;
		if (_bitsPerSample != -1)
			details.bitdepth = _bitsPerSample;
		if (_sampleFrequency != -1)
			details.samplerate = _sampleFrequency;

		String mimeType = null;
		try {
			mimeType = new ProtocolInfo(_protocolInfo).getMimeType();
		} catch (ProtocolInfoException e) {
			log.warning("no MIME type for details: " + e.getMessage());
		}
		details.codec = AudioUtils.getCodecName(mimeType);
		details.lossless = AudioUtils.isLosslessMimeType(mimeType);
		return details;
	}

	/**
	 * The width of a "WIDTHxHEIGHT" resolution, 0 when there is none or it cannot be read.
	 */
	public int getResolutionWidth() {
		if (_resolution == null)
			return 0;
		int x = _resolution.toLowerCase(Locale.ROOT).indexOf('x');
		if (x == -1)
			return 0;
		try {
			return Integer.parseInt(_resolution.substring(0, x).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void serialize(XmlSerializer serializer, DIDLLite.SerializeOptions serializeOptions) throws IOException {
		serializer.startTag(DIDLLite.DIDL_NS, "res");
		if (_protocolInfo != null)
			serializer.attribute(null, "protocolInfo", _protocolInfo);
		addAttribute(serializer, "size", _size);
		if (_duration > 0)
			serializer.attribute(null, "duration", formatDuration(_duration));
		addAttribute(serializer, "bitrate", _bitrate);
		addAttribute(serializer, "sampleFrequency", _sampleFrequency);
		addAttribute(serializer, "bitsPerSample", _bitsPerSample);
		addAttribute(serializer, "nrAudioChannels", _nrAudioChannels);
		if (_resolution != null)
			serializer.attribute(null, "resolution", _resolution);
		serializer.text(_uri);
		serializer.endTag(DIDLLite.DIDL_NS, "res");
	}

	private static void addAttribute(XmlSerializer serializer, String name, long value) throws IOException {
		if (value != -1)
			serializer.attribute(null, name, Long.toString(value));
	}

	/**
	 * -1 for a missing or unreadable number.
	 */
	private static long parseLong(String value) {
		if (value == null)
			return -1;
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			log.warning("cannot parse res attribute: " + value);
			return -1;
		}
	}

	/**
	 * "H+:MM:SS[.F+]" (or "MM:SS") to whole seconds, fractions dropped; 0 when missing or unreadable.
	 */
	static long parseDuration(String value) {
		if (value == null)
			return 0;
		String[] fields = value.trim().split(":");
		if (fields.length < 2 || fields.length > 3) {
			log.warning("cannot parse duration: " + value);
			return 0;
		}
		try {
			long seconds = 0;
			for (int i = 0; i < fields.length - 1; i++)
				seconds = seconds * 60 + Long.parseLong(fields[i]);
			String last = fields[fields.length - 1];
			int dot = last.indexOf('.');
			if (dot != -1)
				last = last.substring(0, dot);
			return seconds * 60 + Long.parseLong(last);
		} catch (NumberFormatException e) {
			log.warning("cannot parse duration: " + value);
			return 0;
		}
	}

	/**
	 * Seconds as H:MM:SS.000, the form of the res duration attribute.
	 */
	static String formatDuration(long seconds) {
		return String.format(Locale.ROOT, "%d:%02d:%02d.000", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}
}
