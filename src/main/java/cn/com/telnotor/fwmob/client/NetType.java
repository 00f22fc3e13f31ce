/*
 * Sorts the device's active connection into a NetType and ranks a type by generation.
 * getNetWorkType asks ConnectivityManager for the active network and returns NONET when nothing is
 * connected. It returns WIFI when the type name is WiFi, and otherwise maps the mobile subtype
 * code through the private constants, with NA for codes it does not list. getGeneration then
 * places those values at 2, 3 or 4, or at a high value for WiFi and no network.
 */
package cn.com.telnotor.fwmob.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

import unnamed.Logger;

public enum NetType {
	GPRS,
	EDGE,
	CDMA1X,
	RTT1X,
	IDEN,
	UMTS,
	EVDO_0,
	EVDO_A,
	HSUPA,
	HSPA,
	EHRPD,
	TDSCDMA,
	HSDPA,
	HSPAP,
	EVDO_B,
	LTE,
	WIFI,
	NA,
	NONET;

	/**
	 * Network type is unknown
	 */
	private static final int NETWORK_TYPE_UNKNOWN = 0;
	/**
	 * Current network is GPRS
	 */
	private static final int NETWORK_TYPE_GPRS = 1;
	/**
	 * Current network is EDGE
	 */
	private static final int NETWORK_TYPE_EDGE = 2;
	/**
	 * Current network is UMTS
	 */
	private static final int NETWORK_TYPE_UMTS = 3;
	/**
	 * Current network is CDMA: Either IS95A or IS95B
	 */
	private static final int NETWORK_TYPE_CDMA = 4;
	/**
	 * Current network is EVDO revision 0
	 */
	private static final int NETWORK_TYPE_EVDO_0 = 5;
	/**
	 * Current network is EVDO revision A
	 */
	private static final int NETWORK_TYPE_EVDO_A = 6;
	/**
	 * Current network is 1xRTT
	 */
	private static final int NETWORK_TYPE_1xRTT = 7;
	/**
	 * Current network is HSDPA
	 */
	private static final int NETWORK_TYPE_HSDPA = 8;
	/**
	 * Current network is HSUPA
	 */
	private static final int NETWORK_TYPE_HSUPA = 9;
	/**
	 * Current network is HSPA
	 */
	private static final int NETWORK_TYPE_HSPA = 10;
	/**
	 * Current network is iDen
	 */
	private static final int NETWORK_TYPE_IDEN = 11;
	/**
	 * Current network is EVDO revision B
	 */
	private static final int NETWORK_TYPE_EVDO_B = 12;
	/**
	 * Current network is LTE
	 */
	public static final int NETWORK_TYPE_LTE = 13;
	/**
	 * Current network is eHRPD
	 */
	public static final int NETWORK_TYPE_EHRPD = 14;
	/**
	 * Current network is HSPA+
	 */
	public static final int NETWORK_TYPE_HSPAP = 15;
	
	/**
	 * No constant covers 16, so that subtype reaches the default case and yields NA.
	 */
	public static final int NETWORK_TYPE_TD_SCDMA = 17;
	
	/**
	 * 获取当前手机网络类型
	 * 
	 * @return 当前网络类型，无网络时返回NONET
	 */
	public static NetType getNetWorkType(Context context) {
		// getActiveNetworkInfo returns null when no network is active, and the next check treats
		// that as NONET.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		NetType type = NONET;
		if(info == null || !info.isAvailable() || !info.isConnected() ) {
			type = NONET;
		} else {
			// A network that is not in the CONNECTED state returns NONET here directly, which also
			// skips the final log line.
			if(info.getState() == NetworkInfo.State.CONNECTED) {
				// Uppercasing with an English locale keeps locale case rules out of the
				// comparison. Any other type name is treated as mobile.
				if(info.getTypeName().toUpperCase(Locale.ENGLISH).equals("WIFI")) {
					type = NetType.WIFI;
				} else {
					Logger.info(TAG, "::getNetWorkState :net work type: " + info.getType()
							+ " work type: " + info.getSubtype()
							+ " name = " + info.getTypeName()
							+ " subname = " + info.getSubtypeName()
					);
					// Translates the subtype code into an enum value. For example, 13 gives LTE
					// and an unlisted code such as 20 gives NA.
					switch (info.getSubtype()) {
					case NETWORK_TYPE_HSDPA :
						type = NetType.HSDPA;
						break;
					case NETWORK_TYPE_HSPAP :
						type = NetType.HSPAP;
						break;
					case NETWORK_TYPE_EVDO_B :
						type = NetType.EVDO_B;
						break;
					case NETWORK_TYPE_LTE :
						type = NetType.LTE;
						break;
					case NETWORK_TYPE_GPRS :
						type = NetType.GPRS;
						break;
					case NETWORK_TYPE_EDGE :
						type = NetType.EDGE;
						break;					
					case NETWORK_TYPE_CDMA :
						type = NetType.CDMA1X;
						break;
					case NETWORK_TYPE_1xRTT :
						type = NetType.RTT1X;
						break;
					case NETWORK_TYPE_IDEN :
						type = NetType.IDEN;
						break;
					case NETWORK_TYPE_UMTS :
						type = NetType.UMTS;
						break;
					case NETWORK_TYPE_EVDO_0 :
						type = NetType.EVDO_0;
						break;
					case NETWORK_TYPE_EVDO_A :
						type = NetType.EVDO_A;
						break;					
					case NETWORK_TYPE_HSUPA :
						type = NetType.HSUPA;
						break;
					case NETWORK_TYPE_HSPA :
						type = NetType.HSPA;
						break;
					case NETWORK_TYPE_EHRPD :
						type = NetType.EHRPD;
						break;	
					case NETWORK_TYPE_TD_SCDMA :
						type = NetType.TDSCDMA;
						break;		
					case NETWORK_TYPE_UNKNOWN :
						type = NetType.NA;
						break;
					default:
						type = NetType.NA;
						break;
					}
				}
			} else {
				return NONET;
			}
		}
		
		Logger.info(TAG, "::getNetWorkState: " + type);
		return type;
	}
	
	/**
	 * Every branch overwrites the initial 2, and a null type throws at the switch. For example,
	 * LTE gives 4, GPRS gives 2, and UMTS falls to default and gives 3. WIFI and NONET give 9999,
	 * so they rank above any cellular generation.
	 */
	public static int getGeneration(NetType type) {
		int generation = 2;
		switch(type) {
		case NONET:
		case WIFI:
			generation = 9999;
			break;
			
		case HSDPA:
		case HSPAP:
		case EVDO_B:
		case LTE:
			generation = 4;
			break;
			
		case GPRS:
		case EDGE:
		case RTT1X:
		case CDMA1X:
		case IDEN:
			generation = 2;
			break;
		
		default:
			generation = 3;
			break;
		}
		return generation;
	}
	
	private static final String TAG = "NetType";
}
