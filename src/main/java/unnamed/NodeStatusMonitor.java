/*
 * Clears the cached nodes when a node fails and, only if HTTP is running and the network is up,
 * re-runs client init to fetch new ones.
 */
package unnamed;

import cn.com.telnotor.fwmob.FWMobService;

public class NodeStatusMonitor implements NodeStatusListener {
	final FWMobService service;

	public NodeStatusMonitor(FWMobService service) {
		this.service = service;
	}

	@Override
	public void checkNodeAndRefresh() {
		ClientConfig.clearNodes();
		if (FWMobService.isHttpServiceRunning() && NetworkUtil.isNetworkAvailable(FWMobService.getAppContext())) {
			Logger.info(FWMobService.getTag(), "节点不可用, 重新获取cdn节点及可加速域名");
			// A null callback is passed, so DefaultInitCallback does not run and the statuses stay
			// as they are.
			ClientInfo.getInstance().initClient(FWMobService.getAppContext().getApplicationContext(),
					ClientConfig.getClientId(), null);
			AccelerationManager.setMockNetType(ClientConfig.getNetType());
		} else {
			Logger.warn(FWMobService.getTag(), "MAA未启动或当前无可用网络连接...");
		}
	}
}
