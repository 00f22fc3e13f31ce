/*
 * Singleton that starts AuthTask runs and resolves the node domains. initClient records the client
 * id in ClientConfig, aborts any running task and starts a new one. isLoaded reports from the
 * refreshing flag and ClientConfig.lastAuthTime, while getEdgeNodes is static and does not use the
 * instance.
 */
package unnamed;

import android.content.Context;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * Runs the authentication (AuthTask) and resolves the CDN node domains.
 */
public class ClientInfo {
	public static final String TAG = ClientInfo.class.getSimpleName();
	private static final ClientInfo instance = new ClientInfo();

	// set by AuthTask while it runs
	public volatile boolean refreshing = false;
	private AuthTask task;

	public static ClientInfo getInstance() {
		return instance;
	}

	/**
	 * Ends a running authentication and starts a new one for this app and dev key.
	 */
	public synchronized void initClient(Context context, String clientId, AuthCallback callback) {
		// The id is stored before the task starts, and the method is synchronized, so two
		// concurrent calls can't both leave a task running unaborted.
		ClientConfig.clientId = clientId;
		if (task != null) {
			task.abort();
		}
		task = new AuthTask(this, context, context.getPackageName(), clientId, callback);
		task.start();
	}

	/**
	 * An authentication is running or has succeeded.
	 */
	public boolean isLoaded() {
		return refreshing || ClientConfig.lastAuthTime > 0;
	}

	/**
	 * Resolves the configured node domains, domain -> address; a domain that does not resolve is
	 * left out. A retry (retry >= 0) waits a little first.
	 */
	public static HashMap<String, String> getEdgeNodes(int retry) {
		HashMap<String, String> map = new HashMap<String, String>();
		// A negative retry skips the 200 ms wait, and an interrupt during the wait returns the
		// empty map at once.
		if (retry >= 0) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return map;
			}
		}
		// Only the HTTP and TCP domains are looked up, so when both are the same name the map
		// holds a single entry.
		for (String domain : new String[] {ClientConfig.httpDomain, ClientConfig.tcpDomain}) {
			if (StringUtil.isEmpty(domain)) {
				continue;
			}
			try {
				map.put(domain, InetAddress.getByName(domain).getHostAddress());
			} catch (Exception e) {
				Logger.warn(TAG, "can't resolve " + domain + ": " + e);
			}
		}
		return map;
	}
}
