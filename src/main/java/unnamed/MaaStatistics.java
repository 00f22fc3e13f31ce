/*
 * Mutable record of one request, printed through toString by MaaReporter.report. Unset fields keep
 * Java defaults: null strings, zero numbers and the zero char for accFlag.
 */
package unnamed;

/**
 * One request's statistics record, filled by MaaHttpTransaction.
 */
public class MaaStatistics {
	public String ip;
	/**
	 * port, statusCode and timestamp can only be set from outside; toString is the only place they
	 * are read.
	 */
	private int port;
	private int statusCode;
	private long timestamp;
	public long responseTime;
	public long size;
	public String carrier;
	public String requestUrl;
	public String node;
	public String netType;
	public char accFlag;
	public String cacheStatus;
	public String screenSize;
	public String sessionId;

	public void setPort(int port) {
		this.port = port;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "ip=" + ip + ", port=" + port + ", statusCode=" + statusCode + ", timestamp=" + timestamp
				+ ", responseTime=" + responseTime + ", size=" + size + ", carrier=" + carrier
				+ ", requestUrl=" + requestUrl + ", node=" + node + ", netType=" + netType
				+ ", accFlag=" + accFlag + ", cacheStatus=" + cacheStatus + ", screenSize=" + screenSize
				+ ", sessionId=" + sessionId;
	}
}
