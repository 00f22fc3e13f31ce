/*
 * Writes session-start and per-request statistics to the log instead of sending them anywhere.
 * init must run first so reportStart and getSessionId see a session id; until then they show null.
 * Per-request records are dropped unless setStatEnabled(true) was called, and each carries the
 * last value given to setThirdGenOrAbove.
 */
package unnamed;

import android.content.Context;

import java.util.UUID;

/**
 * Statistics reporting. No report server is configured, so each record goes to the log, keyed by
 * ClientConfig.buildStatKey.
 */
public class MaaReporter {
	private static final String TAG = MaaReporter.class.getSimpleName();
	/**
	 * volatile because the setters and the reporting calls may run on different threads; each
	 * write is visible to later reads.
	 */
	private static volatile String sessionId;
	private static volatile boolean statEnabled = false;
	private static volatile boolean thirdGenOrAbove = false;

	/**
	 * Starts a new session.
	 */
	public static void init(Context context) {
		// context is unused; each call replaces the id, so records logged after a second init
		// carry the new session.
		sessionId = UUID.randomUUID().toString();
	}

	public static void reportStart(String clientId, String packageName) {
		Logger.info(TAG, "start: clientId=" + clientId + ", package=" + packageName + ", session=" + sessionId);
	}

	public static void setStatEnabled(boolean enabled) {
		statEnabled = enabled;
	}

	public static void setThirdGenOrAbove(boolean value) {
		thirdGenOrAbove = value;
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static void report(MaaStatistics statistics) {
		if (!statEnabled) {
			return;
		}
		Logger.info(TAG, "report " + ClientConfig.buildStatKey(statistics.requestUrl) + " 3G+=" + thirdGenOrAbove
				+ " {" + statistics + "}");
	}
}
