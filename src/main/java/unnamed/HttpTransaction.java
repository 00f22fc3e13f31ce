/*
 * Base flow for one proxied exchange. doRequest parses the request and resolveUrl picks where to
 * connect. sendRequest then opens the connection and either tunnels CONNECT or writes the request,
 * reads a ProxyResponse and relays it, after which onLoadFinish cleans up. The protected fields
 * carry state between these steps, and subclasses override the steps to change routing, connection
 * reuse and relaying.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import cn.com.telnotor.fwmob.FWMobException;
import cn.com.telnotor.fwmob.client.http.HttpMethod;

/**
 * One request of the app: read it, send it upstream, relay the response.
 */
public class HttpTransaction {
	protected HttpRequest request;
	protected ProxyResponse response;
	protected DirectConnection socket;
	protected OutputStream outputStream;
	/**
	 * Kept apart from the connect URL, so logs name the app's URL even when a subclass connects
	 * somewhere else.
	 */
	protected URL originalUrl;
	// inflate a gzip body from upstream
	protected boolean compressBody = false;
	// ask upstream for gzip
	protected boolean compressHeader = false;
	private final InputStream inputStream;

	public HttpTransaction(InputStream in, OutputStream out) {
		this.inputStream = in;
		this.outputStream = out;
	}

	public void doRequest() throws FWMobException {
		try {
			request = new HttpRequest(inputStream);
		} catch (Exception e) {
			throw new FWMobException("Can't read the request", e);
		}
		// Set before resolving, so the URL is already there for logs if resolving or sending
		// fails.
		originalUrl = request.getUrl();
		sendRequest(resolveUrl(request));
	}

	protected URL resolveUrl(HttpRequest request) throws FWMobException {
		return request.getUrl();
	}

	protected void sendRequest(URL url) throws FWMobException {
		openConnection(url);
		if (request.getRequestLine().getMethod() == HttpMethod.CONNECT) {
			tunnel();
			return;
		}
		try {
			// begin must come before the write, so the response-time clock starts together with
			// the request.
			socket.begin();
			request.writeTo(socket.getOutputStream(), getRequestLine(), compressHeader);
			response = new ProxyResponse(socket.getInputStream(), request, compressBody);
			handleResponseData();
			outputStream.flush();
			// end runs only after the whole response is relayed, so the size covers the full body.
			// On an exception, end and onLoadFinish are both skipped.
			socket.end();
		} catch (FWMobException e) {
			// An FWMobException passes through unwrapped, and anything else is wrapped.
			throw e;
		} catch (Exception e) {
			throw new FWMobException(e);
		}
		onLoadFinish();
	}

	/**
	 * CONNECT: answers the app once connected, then relays bytes both ways until either side
	 * closes, which is the tunnel's normal end.
	 */
	private void tunnel() {
		final DirectConnection upstream = socket;
		try {
			outputStream.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			outputStream.flush();
			// The app-to-upstream direction runs on its own daemon thread while this thread copies
			// upstream to app. When the app side ends, that thread closes upstream, which ends the
			// read on this thread.
			Thread toUpstream = new Thread() {
				@Override
				public void run() {
					try {
						StreamUtil.copy(inputStream, upstream.getOutputStream());
					} catch (IOException e) {
						// the app closed
					}
					upstream.close();
				}
			};
			toUpstream.setDaemon(true);
			toUpstream.start();
			StreamUtil.copy(upstream.getInputStream(), outputStream);
		} catch (IOException e) {
			// a side closed
		}
		// Closed here as well, because the tunnel path returns before onLoadFinish.
		upstream.close();
	}

	protected void openConnection(URL url) throws FWMobException {
		try {
			socket = new DirectConnection(url);
		} catch (IOException e) {
			throw new FWMobException("Can't connect to " + url, e);
		}
	}

	/**
	 * The target of the upstream request line.
	 */
	protected String getRequestLine() {
		return request.toString();
	}

	/**
	 * Relays the head and the body by its own framing: chunks, a length, or up to the close.
	 */
	protected void handleResponseData() throws Exception {
		outputStream.write(response.toString().getBytes("ISO-8859-1"));
		// Chunked bodies are relayed with their framing intact, and any other body is copied until
		// the upstream stream ends.
		if (response.getHeader().isChunked()) {
			new ChunkedWriter(response.getBody(), outputStream).write();
		} else {
			StreamUtil.copy(response.getBody(), outputStream);
		}
	}

	protected void onLoadFinish() {
		if (socket != null) {
			socket.close();
		}
	}
}
