/*
 * Wraps a DirectConnection with the node key it was opened for, its creation time and a use count,
 * which AccelerationManager checks to decide whether to reuse it.
 */
package unnamed;

/**
 * A keep-alive connection to the CDN node, pooled by AccelerationManager.
 */
public class AccConnection {
	final DirectConnection socket;
	final String node;
	final long created = System.currentTimeMillis();
	/**
	 * AccelerationManager increments this each time it hands the connection out, the first time
	 * included.
	 */
	int served = 0;

	AccConnection(DirectConnection socket, String node) {
		this.socket = socket;
		this.node = node;
	}

	public DirectConnection getSocket() {
		return socket;
	}

	/**
	 * Younger than keepAliveTimeout seconds and fewer than maxRetryTimes requests served.
	 */
	boolean isReusable() {
		return !socket.isClosed() && System.currentTimeMillis() - created < ClientConfig.keepAliveTimeout * 1000L
				&& served < ClientConfig.maxRetryTimes;
	}
}
