/*
 * Guesses the character set of raw bytes, using the Mozilla universal detector first and ICU's
 * detector as the fallback. The stream variant samples at most 64 KiB and returns UTF-8 when
 * neither detector decides; the byte-array variant uses only the Mozilla detector and may return
 * null.
 */
package net.alribex.extraction.util;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.universalchardet.UniversalDetector;

public class TextEncodingDetection {

	public static final int CHARSET_DETECTION_BUFFER = 65536;
	public static final String FALLBACK_ENCODING = "UTF-8";

	public static String getEncoding(byte[] text) throws IOException
	{
		if(text==null) return null;
		
		UniversalDetector detector = new UniversalDetector(null);
		detector.handleData(text, 0, text.length);
		detector.dataEnd();
		return detector.getDetectedCharset();
	}

	public static String getEncoding(InputStream is) throws IOException
	{
		byte[] buffer = new byte[CHARSET_DETECTION_BUFFER];
		int nread = 0;
		try {
			while (true) {
				// Reads in steps of at most 4096 bytes and never past the buffer end; the sampled
				// bytes are consumed from the stream and not pushed back.
				int read = is.read(buffer, nread, Math.min(buffer.length - nread, 4096));
				if (read <= 0) {
					break;
				}
				nread += read;
				if (nread > CHARSET_DETECTION_BUFFER) {
					break;
				}
			}
		}
		catch (IndexOutOfBoundsException ex) {
			// Ignore this exception and continue to charset resolution.
		}
		String encoding = null;
		encoding = getEncodingMozilla(buffer, nread);
		if (encoding == null) {
			encoding = getEncodingICU(buffer, nread);
		}
		if (encoding == null) return FALLBACK_ENCODING;
		return encoding;
	}

	private static String getEncodingMozilla(byte[] input, int length) throws IOException {
		UniversalDetector detector = new UniversalDetector(null);
		detector.handleData(input, 0, length);
		detector.dataEnd();
		return detector.getDetectedCharset();
	}

	private static String getEncodingICU(byte[] input, int length) throws IOException
	{
		CharsetDetector cd = new CharsetDetector();
		cd.setText(Arrays.copyOf(input, length));
		// Confidences are summed per charset name, so a name reported by several matches counts
		// all of them.
		HashMap<String, Integer> matchConfidence = new HashMap<String,Integer>();
		for (CharsetMatch match : cd.detectAll()) {
			String name = match.getName();
			if (!matchConfidence.containsKey(name)) {
				matchConfidence.put(name, match.getConfidence());
			} else {
				matchConfidence.put(name, matchConfidence.get(name) + match.getConfidence());
			}
		}
		String bestEncoding = null;
		// Don't detect charset unless its summed confidence exceeds 45.
		int bestConfidence = 45;
		for (Map.Entry<String,Integer> entry : matchConfidence.entrySet()) {
			if (entry.getValue() > bestConfidence) {
				bestConfidence = entry.getValue();
				bestEncoding = entry.getKey();
			}
		}
		return bestEncoding;
	}

}
