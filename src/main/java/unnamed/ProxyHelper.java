/*
 * Keeps one connectivity receiver registered on the application context. Each broadcast recomputes
 * ClientConfig.netType and resets the speed figures. Only on a change from NONET to some network,
 * while the HTTP service runs, does it call the service's node listener. init and release are
 * synchronized on the class so they cannot race on the shared receiver field.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.com.telnotor.fwmob.FWMobService;
import cn.com.telnotor.fwmob.client.NetType;

/**
 * Follows connectivity changes: keeps the net type current, restarts the speed measurement and,
 * when a network is back while the service runs, has the nodes checked again.
 */
public class ProxyHelper {
	private static final String TAG = ProxyHelper.class.getSimpleName();
	private static BroadcastReceiver receiver;

	public static synchronized void init(Context context) {
		// A second init does nothing, so the receiver is never registered twice.
		if (receiver != null) {
			return;
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// The old type must be read before it is overwritten, or the change from NONET to
				// connected could not be seen.
				NetType before = ClientConfig.netType;
				ClientConfig.netType = NetType.getNetWorkType(ctx);
				ClientConfig.resetNetSpeed();
				Logger.info(TAG, "network changed: " + before + " -> " + ClientConfig.netType);
				if (before == NetType.NONET && ClientConfig.netType != NetType.NONET
						&& FWMobService.isHttpServiceRunning()) {
					FWMobService.getNodeListener(FWMobService.instance).checkNodeAndRefresh();
				}
			}
		};
		// Registered on the application context so it outlives an Activity context; release
		// unregisters from that same context.
		context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static synchronized void release(Context context) {
		// With a null context the receiver reference is dropped but the receiver stays registered.
		if (receiver != null && context != null) {
			context.getApplicationContext().unregisterReceiver(receiver);
		}
		receiver = null;
	}
}
