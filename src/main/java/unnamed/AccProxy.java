package unnamed;

/**
 * Whether a request goes through the CDN node, and the node's address while it does.
 */
public class AccProxy {
	private boolean enabled = false;
	private String url;

	public void setAcceleration(boolean accelerate, String url) {
		this.enabled = accelerate;
		this.url = url;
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

	public String getUrl() {
		return url;
	}
}
