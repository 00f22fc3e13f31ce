/*
 * Timer task run each second by the service daemon that re-creates the WebView and rebinds the
 * proxy when it is gone.
 */
package unnamed;

import cn.com.telnotor.fwmob.FWMobService;

import java.util.TimerTask;

public class DaemonTask extends TimerTask {
	final FWMobService service;

	public DaemonTask(FWMobService service) {
		this.service = service;
	}

	@Override
	public void run() {
		FWMobService.checkWebViewBound();
	}
}
