package cn.com.telnotor.fwmob;

/**
 * 代理服务状态回调接口.
 */
public interface FWMobServiceStatusCallback {
	
	/**
	 * HTTP代理服务状态变化时的回调.
	 * @param status 代理服务状态
	 */
	public void didGetHttpServiceStatus(FWMobServiceStatus status);
	
	/**
	 * TCP代理服务状态变化时的回调.
	 * @param status 代理服务状态
	 */
	public void didGetTcpServiceStatus(FWMobServiceStatus status);
}
