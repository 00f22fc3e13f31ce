/*
 * Checked exception that the proxy transactions throw when reading, sending or relaying a request
 * fails.
 */
package cn.com.telnotor.fwmob;

/**
 * 代理请求处理失败时抛出的异常.
 */
public class FWMobException extends Exception {

	public FWMobException(String message) {
		super(message);
	}

	public FWMobException(Throwable cause) {
		super(cause);
	}

	public FWMobException(String message, Throwable cause) {
		super(message, cause);
	}
}
