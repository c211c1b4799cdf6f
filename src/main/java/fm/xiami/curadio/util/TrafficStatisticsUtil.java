/*
 * Tracks how many bytes this app receives over Wi‑Fi and over mobile data, keeping running totals
 * in the private "traffic_statistics" preferences. initTrafficRecord must run first: it reports
 * the totals left from the previous session as an analytics event, clears them and stores a new
 * byte-count baseline and network type. trafficRecord is then called on each network change and
 * adds the bytes received since the baseline to the bucket of the network that was active.
 */
package fm.xiami.curadio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;

import com.umeng.analytics.MobclickAgent;

import fm.xiami.curadio.exception.NoActiveNetworkException;

import java.util.HashMap;
import java.util.Map;

/**
 * 流量统计
 * 
 */
public class TrafficStatisticsUtil {

	private static final String KEY_MOBILE_TRAFFIC = "k_mobile_traffic"; // 保存总流量记录
	private static final String KEY_WIFI_TRAFFIC = "k_wifi_traffic"; // 保存总流量记录
	private static final String KEY_LAST_TRAFFIC = "k_last_traffic"; // 上次流量记录
	private static final String KEY_LAST_NETTYPE = "k_last_nettype"; // 上次网络连接类型

	public static void initTrafficRecord(final Context ctx) {

		final SharedPreferences perf = ctx.getSharedPreferences(
				"traffic_statistics", Context.MODE_PRIVATE);

		// A stored baseline above zero means an earlier session recorded data, so its totals are
		// sent before they are cleared.
		final long lastTraffic = perf.getLong(KEY_LAST_TRAFFIC, 0);
		if (lastTraffic > 0) {
			TrafficStatisticsUtil.sendTrafficStatistics(ctx, perf);
		}

		final SharedPreferences.Editor spEditor = perf.edit();
		spEditor.remove(KEY_MOBILE_TRAFFIC);
		spEditor.remove(KEY_WIFI_TRAFFIC);
		spEditor.putLong(KEY_LAST_TRAFFIC,
				TrafficStats.getUidRxBytes(android.os.Process.myUid()));
		// If no network is active, the previously stored type is kept.
		try {
			spEditor.putInt(KEY_LAST_NETTYPE,
					FmSetting.checkNetworkType(ctx));
		} catch (NoActiveNetworkException e) {
			e.printStackTrace();
		}
		spEditor.commit();
	}

	public static void trafficRecord(final Context ctx, int newNetType) {

		final SharedPreferences perf = ctx.getSharedPreferences(
				"traffic_statistics", Context.MODE_PRIVATE);
		final SharedPreferences.Editor spEditor = perf.edit();

		final long currentTraffic = TrafficStats.getUidRxBytes(android.os.Process.myUid());
		final long lastTraffic = perf.getLong(KEY_LAST_TRAFFIC, 0);
		final int lastNetType = perf.getInt(KEY_LAST_NETTYPE, 0);

		// Example: last baseline 1000, current 1500, last type Wi‑Fi: the Wi‑Fi total grows by
		// 500. Any type other than Wi‑Fi counts as mobile.
		if (lastNetType == FmSetting.NETWORK_TYPE_WIFI) {
			spEditor.putLong(KEY_WIFI_TRAFFIC, perf.getLong(KEY_WIFI_TRAFFIC, 0)
					+ currentTraffic - lastTraffic);
		} else {
			spEditor.putLong(
					KEY_MOBILE_TRAFFIC, perf.getLong(KEY_MOBILE_TRAFFIC, 0)
							+ currentTraffic - lastTraffic);
		}
		// The baseline and type move forward so the next call counts only bytes received after
		// this one.
		spEditor.putLong(KEY_LAST_TRAFFIC, currentTraffic);
		spEditor.putInt(KEY_LAST_NETTYPE, newNetType);
		spEditor.commit();
	}

	public static void sendTrafficStatistics(Context ctx,
			final SharedPreferences perf) {

		// Missing totals are reported as "0".
		Map<String, String> trafficMap = new HashMap<String, String>();
		trafficMap.put(KEY_MOBILE_TRAFFIC, Long.toString(perf.getLong(KEY_MOBILE_TRAFFIC, 0)));
		trafficMap.put(KEY_WIFI_TRAFFIC, Long.toString(perf.getLong(KEY_WIFI_TRAFFIC, 0)));
		MobclickAgent.onEvent(ctx, "traffic_statistics", trafficMap);
	}
}
