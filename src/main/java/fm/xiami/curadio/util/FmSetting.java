/*
 * Classifies the active network connection. checkNetworkType maps a mobile connection to the code
 * held by the application object and every other connection to NETWORK_TYPE_WIFI, and throws when
 * nothing is connected. checkNetwork records traffic against a WAP or WIFI bucket for known types.
 * It returns false for no connection or an unrecognised type, with an optional toast explaining
 * why.
 */
package fm.xiami.curadio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.exception.NoActiveNetworkException;

import java.io.Serializable;

public class FmSetting implements Serializable  {
	private static final long serialVersionUID = 3764914703415320724L;
	/**
	 * Codes returned by checkNetworkType and passed to TrafficStatisticsUtil.trafficRecord as the
	 * traffic bucket.
	 */
	public final static int NETWORK_TYPE_WIFI = 0;
	public final static int NETWORK_TYPE_NET = 1;
	public final static int NETWORK_TYPE_WAP = 2;
	int wifi;

	/**
	 * Any active type other than TYPE_MOBILE, such as ethernet or WiMAX, is reported as WIFI here.
	 */
	public static int checkNetworkType(Context context)
			throws NoActiveNetworkException {
		RadioApplication mApp = (RadioApplication) context.getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			throw new NoActiveNetworkException();
		} else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
			return mApp.getMobileNetworkType();
		} else {
			return NETWORK_TYPE_WIFI;
		}
	}

	/**
	 * 统计流量，查看网络连接。
	 * 
	 * @param context
	 * @param isNotify
	 * @return isconnect
	 */

	public static boolean checkNetwork(Context context, boolean isNotify) {
		PreferenceManager.getDefaultSharedPreferences(context);
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean isconnect = true;
		if (ni != null) {
			switch (ni.getType()) {
			// Mobile and WiMAX traffic is recorded under NETWORK_TYPE_WAP, never NETWORK_TYPE_NET.
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_WIMAX:
				TrafficStatisticsUtil.trafficRecord(context, FmSetting.NETWORK_TYPE_WAP);
				break;
			case ConnectivityManager.TYPE_WIFI:
			case 15:
				TrafficStatisticsUtil.trafficRecord(context, FmSetting.NETWORK_TYPE_WIFI);
				break;
			// An unrecognised type counts as not connected. The toast includes the raw type number
			// when isNotify is true.
			default:
				if (isNotify)
					NotificationsUtil.ToastShort(context, "未知网络连接(类型"
							+ ni.getType() + "),请检查你的系统配置!");
				isconnect = false;
				break;
			}
		} else {
			if (isNotify)
				NotificationsUtil.ToastLong(context, "没有可用的网络,请检查你的系统配置!");
			isconnect = false;
		}
		return isconnect;
	}
}
