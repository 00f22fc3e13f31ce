/*
 * Holds process-wide static values: test overrides that other code reads, and the latest time,
 * size, net type and domain that the proxy writes for display.
 */
package cn.com.telnotor.fwmob.utils;

import cn.com.telnotor.fwmob.client.NetType;

/**
 * 统计数据: 测试用的覆盖值, 以及供统计界面读取的最新值.
 */
public class StatisticsUtil {

	public enum MSG_TYPE {
		TIME,
		SIZE
	}

	// 测试覆盖值, null 表示不覆盖
	public static NetType testNetType = null;
	public static String testDomain = null;
	// 100 时使用鉴权下发的加速比例, 其他值不加速
	public static int testAcc = 100;

	// 最新值
	public static volatile String netType;
	public static volatile String domain;
	public static volatile long lastTime;
	public static volatile long lastSize;

	public static void updateNetType(String type) {
		netType = type;
	}

	public static void updateDomain(String d) {
		domain = d;
	}

	/**
	 * TIME stores a wall-clock timestamp and any other type, SIZE included, stores the byte count;
	 * MaaHttpTransaction calls it at load finish.
	 */
	public static void updateUI(MSG_TYPE type, long value) {
		if (type == MSG_TYPE.TIME) {
			lastTime = value;
		} else {
			lastSize = value;
		}
	}
}
