/*
 * Holds a per-request flag that resolveUrl sets once. HttpRequest reads it to choose keep-alive
 * and a full-URL target, and the node address comes from ClientConfig each time it is asked for.
 */
package unnamed;

/**
 * Whether a request goes through the CDN node, and the node's address while it does.
 */
public class AccProxy {
	private boolean enabled = false;

	/**
	 * url is the request's own URL, logged when it goes through the node.
	 */
	public void setAcceleration(boolean accelerate, String url) {
		this.enabled = accelerate;
		if (accelerate) {
			Logger.debug("AccProxy", "through the CDN node: " + url);
		}
	}

	public boolean isProxyEnabled() {
		return enabled;
	}

	/**
	 * "host:port" of the node while accelerated, else null.
	 */
	public String getProxyAddress() {
		return enabled ? ClientConfig.getHttpNode() + ":" + ClientConfig.httpPort : null;
	}
}
