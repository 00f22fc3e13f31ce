/*
 * Opens a socket with a 30-second connect and read timeout and wraps its input, so every bulk read
 * adds to a byte count and records the time of the first byte. Callers bracket each request with
 * begin and end: begin zeroes the counters, and end reports the elapsed time and bytes to
 * ClientConfig. Pooled connections reuse the same counters from one request to the next.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * A TCP connection to the URL's host and port (80 by default). Per request it measures the bytes
 * received and the time to the first of them, and feeds the net speed.
 */
public class DirectConnection {
	private static final int TIMEOUT = 30000;
	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private volatile long size;
	private volatile long startNanos;
	private volatile long firstByteNanos;

	public DirectConnection(URL url) throws IOException {
		socket = new Socket();
		// Only an explicit port is used as given, and -1 becomes 80.
		socket.connect(new InetSocketAddress(url.getHost(), url.getPort() == -1 ? 80 : url.getPort()), TIMEOUT);
		socket.setSoTimeout(TIMEOUT);
		in = new BufferedInputStream(new FilterInputStream(socket.getInputStream()) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				if (n > 0) {
					// The first positive read after begin sets the first-byte time, and the size
					// check keeps later reads from changing it.
					if (size == 0) {
						firstByteNanos = System.nanoTime();
					}
					size += n;
				}
				return n;
			}
		});
		out = socket.getOutputStream();
	}

	/**
	 * A new request starts on this connection.
	 */
	public void begin() {
		size = 0;
		firstByteNanos = 0;
		// startNanos is taken last, so the timer starts just before the caller writes the request.
		startNanos = System.nanoTime();
	}

	/**
	 * The response has been read: its bytes and time go into the net speed.
	 */
	public void end() {
		ClientConfig.addStreamSize(System.nanoTime() - startNanos, size);
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			Logger.warn("DirectConnection", "close error", e);
		}
	}

	public String getIp() {
		return socket.getInetAddress().getHostAddress();
	}

	public int getPort() {
		return socket.getPort();
	}

	/**
	 * Bytes received for the current request.
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Milliseconds from the request to the first byte of its response.
	 */
	public long getResponseTime() {
		// Returns -1 when no byte has arrived since begin. A first byte that arrives 150,000,000
		// ns after the start gives 150.
		return firstByteNanos == 0 ? -1 : (firstByteNanos - startNanos) / 1000000;
	}
}
