package unnamed;

import android.os.Handler;
import android.os.Message;

import cn.com.telnotor.fwmob.FWMobService;
import cn.com.telnotor.fwmob.FWMobServiceStatusCallback;

import java.lang.ref.WeakReference;

/**
 * The no-argument Handler binds to the looper of the thread that first loads FWMobService. That
 * thread must have a Looper.
 */
public final class StatusHandler extends Handler {
	public void handleMessage(Message msg) {
		// The reference and instance are read once at delivery time. A stop or collection after
		// posting drops the message.
		WeakReference<FWMobServiceStatusCallback> ref = FWMobService.getStatusCallbackRef();
		FWMobServiceStatusCallback callback = ref == null ? null : ref.get();
		FWMobService service = FWMobService.instance;
		if (msg.what == 1 && callback != null && service != null) {
			callback.didGetHttpServiceStatus(FWMobService.getHttpStatus(service));
			callback.didGetTcpServiceStatus(FWMobService.getTcpStatus(service));
		}
	}
}
