/*
 * Fixed header names that the proxy looks up or rewrites. HttpHeaders matches them without regard
 * to case, so the spelling here is what gets written out.
 */
package unnamed;

/**
 * Header names the proxy reads or writes.
 */
public enum HttpHeader {
	HOST("Host"),
	CONTENT_LENGTH("Content-Length"),
	CONTENT_TYPE("Content-Type"),
	CONTENT_ENCODING("Content-Encoding"),
	TRANSFER_ENCODING("Transfer-Encoding"),
	ACCEPT_ENCODING("Accept-Encoding"),
	CONNECTION("Connection"),
	PROXY_CONNECTION("Proxy-Connection"),
	KEEP_ALIVE("Keep-Alive"),
	X_CACHE("X-Cache");

	private final String name;

	HttpHeader(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
