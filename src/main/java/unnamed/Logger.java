/*
 * Acts as a static gate in front of android.util.Log. One volatile level, which any thread may
 * set, decides which calls are forwarded. The named methods and their short aliases all go through
 * log, and exception logs at ERROR.
 */
package unnamed;

import android.util.Log;

import cn.com.telnotor.fwmob.logger.FWLogLevel;

/**
 * SDK日志, 经 android.util.Log 输出; 低于当前级别的日志不输出, DISABLE 关闭全部日志.
 */
public class Logger {
	/**
	 * The default is INFO, so debug and verbose output is dropped until setLogLevel lowers the
	 * level.
	 */
	private static volatile FWLogLevel logLevel = FWLogLevel.INFO;

	public static void setLogLevel(FWLogLevel level) {
		logLevel = level;
	}

	public static FWLogLevel getLogLevel() {
		return logLevel;
	}

	private static void log(FWLogLevel level, String tag, String msg, Throwable t) {
		// With the level at WARN, ERROR (ordinal 4) passes and INFO (ordinal 2) doesn't. DISABLE
		// drops everything, ERROR included.
		if (logLevel == FWLogLevel.DISABLE || level.ordinal() < logLevel.ordinal()) {
			return;
		}
		// ERROR, and any level not matched above, falls through to Log.e.
		switch (level) {
		case VERBOSE:
			// The Log methods accept a null Throwable, which is why the short overloads pass null.
			Log.v(tag, msg, t);
			break;
		case DEBUG:
			Log.d(tag, msg, t);
			break;
		case INFO:
			Log.i(tag, msg, t);
			break;
		case WARN:
			Log.w(tag, msg, t);
			break;
		default:
			Log.e(tag, msg, t);
			break;
		}
	}

	public static void error(String tag, String msg) {
		log(FWLogLevel.ERROR, tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable t) {
		log(FWLogLevel.ERROR, tag, msg, t);
	}

	public static void warn(String tag, String msg) {
		log(FWLogLevel.WARN, tag, msg, null);
	}

	public static void warn(String tag, String msg, Throwable t) {
		log(FWLogLevel.WARN, tag, msg, t);
	}

	public static void info(String tag, String msg) {
		log(FWLogLevel.INFO, tag, msg, null);
	}

	public static void debug(String tag, String msg) {
		log(FWLogLevel.DEBUG, tag, msg, null);
	}

	/**
	 * Logs at ERROR, the same as error with a throwable.
	 */
	public static void exception(String tag, String msg, Throwable t) {
		log(FWLogLevel.ERROR, tag, msg, t);
	}

	public static void e(String tag, String msg) {
		error(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		error(tag, msg, t);
	}

	public static void w(String tag, String msg) {
		warn(tag, msg);
	}

	public static void w(String tag, String msg, Throwable t) {
		warn(tag, msg, t);
	}

	public static void i(String tag, String msg) {
		info(tag, msg);
	}

	public static void d(String tag, String msg) {
		debug(tag, msg);
	}
}
