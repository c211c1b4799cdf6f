/*
 * Drives the settings screen end to end under Robolectric. Each test boots through Phone and
 * usually signs in. It then opens PrefActivity, either from the main screen's button or by
 * building it directly, taps preference rows with click, and fills the dialog the row opens. It
 * reads the outcome from the toast that step produces. Account changes are then checked against
 * the application's stored state and against the server, by signing in or verifying again. Dialogs
 * are always fetched as the latest shown AlertDialog, so fill and ok must follow the step that
 * opened that dialog.
 */
package fm.xiami.curadio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fm.xiami.curadio.activity.AboutActivity;
import fm.xiami.curadio.activity.CloseBusinessActivity;
import fm.xiami.curadio.activity.FeedBackActivity;
import fm.xiami.curadio.activity.InitActivity;
import fm.xiami.curadio.activity.LoginActivity;
import fm.xiami.curadio.activity.LoginRegisterActivity;
import fm.xiami.curadio.activity.MainActivity;
import fm.xiami.curadio.activity.PrefActivity;
import fm.xiami.curadio.service.MusicPlayService;
import fm.xiami.curadio.util.NotificationsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Settings and the screens it opens: close business, feedback, about. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SettingsTest {

	/**
	 * JUnit calls this after every test, failed ones included, so Phone.settle runs even when an
	 * assertion stops a test early.
	 */
	@After
	public void settle() {
		Phone.settle();
	}

	@Test
	public void nicknameReachesTheServerAndSignOutClearsTheAccount() throws Exception {
		RadioApplication app = Phone.boot();
		// The number is kept so the same account can sign in again after signing out.
		String tel = Phone.signIn(false);
		MainActivity main = Phone.main();
		PrefActivity settings = settings(main);
		click(settings, R.string.perf_edit_nickname);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		fill(d, R.id.dialog_edit_nickname, "新名字ab");
		// Wrapping the click in toast makes the returned text the toast this save produced, not an
		// earlier one.
		assertEquals("修改成功", toast(() -> ok(d)));
		TextView name = (TextView) main.findViewById(R.id.profile_name);
		// The profile name on the main screen changes asynchronously, so the test waits for it
		// instead of asserting at once.
		Phone.until(() -> name.getText().toString().equals("新名字ab"));

		click(settings, R.string.perf_sign_out);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		Phone.until(() -> main.isFinishing());
		assertTrue(app.getProfile().isEmpty());
		// The "?" default makes this strict: the key must still exist and hold an empty string,
		// because a removed key would return "?" and fail.
		assertEquals("", app.getDataStore().getValue("telephone", "?"));
		// Sign-out must both start the login-or-register screen and finish settings, main and the
		// play service.
		assertEquals(LoginRegisterActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
		assertTrue(shadowOf(Phone.service).isStoppedBySelf());

		// signed in again, the name comes from the server
		LoginActivity login = login(tel, Phone.PASSWORD);
		// The nickname is read only after login finishes, so it reflects what the server returned
		// for this account.
		Phone.until(() -> login.isFinishing());
		assertEquals("新名字ab", app.getNickname());
	}

	@Test
	public void passwordReachesTheServerAndAsksForVerificationAgain() throws Exception {
		RadioApplication app = Phone.boot();
		Phone.signIn(false);
		MainActivity main = Phone.main();
		assertTrue(NotificationsUtil.checkRequirePassword(app)); // never verified
		assertTrue(verify(main, Phone.PASSWORD).startsWith("开通失败")); // the billing stand-in refuses
		// A successful password check clears the need for another check, even when the activation
		// it guards is refused.
		assertFalse(NotificationsUtil.checkRequirePassword(app));

		PrefActivity settings = settings(main);
		click(settings, R.string.perf_edit_password);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		fill(d, R.id.dialog_edit_password, Phone.PASSWORD);
		fill(d, R.id.dialog_edit_new_pw, "new987");
		fill(d, R.id.dialog_edit_re_new_pw, "new987");
		assertEquals("修改成功", toast(() -> ok(d)));
		// Changing the password resets the check, so the next paid action asks for the password
		// again.
		assertTrue(NotificationsUtil.checkRequirePassword(app));

		// the server now takes only the new password; a check holds for the window
		assertEquals("手机号码或密码错误", verify(main, Phone.PASSWORD));
		assertTrue(verify(main, "new987").startsWith("开通失败"));
		assertFalse(NotificationsUtil.checkRequirePassword(app));
		// verifiedAgo(29) stores now − 29 × 60000 = now − 1,740,000 ms, which is still inside the
		// window; 31 minutes stores now − 1,860,000 ms and is outside it.
		verifiedAgo(app, 29);
		assertFalse(NotificationsUtil.checkRequirePassword(app));
		verifiedAgo(app, 31);
		assertTrue(NotificationsUtil.checkRequirePassword(app));

		// a space, an ampersand and Chinese reach the server as typed
		click(settings, R.string.perf_edit_password);
		// The current password here is "new987", because the server already took the first change.
		AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
		fill(d2, R.id.dialog_edit_password, "new987");
		fill(d2, R.id.dialog_edit_new_pw, "a b&新");
		fill(d2, R.id.dialog_edit_re_new_pw, "a b&新");
		assertEquals("修改成功", toast(() -> ok(d2)));
		assertTrue(verify(main, "a b&新").startsWith("开通失败"));
	}

	@Test
	public void avatarFromCameraOrGalleryIsCroppedAndUploaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with an SD card
		RadioApplication app = Phone.boot();
		Phone.signIn(false);
		// The controller is kept so the same activity can be recreated later, while a camera
		// request is pending.
		ActivityController<PrefActivity> opened = Robolectric.buildActivity(PrefActivity.class).setup();
		PrefActivity settings = opened.get();
		// The cached avatar file is named after the user id and read before any change.
		// Files.readAllBytes throws if sign-in left no such file.
		File cached = new File(app.getFileUtil().getImgCacheDir(), "avatarImg_" + app.getUserId() + ".png");
		byte[] before = Files.readAllBytes(cached.toPath());

		// the gallery's pick goes to the crop screen
		click(settings, R.string.perf_edit_avatar);
		// Item 1 of the avatar choice dialog is the gallery; item 0, used below, is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The gallery's answer is a content URI, and the crop request must carry that same URI.
		shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, crop(settings).getData());

		// the camera writes its photo where it was asked to, then the crop screen opens on it,
		// also when the settings were recreated meanwhile
		click(settings, R.string.perf_edit_avatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
		// The activity is recreated before the camera answers. The result goes to the new
		// instance, and that instance must still open the crop on the URI the old one requested.
		PrefActivity again = opened.recreate().get();
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test plays the camera: it writes 5000 zero bytes at the requested output path,
		// creating the parent folders first.
		new File(photo.getPath()).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
			out.write(new byte[5000]);
		}
		// The camera result carries no data Intent, so the crop can only come from the output URI.
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = crop(again);
		assertEquals(photo, crop.getData());

		// the cropped picture is kept and uploaded; the server then serves it as the avatar
		Bitmap picture = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff336699);
		assertEquals("上传完成", toast(() -> shadowOf(again).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture))));
		byte[] saved = Files.readAllBytes(cached.toPath());
		// The cached file must differ from the bytes read before the upload.
		assertFalse(Arrays.equals(before, saved));
		// The profile's avatar URL must serve exactly the bytes saved locally.
		try (InputStream in = new URL(app.getProfile().get("avatar")).openStream()) {
			assertArrayEquals(saved, in.readAllBytes());
		}
	}

	@Test
	public void autoCloseWarnsAMinuteAheadThenClosesTheApp() throws Exception {
		RadioApplication app = Phone.boot();
		Phone.signIn(false);
		MainActivity main = Phone.main();
		PrefActivity settings = settings(main);
		click(settings, R.string.perf_auto_close);
		// Item 1 of the auto-close list is the ten-minute choice, and the toast confirms it.
		assertEquals("10分钟后关闭", toast(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)));
		assertEquals("10分钟后关闭", settings.findPreference(settings.getString(R.string.perf_auto_close)).getSummary());
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The alarm is set for a minute before the close: 9 × 60 × 1000 = 540,000 ms after now,
		// with 5,000 ms of slack for the time the steps take.
		assertEquals(9 * 60 * 1000, alarm.triggerAtTime - System.currentTimeMillis(), 5000);

		// the alarm goes off: the service warns, and a minute later the app closes
		assertEquals("一分钟后自动关闭", toast(() -> send(alarm)));
		assertFalse(main.isFinishing());
		// Advancing the main looper by a minute runs the delayed close that the warning scheduled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals("自动关闭时间到，应用将自动关闭", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertEquals(MusicPlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Once the app closes, the auto-close choice is gone from the default preferences.
		assertFalse(prefs(app).contains(app.getString(R.string.perf_auto_close)));
	}

	@Test
	public void keepAwakeHoldsTheScreenWhileTheLyricsShow() throws Exception {
		Phone.boot();
		Phone.signIn(false);
		MainActivity main = Phone.main();
		View cover = main.findViewById(R.id.cover);
		View lyrics = main.findViewById(R.id.lyricPanel);
		// tap sends real touch events rather than performClick, the way a finger reaches the
		// cover.
		tap(cover);
		assertEquals(View.VISIBLE, lyrics.getVisibility());
		// Without the keep-awake setting, showing the lyrics takes no wake lock.
		assertNull(ShadowPowerManager.getLatestWakeLock());
		// A click on the lyrics panel closes it, so the next tap opens the lyrics anew with the
		// setting on.
		lyrics.performClick();

		click(settings(main), R.string.perf_keep_wakeup);
		tap(cover);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// leaving the main screen lets the screen go; coming back holds it again
		new Instrumentation().callActivityOnStop(main);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		new Instrumentation().callActivityOnResume(main);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		lyrics.performClick();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void introInviteAndAbout() throws Exception {
		Phone.boot();
		// These rows need no account, so settings are built directly without signing in.
		PrefActivity settings = settings();
		click(settings, R.string.perf_introduce);
		Intent intro = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intro.getAction());
		assertEquals("market://search?q=pname:fm.xiami.live", intro.getDataString());

		click(settings, R.string.perf_invite);
		// Invite starts a chooser; its EXTRA_INTENT is the inner send Intent that carries the
		// text.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.radio.example/app/curadio.apk"));

		click(settings, R.string.perf_about);
		Activity about = Phone.open(shadowOf(settings).getNextStartedActivity());
		assertTrue(about instanceof AboutActivity);
		String shown = Phone.texts(about.getWindow().getDecorView());
		// The shown text is passed as the assertion message, so a failure prints what the screen
		// held.
		assertTrue(shown, shown.contains("联通沃电台 1.0 版\n"));
		assertTrue(shown, shown.contains("联通沃电台为联通手机用户提供在线音乐电台"));
	}

	@Test
	public void closeBusinessShowsThePriceAndLinksToFeedback() throws Exception {
		RadioApplication app = Phone.boot();
		// the start fetches the prices
		Robolectric.buildActivity(InitActivity.class).setup();
		Phone.until(() -> prefs(app).contains(app.getString(R.string.key_price_product_sub)));
		PrefActivity settings = settings();
		click(settings, R.string.perf_cancel_business);
		Activity close = Phone.open(shadowOf(settings).getNextStartedActivity());
		assertTrue(close instanceof CloseBusinessActivity);
		String content = ((TextView) close.findViewById(R.id.close_business_content)).getText().toString();
		// The close-business text must include the monthly price that was fetched at start.
		assertTrue(content, content.contains("月费5元"));
		close.findViewById(R.id.close_business_feedback).performClick();
		assertEquals(FeedBackActivity.class.getName(), shadowOf(close).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedbackIsSentByAMailApp() throws Exception {
		Phone.boot();
		PrefActivity settings = settings();
		click(settings, R.string.perf_feedback);
		Activity feedback = Phone.open(shadowOf(settings).getNextStartedActivity());
		View send = feedback.findViewById(R.id.btn_send);
		// An empty message gives only a toast, and no Intent is started.
		assertEquals("请输入反馈内容", toast(() -> send.performClick()));
		assertNull(shadowOf(feedback).getNextStartedActivity());

		((EditText) feedback.findViewById(R.id.edit_message)).setText("歌词不同步");
		send.performClick();
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("歌词不同步", mail.getStringExtra(Intent.EXTRA_TEXT));
		// The feedback screen finishes once it has handed the message to the chooser.
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void nicknameAndPasswordChecks() throws Exception {
		RadioApplication app = Phone.boot();
		Phone.signIn(false);
		PrefActivity settings = settings();
		String tooShortOrLong = "昵称长度错误，请控制长度在2~8个汉字或4~16个英文/数字";
		// Each case pairs an input with its toast. The current nickname is read when the array is
		// built, and that case runs second, before any success changes the name. The length cases
		// fit a count of two units per Chinese character against 4–16: "中文" is 4, and "中文中文中文中文a"
		// is 8 × 2 + 1 = 17.
		String[][] cases = { { "", "请输入昵称" }, { app.getNickname(), "输入昵称与当前昵称相同，请更换不同的昵称" },
				{ "ab", tooShortOrLong }, { "中", tooShortOrLong }, { "abcdefghijklmnopq", tooShortOrLong },
				{ "中文中文中文中文a", tooShortOrLong }, { "abcd", "修改成功" }, { "中文", "修改成功" },
				{ "abcdefghijklmnop", "修改成功" }, { "中文中文中文中文", "修改成功" } };
		for (String[] c : cases) {
			click(settings, R.string.perf_edit_nickname);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			fill(d, R.id.dialog_edit_nickname, c[0]);
			// The input is the assertion message, so a failure names the case.
			assertEquals(c[0], c[1], toast(() -> ok(d)));
		}

		// The columns are: current password, new, repeated, and expected toast. An empty current
		// password is reported first even when the new fields are filled; the last case fails only
		// on the wrong current password "x".
		String[][] pws = { { "", "a", "a", "请输入现在的密码" }, { "x", "", "", "请输入新密码" }, { "x", "a", "b", "重复新密码错误" },
				{ "x", "a", "a", "现在的密码错误" } };
		for (String[] c : pws) {
			click(settings, R.string.perf_edit_password);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			fill(d, R.id.dialog_edit_password, c[0]);
			fill(d, R.id.dialog_edit_new_pw, c[1]);
			fill(d, R.id.dialog_edit_re_new_pw, c[2]);
			assertEquals(c[3], toast(() -> ok(d)));
		}
		// None of the failing cases may change the stored password.
		assertEquals(Phone.PASSWORD, app.getPassword());
	}

	/** The settings as the main screen's button opens them. */
	static PrefActivity settings(MainActivity main) throws ClassNotFoundException {
		// The click starts the settings Intent; Phone.open turns the recorded Intent into the
		// activity the test works on.
		main.findViewById(R.id.btn_setting).performClick();
		return (PrefActivity) Phone.open(shadowOf(main).getNextStartedActivity());
	}

	static PrefActivity settings() {
		// Built and set up directly, without going through the main screen.
		return Robolectric.buildActivity(PrefActivity.class).setup().get();
	}

	/** A tap on a preference's row in the settings list. */
	static void click(PrefActivity settings, int key) {
		// Rows are matched by identity against the Preference object, since the adapter's items
		// are those same objects. A key with no row clicks nothing.
		ListView list = settings.getListView();
		Object preference = settings.findPreference(settings.getString(key));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				// No row view is passed; position and id are both the row index.
				list.performItemClick(null, i, i);
			}
		}
		// Idling the main looper runs the work the click posted, such as a dialog showing or an
		// activity starting, before the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The dialog must already be shown, since its views come from its inflated layout.
	 */
	static void fill(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	static void ok(AlertDialog dialog) {
		// getButton gives the positive button of the shown dialog; its click runs whatever checks
		// and requests that button has.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Runs the action, waits for the next toast and returns its text. */
	static String toast(Runnable action) {
		// The count is taken before the action, so a toast shown earlier cannot satisfy the wait.
		int shown = ShadowToast.shownToastCount();
		action.run();
		Phone.until(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	static LoginActivity login(String tel, String password) {
		// Returns without waiting; callers wait for isFinishing before reading the signed-in
		// state.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_tel)).setText(tel);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** The activation dialog of the main screen, which asks for the password first. */
	static String verify(MainActivity main, String password) {
		// The button opens the dialog with a password field; the returned text is the toast of the
		// check and the activation after it.
		main.findViewById(R.id.btn_open_now).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		fill(d, R.id.dialog_edit_password, password);
		return toast(() -> ok(d));
	}

	/** Moves the last password check back by some minutes. */
	static void verifiedAgo(Context context, int minutes) {
		// The stored time is moved back by minutes × 60000 ms. The long literal keeps the product
		// in long arithmetic; an int product would overflow past about 35,791 minutes.
		prefs(context).edit().putLong(context.getString(R.string.key_require_pw), System.currentTimeMillis() - minutes * 60000L).commit();
	}

	/** The crop screen the settings opened last. */
	static Intent crop(PrefActivity settings) {
		// Asserts the crop action, so a different pending request fails here instead of later.
		Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		return crop;
	}

	static void send(ScheduledAlarm alarm) {
		try {
			// PendingIntent.send throws a checked exception; wrapping it in AssertionError lets
			// send run inside toast's Runnable.
			alarm.operation.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void tap(View view) {
		// MotionEvent.obtain(downTime, eventTime, action, x, y, metaState): down at 0 ms and up at
		// 50 ms, both at (1,1), makes a short tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static SharedPreferences prefs(Context context) {
		// These are the application's default preferences, the same file the settings screen and
		// the app write to.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
