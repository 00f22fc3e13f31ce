/*
 * Holds process-wide static state shared by the client: server domains and ports, timeouts, the
 * sampling ratio, the network type, and the current CDN domain and node. The getters for the
 * domain, node and domain list reload ClientInfo through ensureClientInfo when the current value
 * is empty, so context and clientKey must be set first. A transfer speed is derived in
 * synchronized methods from accumulated time and byte totals, and reset() restores a subset of
 * defaults.
 */
package unnamed;

import android.content.Context;

import cn.com.telnotor.fwmob.client.Carrier;
import cn.com.telnotor.fwmob.client.CompressionLevel;
import cn.com.telnotor.fwmob.client.FWMobHeaderCompressionType;
import cn.com.telnotor.fwmob.client.NetType;
import cn.com.telnotor.fwmob.utils.StatisticsUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class FWMobConfig {
	
	public static final String TAG = FWMobConfig.class.getSimpleName();
	
	///////////////////////////////////////////////////////////////////
	//    State
	///////////////////////////////////////////////////////////////////
	
	private static Random random = new Random();
	
	/**
	 * Used together with clientKey by ensureClientInfo to initialize ClientInfo again.
	 */
	public static Context context;
	
	public static String clientKey;
	
	// 二级域名 + 端口
	public static int keepAliveTimeout = 59;
	public static int maxRetryTimes = 98;
    public static String asKey = null;
    
	public static String httpDomain = null;
	public static int httpPort = 80;
	
	public static String tcpDomain = null;
	public static int tcpPort = 80;

	// 用于流量统计
	public static NetType netType = NetType.NA;
	public static Carrier carrier = Carrier.NA;
	public static String screenSize = "480*800";
	public static CompressionLevel compressionLevel = CompressionLevel.W;
	public static FWMobHeaderCompressionType headerCompressionType = FWMobHeaderCompressionType.M;
	
	// 鉴权域名列表
	public static HashSet<String> domains = new HashSet<String>();
	public static HashSet<String> xnsIps = new HashSet<String>();
	
	// CDN节点
	private static String currentDomain;
	/**
	 * When this is null or empty, getNode and getDomains trigger a ClientInfo reload before
	 * returning.
	 */
	private static String currentNode;
	
	// 网速, 全局只维护一份
	private static int netSpeed = -1;
	/**
	 * netSpeed keeps -1, meaning not measured, until totalTime reaches 3e9.
	 */
	private static long totalTime = 0;
	private static long totalBytes = 0;
	
	// 加速比例, 0 - 100
	public static int acRatio = 100;
	
    // 一些开关
    public static volatile long lastAuthTime = 0;
    public static boolean statEnabled = false;
    public static boolean enabledFlag = false;
    public static boolean enabled = true;
	
	/**
	 * Builds a pipe-separated key: the last 8 characters of the hash of params + asKey, then
	 * carrier, network type, speed, screen size and compression level, e.g.
	 * ab12cd34|carrier|net|-1|480*800|W. A null hash appends the text null. getNetType also pushes
	 * the type to StatisticsUtil.
	 */
	public static String buildStatKey(String params) {
		String sep = "|";
		StringBuilder s = new StringBuilder();
		String md5 = StringUtil.hash(params + FWMobConfig.asKey);
		s.append(md5 == null ? null : md5.substring(md5.length() - 8, md5.length()));
		s.append(sep).append(FWMobConfig.carrier);
		s.append(sep).append(FWMobConfig.getNetType());
		s.append(sep).append(FWMobConfig.netSpeed);
		s.append(sep).append(FWMobConfig.screenSize);
		s.append(sep).append(FWMobConfig.compressionLevel);
		
		return s.toString();
	}
	
	public static NetType getNetType() {
	    // A test override in StatisticsUtil.testNetType takes precedence over the stored type.
	    NetType netType = StatisticsUtil.testNetType == null ? FWMobConfig.netType : StatisticsUtil.testNetType;
	    if(null != netType) {
	    	 StatisticsUtil.updateNetType(netType.toString());
		}
	    return netType;
	}
	
	/**
	 * 重置为默认值
	 */
	public static synchronized void reset() {
        // Only these fields return to their defaults; ports, acRatio, compression level, asKey and
        // the speed totals keep their values.
        keepAliveTimeout = 59;
        maxRetryTimes = 98;
        statEnabled = false;
        clearNodes();
        lastAuthTime = 0;
        domains = new HashSet<String>();
        xnsIps = new HashSet<String>();
        httpDomain = null;
        tcpDomain = null;
	}
	
	public static synchronized void clearNodes() {
		currentDomain = null;
		currentNode = null;
	}
	
	public static synchronized void resetSpeed() {
		netSpeed = -1;
		totalTime = 0;
		totalBytes = 0;
	}
	
	public static synchronized void addStreamSize(long duration, long size) {
		// Negative input is logged and ignored, so the totals never decrease.
		if (duration < 0 || size < 0) {
			Logger.error(TAG, "addNetWorkStreamSize错误，时间和大小都应该大于零");
			return;
		}

		totalTime += duration;
		totalBytes += size;
		
		// Speed is computed only after 3e9 time units, which the seconds conversion below treats
		// as nanoseconds. Example: 3,072,000 bytes over 3e9 gives 3000 K in 3 s, so netSpeed is
		// 1000.
		if (totalTime >= 3E09) {
            netSpeed = (int) (totalBytes / 1024 * 1E09 / totalTime);
		}
		
		String msg = String.format(Locale.ENGLISH, "当前网速: %dK, 传输数据总量=%dK,  时间=%d秒", 
        		netSpeed, 
        		totalBytes / 1024, 
        		(int)(totalTime / 1E09));
		Logger.info(TAG, msg);
	}
	
	public static String getClientKey() {
		return clientKey;
	}
	
	public static String getDomain() {
		
		// A test domain override wins. The reload runs when the value is empty, but the method
		// still returns the value read before the reload.
		String d = StatisticsUtil.testDomain == null ? currentDomain : StatisticsUtil.testDomain;
		if(d == null || d.length() == 0) {
		    ensureClientInfo();
		}
		StatisticsUtil.updateDomain(d);
		
		return d;
	}
	
	public static void setDomain(String domain) {
		StatisticsUtil.updateDomain(domain);
		currentDomain = domain;
	}
	
	public static String getNode() {
		if(currentNode == null || currentNode.length() == 0) {
			ensureClientInfo();
		}
		return currentNode;
	}
	
	public static void setNode(String node) {
		currentNode = node;
	}
	
	public static Set<String> getDomains() {
		if(currentNode == null || currentNode.length() == 0) {
			ensureClientInfo();
		}
		return domains;
	}
	
	public static int getAccRatio() {
		// Returns the configured ratio only when StatisticsUtil.testAcc equals 100; any other
		// value yields 0.
		return StatisticsUtil.testAcc == 100 ? acRatio : 0;
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static boolean shouldSample(int samplingRate) {
		if(samplingRate == 100) return true;
		
		// nextInt(100) yields 0 to 99, so a rate of 30 passes for 0 to 29, about 30% of calls; 0
		// never passes.
		if(Math.abs(random.nextInt(100)) < samplingRate) {
			return true;
		}
		
		return false;
	}
	
	private static void ensureClientInfo() {
		// Initializes ClientInfo again, with a null third argument, whenever it reports not
		// loaded.
		if(!ClientInfo.getInstance().isLoaded()) {
			Logger.warn(TAG, "ClientInfo is released, reloading!!!");
			ClientInfo.getInstance().initClient(FWMobConfig.context, FWMobConfig.clientKey, null);
		}
	}

}
