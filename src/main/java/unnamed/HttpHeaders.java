/*
 * Keeps header fields as ordered name/value pairs parsed from a stream, and renders them back as
 * CRLF lines without the final blank line. Lookups ignore case and return the first match.
 * setHeader removes every match and then appends, so a replaced field moves to the end. Helpers
 * built on this read the length, the chunking and the content type for the transactions.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The header lines of a request or a response, in their order.
 */
public class HttpHeaders {
	private final List<String[]> lines = new ArrayList<String[]>();
	// the body was inflated: its length is known only once it is read
	boolean decoded = false;

	/**
	 * Reads header lines up to the blank line.
	 */
	public static HttpHeaders read(InputStream in) throws IOException {
		HttpHeaders headers = new HttpHeaders();
		String line;
		// Parsing stops at the blank line or at the end of the stream, so a head that was cut off
		// still yields the fields read so far.
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			// A line without a colon, or one that starts with a colon, is skipped. Values keep any
			// further colons, so "Host: a:8080" gives "a:8080".
			if (colon > 0) {
				headers.lines.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
			}
		}
		return headers;
	}

	/**
	 * One line without its CRLF; null at the end of the stream.
	 */
	public static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		// Reads byte by byte and casts each byte to char, so bytes map one to one as in
		// ISO-8859-1. Every CR is dropped, not only a trailing one.
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		// A final line without an LF is still returned, and only a stream that ends immediately
		// gives null.
		return c == -1 && sb.length() == 0 ? null : sb.toString();
	}

	public String get(String name) {
		for (String[] h : lines) {
			if (h[0].equalsIgnoreCase(name)) {
				return h[1];
			}
		}
		return null;
	}

	public void remove(String name) {
		for (Iterator<String[]> it = lines.iterator(); it.hasNext();) {
			if (it.next()[0].equalsIgnoreCase(name)) {
				it.remove();
			}
		}
	}

	/**
	 * Replaces any value of that name. A length ends chunked framing.
	 */
	public void setHeader(String name, String value) {
		remove(name);
		lines.add(new String[] {name, value});
		if (name.equalsIgnoreCase(HttpHeader.CONTENT_LENGTH.getName())) {
			remove(HttpHeader.TRANSFER_ENCODING.getName());
		}
	}

	public long getContentLength() {
		try {
			// A missing value or one that isn't a number makes parseLong throw, and both cases
			// return -1.
			return Long.parseLong(get(HttpHeader.CONTENT_LENGTH.getName()));
		} catch (Exception e) {
			return -1;
		}
	}

	public boolean isChunked() {
		String te = get(HttpHeader.TRANSFER_ENCODING.getName());
		// This is a substring match, so "gzip, chunked" counts as chunked.
		return te != null && te.toLowerCase(Locale.ENGLISH).contains("chunked");
	}

	/**
	 * The body's end is known (a length, chunks, or an inflated body) and it is not an image.
	 */
	public boolean hasContentLength() {
		// Images always return false here, which sends them to the image branch in
		// MaaHttpTransaction.
		return !isImage() && (decoded || isChunked() || getContentLength() >= 0);
	}

	private String contentType() {
		String type = get(HttpHeader.CONTENT_TYPE.getName());
		return type == null ? "" : type.toLowerCase(Locale.ENGLISH);
	}

	public boolean isImage() {
		return contentType().startsWith("image/");
	}

	public boolean isPng() {
		return contentType().startsWith("image/png");
	}

	public boolean isJpeg() {
		// Both the image/jpeg and the image/jpg spellings count as JPEG.
		return contentType().startsWith("image/jpeg") || contentType().startsWith("image/jpg");
	}

	/**
	 * The CDN node's cache header, null when absent.
	 */
	public String getCacheStatus() {
		return get(HttpHeader.X_CACHE.getName());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String[] h : lines) {
			sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
		}
		return sb.toString();
	}
}
