/*
 * Loops on the service's listening socket, handing each accepted connection and the node listener
 * to the dispatcher until running is cleared.
 */
package unnamed;

import cn.com.telnotor.fwmob.FWMobService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accept频繁，单独线程处理
 */
public class ProxyAcceptThread extends Thread {
	public volatile boolean running = true;
	final FWMobService service;

	public ProxyAcceptThread(FWMobService service) {
		this.service = service;
	}

	@Override
	public void run() {
		while (running) {
			ServerSocket ss = null;
			try {
				ss = FWMobService.getServerSocket(service);
				final Socket socket = ss.accept();
				// Checked again after accept returns, so a connection accepted during stop is not
				// dispatched.
				if (running) {
					ConnectionDispatcher.getInstance(FWMobService.getNodeListener(service)).dispatch(socket);
				} else {
					Logger.info(FWMobService.getTag(), "serverSocket is stopped!!!");
				}
			} catch (IOException e) {
				// The error thrown when stop closes the socket also lands here; the loop then sees
				// running false and exits.
				Logger.warn(FWMobService.getTag(), "serverSocket start error", e);
			}
		}
		Logger.info(FWMobService.getTag(), "AcceptTHread exit");
	}
}
