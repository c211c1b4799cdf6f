/*
 * Shows toasts and status-bar notifications, and decides whether the password has to be entered
 * again. Each notify method passes a fixed id and a MainActivity action to notify, which builds a
 * notification whose tap opens MainActivity with that action. cancalNotify removes a notification
 * by that same id. checkRequirePassword compares the clock with a time kept in the default shared
 * preferences under key_require_pw.
 */
package fm.xiami.curadio.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import fm.xiami.curadio.R;
import fm.xiami.curadio.activity.MainActivity;
import fm.xiami.curadio.data.model.Song;

/**
 * 提示与通知
 */
public class NotificationsUtil {

	/**
	 * Each id is used both as the notification id and as the PendingIntent request code. A new
	 * notification of one kind therefore replaces the old one of that kind, and its intent stays
	 * apart from the other kinds.
	 */
	public static final int NOTIFY_PLAYING = 1;
	public static final int NOTIFY_DOWNLOAD = 3;
	public static final int NOTIFY_CONVERSATION = 5;

	/**
	 * 输入密码后免验证的时间
	 */
	public static final long REQUIRE_PASSWORD_WINDOW = 30 * 60 * 1000;

	public static void ToastShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void ToastLong(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void cancalNotify(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	/**
	 * 上次验证密码的时间超过REQUIRE_PASSWORD_WINDOW时需要再次验证
	 */
	public static boolean checkRequirePassword(Context context) {
		long last = PreferenceManager.getDefaultSharedPreferences(context).getLong(
				context.getString(R.string.key_require_pw), 0);
		// When nothing is stored, the default 0 makes the difference huge, so a password is
		// required. A gap of exactly 1,800,000 ms (30 minutes) still counts as inside the window,
		// because the test is strictly greater.
		return System.currentTimeMillis() - last > REQUIRE_PASSWORD_WINDOW;
	}

	public static void notifyPlaying(Context context, Song song) {
		// Playing is the only notification marked ongoing, so it is not auto-cancelled on tap and
		// stays until cancalNotify is called with NOTIFY_PLAYING.
		notify(context, NOTIFY_PLAYING, MainActivity.ACT_NOTIFY_OPEN_PLAYER,
				song.getSongName(), song.getArtistName(), true);
	}

	public static void notifyDownloadFinish(Context context, Song song) {
		notify(context, NOTIFY_DOWNLOAD, MainActivity.ACT_NOTIFY_OPEN_DOWNLOAD,
				"下载完成", song.getSongName(), false);
	}

	public static void notifyNewBottles(Context context, int count) {
		notify(context, NOTIFY_CONVERSATION, MainActivity.ACT_NOTIFY_OPEN_CONVERSATION,
				"音乐漂流瓶", "收到" + count + "条新消息", false);
	}

	static void notify(Context context, int id, String action, String title, String text, boolean ongoing) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setAction(action);
		// FLAG_UPDATE_CURRENT reuses the PendingIntent already held for this request code and
		// updates its intent, so a repeated notify does not pile up intents.
		PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon_notify)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pi)
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
