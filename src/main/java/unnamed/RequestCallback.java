/*
 * Callback that tells a listener whether a finished request went through acceleration.
 */
package unnamed;

public interface RequestCallback {
	/**
	 * Called once a request has been answered.
	 */
	void onComplete(boolean accelerated, RequestLine requestLine);
}
