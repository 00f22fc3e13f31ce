/*
 * Uses one shared cached pool of daemon threads, and each thread runs a MaaHttpTransaction for one
 * accepted socket. The transaction takes its compression type from ClientConfig. When a request
 * that went through the node fails with an unreachable-node cause, the listener is asked to check
 * the node. The socket is closed after every run, whether it succeeded or failed.
 */
package unnamed;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs one MaaHttpTransaction per accepted connection on a worker thread.
 */
public class ConnectionDispatcher {
	private static final String TAG = ConnectionDispatcher.class.getSimpleName();
	/**
	 * The instance is created lazily under the class lock. Each getInstance call replaces the
	 * listener, so the listener of the last caller receives the node checks.
	 */
	private static ConnectionDispatcher instance;
	private volatile NodeStatusListener listener;
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FWMobTransaction");
			// Daemon threads don't keep the process alive for transactions that are still in
			// flight.
			t.setDaemon(true);
			return t;
		}
	});

	public static synchronized ConnectionDispatcher getInstance(NodeStatusListener listener) {
		if (instance == null) {
			instance = new ConnectionDispatcher();
		}
		instance.listener = listener;
		return instance;
	}

	public void dispatch(final Socket socket) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				MaaHttpTransaction transaction = null;
				try {
					transaction = new MaaHttpTransaction(socket.getInputStream(), socket.getOutputStream());
					transaction.setCompressionType(ClientConfig.headerCompressionType);
					transaction.startRequest(new RequestCallback() {
						@Override
						public void onComplete(boolean accelerated, RequestLine requestLine) {
							Logger.debug(TAG, "done (accelerated=" + accelerated + "): " + requestLine);
						}
					});
				} catch (Exception e) {
					Logger.warn(TAG, "request failed", e);
					// A node check needs a parsed request that went through the node, and a
					// connect, route or timeout failure somewhere in the cause chain. All other
					// errors are only logged.
					if (transaction != null && transaction.request != null
							&& transaction.request.getProxy().isProxyEnabled() && nodeUnreachable(e)) {
						listener.checkNodeAndRefresh();
					}
				} finally {
					try {
						// Closing here covers every outcome, including exceptions and finished
						// tunnels.
						socket.close();
					} catch (Exception e) {
						Logger.warn(TAG, "close error", e);
					}
				}
			}
		});
	}

	private static boolean nodeUnreachable(Throwable e) {
		// The cause chain is walked, so a ConnectException wrapped in FWMobException still counts.
		for (; e != null; e = e.getCause()) {
			if (e instanceof ConnectException || e instanceof NoRouteToHostException
					|| e instanceof SocketTimeoutException) {
				return true;
			}
		}
		return false;
	}
}
