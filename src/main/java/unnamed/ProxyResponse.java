/*
 * Parses an upstream HTTP response head from a stream and hands back its head and body for
 * relaying. The constructor reads the status line and headers, drops Keep-Alive and forces
 * Connection: close. When inflate is asked for and the response has a gzip body, the whole body is
 * read and decompressed at once and the framing headers are removed. Otherwise getBody chooses how
 * to read the body when it is first asked for, always after the head has been consumed from in.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import cn.com.telnotor.fwmob.client.http.HttpMethod;

/**
 * A response read from upstream for the app. The connection to the app ends with it, so the head
 * says so. With inflate, a gzip body is inflated and its head no longer names gzip or a length.
 */
public class ProxyResponse {
	private final HttpRequest request;
	private final String statusLine;
	private final int statusCode;
	private final HttpHeaders header;
	private final InputStream in;
	private final boolean inflate;
	private InputStream body;

	public ProxyResponse(InputStream in, HttpRequest request, boolean inflate) throws IOException {
		this.in = in;
		this.request = request;
		String line = HttpHeaders.readLine(in);
		if (line == null) {
			throw new IOException("no response");
		}
		statusLine = line;
		String[] parts = line.split(" ");
		// The code is the second space-separated token, e.g. "HTTP/1.1 404 Not Found" gives 404; a
		// line with no second token, or a non-numeric one, throws.
		statusCode = Integer.parseInt(parts[1]);
		header = HttpHeaders.read(in);
		header.remove(HttpHeader.KEEP_ALIVE.getName());
		header.setHeader(HttpHeader.CONNECTION.getName(), "close");
		String encoding = header.get(HttpHeader.CONTENT_ENCODING.getName());
		// Inflation needs all three: the caller's flag, a body according to hasBody, and a
		// Content-Encoding containing gzip in any letter case.
		this.inflate = inflate && hasBody() && encoding != null && encoding.toLowerCase(Locale.ENGLISH).contains("gzip");
		if (this.inflate) {
			// readBody runs here with this.inflate already true, so it buffers the body and wraps
			// it in GZIPInputStream.
			body = readBody();
			header.remove(HttpHeader.CONTENT_ENCODING.getName());
			header.remove(HttpHeader.CONTENT_LENGTH.getName());
			header.remove(HttpHeader.TRANSFER_ENCODING.getName());
			// Set after the removals, so the header marks itself as describing a decoded body.
			header.decoded = true;
		}
	}

	private boolean hasBody() {
		// Answers to HEAD, 1xx codes, 204 and 304 have no body, so nothing is read for them.
		return request.getRequestLine().getMethod() != HttpMethod.HEAD && statusCode >= 200
				&& statusCode != 204 && statusCode != 304;
	}

	private InputStream readBody() throws IOException {
		if (!hasBody()) {
			return new ByteArrayInputStream(new byte[0]);
		}
		long length = header.getContentLength();
		// Pass-through: a chunked or unknown-length body is returned as the raw stream, chunk
		// framing included, and the caller reads it to the end.
		if (!inflate && (header.isChunked() || length < 0)) {
			return in;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		if (header.isChunked()) {
			new ChunkedReader(in, raw).read();
		} else if (length >= 0) {
			// Exactly length bytes are taken and any bytes after them stay unread; e.g.
			// Content-Length 5 with "helloEXTRA" yields "hello".
			if (StreamUtil.copy(in, raw, length) < length) {
				throw new EOFException("body cut short");
			}
		} else {
			StreamUtil.copy(in, raw);
		}
		InputStream plain = new ByteArrayInputStream(raw.toByteArray());
		// The whole body sits in memory before it is handed on, decompressed or not.
		return inflate ? new GZIPInputStream(plain) : plain;
	}

	public HttpHeaders getHeader() {
		return header;
	}

	/**
	 * The body: a chunked one as it comes (chunks and all), any other up to its end.
	 */
	public InputStream getBody() throws IOException {
		// Cached so repeated calls return the same stream; the first call decides between
		// pass-through and buffering.
		if (body == null) {
			body = readBody();
		}
		return body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public HttpRequest getRequestInfo() {
		return request;
	}

	@Override
	public String toString() {
		return statusLine + "\r\n" + header + "\r\n";
	}
}
