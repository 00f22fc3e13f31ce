/*
 * Splits a request line into method, target and version. Runs of spaces and surrounding blanks are
 * accepted, but anything other than three tokens is rejected.
 */
package unnamed;

import cn.com.telnotor.fwmob.client.http.HttpMethod;

/**
 * "METHOD target HTTP/1.1" as the app sent it.
 */
public class RequestLine {
	private final HttpMethod method;
	private final String target;
	private final String version;

	public RequestLine(String line) {
		String[] parts = line.trim().split(" +");
		if (parts.length != 3) {
			throw new IllegalArgumentException("bad request line: " + line);
		}
		method = HttpMethod.valueOf(parts[0]);
		target = parts[1];
		version = parts[2];
	}

	public HttpMethod getMethod() {
		return method;
	}

	public String getTarget() {
		return target;
	}

	@Override
	public String toString() {
		// Rebuilt with single spaces, so "GET  /a HTTP/1.1" prints as "GET /a HTTP/1.1".
		return method + " " + target + " " + version;
	}
}
