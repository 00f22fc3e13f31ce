/*
 * Reads the SIM operator code from the telephony service and maps it to one of three carrier
 * constants, with NA for any code that is in none of the three lists.
 */
package cn.com.telnotor.fwmob.client;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 运营商
 */
public enum Carrier {
	CMCC,
	CUCC,
	CTCC,
	NA;

	/**
	 * 根据SIM卡的运营商代码(MCC+MNC)获取运营商, 未知时返回NA
	 */
	public static Carrier getMobileSP(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service and a null operator code both fall through to NA, and an
		// empty code matches no list and also ends at NA.
		String op = tm == null ? null : tm.getSimOperator();
		if (op == null) {
			return NA;
		}
		if (op.equals("46000") || op.equals("46002") || op.equals("46004") || op.equals("46007") || op.equals("46008")) {
			return CMCC;
		}
		if (op.equals("46001") || op.equals("46006") || op.equals("46009")) {
			return CUCC;
		}
		if (op.equals("46003") || op.equals("46005") || op.equals("46011")) {
			return CTCC;
		}
		return NA;
	}
}
