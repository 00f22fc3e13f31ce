/*
 * Restarts client initialization on refresh, but only while the HTTP service is running and a
 * network is available. It reinitializes ClientManager with the stored client key and then reports
 * the current network type.
 */
package unnamed;

import cn.com.telnotor.fwmob.FWMobService;

public class NetworkRecoveryTask implements Refreshable {
	
	final FWMobService service;

	public NetworkRecoveryTask(FWMobService service) {
		this.service = service;
	}

	@Override
	public void refresh() {
		if(FWMobService.isHttpServiceRunning() && NetworkUtil.isAvailable(FWMobService.getAppContext())) {
			Logger.info(FWMobService.getTag(), "节点不可用, 重新获取cdn节点及可加速域名" );
		    ClientManager.getInstance().init(FWMobService.getAppContext().getApplicationContext(), FWMobConfig.getClientKey(), null);
		    NetTypeReporter.report(FWMobConfig.getNetType());
		}else {
			Logger.warn(FWMobService.getTag(), "MAA未启动或当前无可用网络连接...");
		}
	}

}
