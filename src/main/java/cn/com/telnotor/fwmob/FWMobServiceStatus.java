package cn.com.telnotor.fwmob;

/**
 * FWMob代理Service状态.
 *
 */
public enum FWMobServiceStatus {
	// 初始化
	FWMobServiceStatusInit,
	// 验证成功
	FWMobServiceStatusSuccessful,
	// 停止
	FWMobServiceStatusStopped,
	// 验证失败
	FWMobServiceStatusFailed;
}
