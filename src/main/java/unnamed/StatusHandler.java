package unnamed;

import android.os.Handler;
import android.os.Message;

import cn.com.telnotor.fwmob.FWMobService;
import cn.com.telnotor.fwmob.FWMobServiceStatusCallback;

/**
 * The no-argument Handler binds to the looper of the thread that first loads FWMobService. That
 * thread must have a Looper.
 */
public final class StatusHandler extends Handler {
	public void handleMessage(Message paramMessage) {
		// The reference and instance are re-read at delivery time. A stop or collection after
		// posting drops the message.
		if (paramMessage.what == 1 && FWMobService.getStatusCallbackRef() != null
				&& FWMobService.getStatusCallbackRef().get() != null && FWMobService.instance != null) {
			((FWMobServiceStatusCallback) FWMobService.getStatusCallbackRef().get())
					.didGetHttpServiceStatus(FWMobService.getHttpStatus(FWMobService.instance));
			((FWMobServiceStatusCallback) FWMobService.getStatusCallbackRef().get())
					.didGetTcpServiceStatus(FWMobService.getTcpStatus(FWMobService.instance));
		}
	}
}
