package fm.xiami.curadio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fm.xiami.curadio.activity.LoginActivity;
import fm.xiami.curadio.activity.MainActivity;
import fm.xiami.curadio.service.MusicPlayService;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.ApiServer;

/**
 * The phone's part under Robolectric: the APN table RadioApplication reads, a device id, media info
 * for MediaPlayer, and the stand-in API server that the JVM proxy settings point the app at.
 */
public class Phone {
	public static final String PASSWORD = "pw1234";
	static ApiServer server;
	static int accounts;
	public static MusicPlayService service;

	/** Starts the stand-in server once per JVM, on the port the proxy settings name. */
	public static synchronized ApiServer server() throws IOException {
		if (server == null) {
			server = ApiServer.start(Integer.getInteger("http.proxyPort", 18080));
		}
		return server;
	}

	/** Plays the phone, then creates the application. Call before anything touches the app. */
	public static RadioApplication boot() throws IOException {
		server();
		ShadowContentResolver.registerProviderInternal("telephony", new Apn());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		RadioApplication app = (RadioApplication) RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		// The system's part in bindService: the app's own service, created once, hands out its binder.
		service = Robolectric.buildService(MusicPlayService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayService.class), service.onBind(null));
		return app;
	}

	/** A new account on the stand-in, signed in through the login screen; returns its number. */
	public static String signIn(boolean paid) throws IOException {
		final String tel = String.format("186%08d", ++accounts);
		server().addUser(tel, PASSWORD, "听众" + accounts);
		if (paid) {
			server().setProductStatus(tel, "1");
		}
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_tel)).setText(tel);
		((EditText) login.findViewById(R.id.edit_password)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		until(() -> login.isFinishing());
		return tel;
	}

	/** The main screen after sign-in, with the player service bound. */
	public static MainActivity main() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		until(() -> main.findViewById(R.id.player_drawer) != null);
		return main;
	}

	/** Runs the main looper while background work goes on, until the condition holds. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the background work a test started end while its application lives, not in the next test. */
	public static void settle() {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** Starts the activity an intent names, as the system would. */
	public static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The text of every shown TextView (buttons included) under a view, one per line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** The preferred APN row: a name that ends in neither "wap" nor "net". */
	public static class Apn extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "apn", "type" });
			cursor.addRow(new Object[] { 1, "uni", "default" });
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
