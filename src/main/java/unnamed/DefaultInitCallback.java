/*
 * Turns the client init result into HTTP and TCP statuses on the current service instance, sets up
 * reporting and the proxy helper, then notifies the status callback.
 */
package unnamed;

import android.content.Context;

import cn.com.telnotor.fwmob.FWMobService;
import cn.com.telnotor.fwmob.FWMobServiceStatus;
import cn.com.telnotor.fwmob.client.NetType;

public final class DefaultInitCallback implements AuthCallback {
	@Override
	public void onInitSuccess() {
		// HTTP counts as successful only when a valid HTTP node was configured, and only then does
		// the rebind daemon start; TCP is judged the same way from its own node.
		if (StringUtil.isValid(ClientConfig.getHttpNode())) {
			FWMobService.startDaemon(FWMobService.instance);
			FWMobService.setHttpStatus(FWMobService.instance, FWMobServiceStatus.FWMobServiceStatusSuccessful);
		} else {
			FWMobService.setHttpStatus(FWMobService.instance, FWMobServiceStatus.FWMobServiceStatusFailed);
		}
		if (StringUtil.isValid(ClientConfig.getTcpNode())) {
			FWMobService.setTcpStatus(FWMobService.instance, FWMobServiceStatus.FWMobServiceStatusSuccessful);
		} else {
			FWMobService.setTcpStatus(FWMobService.instance, FWMobServiceStatus.FWMobServiceStatusFailed);
		}

		MaaReporter.setStatEnabled(ClientConfig.statEnabled);
		Context context = FWMobService.getAppContext();
		if (null != context) {
			ProxyHelper.init(context);
			// True for generation 3 or higher, for example a network of generation 4; with no app
			// context it is false.
			MaaReporter.setThirdGenOrAbove(3 <= NetType.getGeneration(NetType.getNetWorkType(context)));
		} else {
			MaaReporter.setThirdGenOrAbove(false);
		}

		FWMobService.refreshStatus();
	}

	@Override
	public void onInitFailed(String message) {
		// A failed init marks both as failed, whatever nodes are configured.
		FWMobService.setHttpStatus(FWMobService.instance, FWMobServiceStatus.FWMobServiceStatusFailed);
		FWMobService.setTcpStatus(FWMobService.instance, FWMobServiceStatus.FWMobServiceStatusFailed);
		FWMobService.refreshStatus();
	}
}
