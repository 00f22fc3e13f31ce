/*
 * Parses the app's request from the socket at construction: the request line, the headers, then
 * exactly Content-Length body bytes. It then builds an absolute URL from whichever target form was
 * used. writeTo rewrites the connection headers and sends the head and body upstream, and toString
 * supplies the upstream target, which depends on the AccProxy flag that is set later.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import cn.com.telnotor.fwmob.client.http.HttpMethod;

/**
 * A request read from the app: request line (proxy or origin form, or CONNECT host:port), headers
 * and a body by Content-Length.
 */
public class HttpRequest {
	private final RequestLine requestLine;
	private final HttpHeaders headers;
	private final byte[] body;
	private final URL url;
	private final AccProxy proxy = new AccProxy();

	public HttpRequest(InputStream in) throws IOException {
		String line = HttpHeaders.readLine(in);
		if (line == null) {
			throw new IOException("no request");
		}
		requestLine = new RequestLine(line);
		headers = HttpHeaders.read(in);
		// A missing or invalid length gives -1, which is clamped to an empty body.
		body = new byte[(int) Math.max(0, headers.getContentLength())];
		// readFully throws EOFException if the app closes before the declared body has arrived.
		new DataInputStream(in).readFully(body);
		String target = requestLine.getTarget();
		if (target.contains("://")) {
			url = new URL(target);
		} else if (requestLine.getMethod() == HttpMethod.CONNECT) {
			url = new URL("https://" + target);
		} else {
			url = new URL("http://" + headers.get(HttpHeader.HOST.getName()) + target);
		}
	}

	public URL getUrl() {
		return url;
	}

	public RequestLine getRequestLine() {
		return requestLine;
	}

	public AccProxy getProxy() {
		return proxy;
	}

	/**
	 * Proxy form with the port written out: http://host:port/path
	 */
	public String getHostAndPort() {
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		return url.getProtocol() + "://" + url.getHost() + ":" + port + url.getFile();
	}

	/**
	 * Writes the request upstream with the given target. A request to the CDN node keeps the
	 * connection open; with askGzip the response is asked for as gzip.
	 */
	public void writeTo(OutputStream out, String target, boolean askGzip) throws IOException {
		headers.remove(HttpHeader.PROXY_CONNECTION.getName());
		headers.remove(HttpHeader.KEEP_ALIVE.getName());
		// Connection headers apply to one hop only, so the app's values are dropped and replaced.
		// keep-alive lets a pooled node connection serve another request.
		headers.setHeader(HttpHeader.CONNECTION.getName(), proxy.isProxyEnabled() ? "keep-alive" : "close");
		if (askGzip) {
			headers.setHeader(HttpHeader.ACCEPT_ENCODING.getName(), "gzip");
		}
		// Each header line already ends in a CRLF, and the extra CRLF here ends the head.
		String head = requestLine.getMethod() + " " + target + " HTTP/1.1\r\n" + headers + "\r\n";
		out.write(head.getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}

	/**
	 * The upstream target: the whole URL while it goes through the node (a forward proxy), else
	 * the path.
	 */
	@Override
	public String toString() {
		if (proxy.isProxyEnabled()) {
			return url.toString();
		}
		return url.getFile().length() == 0 ? "/" : url.getFile();
	}
}
