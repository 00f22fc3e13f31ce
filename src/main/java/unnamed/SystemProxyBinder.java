/*
 * Sends the platform proxy-change broadcast with a ProxyInfo for the local proxy, or with none to
 * undo it. Both directions go through send on the application context.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;

import java.util.ArrayList;

/**
 * Tells the app's WebView about the local proxy through the platform's proxy-change broadcast.
 */
public class SystemProxyBinder {

	public static void bind(Context context, String host, int port) {
		// The bypass list is copied from ProxyBypass, so it keeps that set's order.
		ProxyInfo info = ProxyInfo.buildDirectProxy(host, port, new ArrayList<String>(ProxyBypass.bypassHosts));
		send(context, info);
	}

	/**
	 * Sends the broadcast without a proxy: WebView goes direct again.
	 */
	public static void unbind(Context context, String host, int port) {
		// host and port are not used; only the null extra matters.
		send(context, null);
	}

	private static void send(Context context, ProxyInfo info) {
		Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
		intent.putExtra(Proxy.EXTRA_PROXY_INFO, info);
		context.getApplicationContext().sendBroadcast(intent);
	}
}
