/*
 * AuthTask receives this callback from initClient to report the result of the authentication.
 */
package unnamed;

public interface AuthCallback {
	void onInitSuccess();

	void onInitFailed(String message);
}
