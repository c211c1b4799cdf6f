/*
 * Drives the account screens end to end under Robolectric against the server reached through
 * Phone.server(). Covered are the start routing, the wizard, the sign-in chooser, login, register
 * and forgotten password. Each test starts with Phone.boot() and ends with Phone.settle(). The
 * helpers type into fields, tap buttons and dialog buttons, and read the activities started.
 * last() drains the app-wide list of started activities, so each check sees only what its own step
 * started. Numbers come from a static counter, so each account gets a number unused by earlier
 * tests of this class.
 */
package fm.xiami.curadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fm.xiami.curadio.activity.ForgetPasswordActivity;
import fm.xiami.curadio.activity.InitActivity;
import fm.xiami.curadio.activity.LoginActivity;
import fm.xiami.curadio.activity.LoginRegisterActivity;
import fm.xiami.curadio.activity.MainActivity;
import fm.xiami.curadio.activity.PrefActivity;
import fm.xiami.curadio.activity.RegisterActivity;
import fm.xiami.curadio.activity.WizardsActivity;
import fm.xiami.curadio.data.DataStore;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, wizard, sign-in chooser, login, register and forgotten password. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AccountTest {
	/**
	 * The counter is never reset, which keeps numbers distinct across the tests of a run. It is
	 * also the suffix of the nickname given by account(), so a test that compares "用户" + numbers
	 * must not call tel() after account().
	 */
	static int numbers;

	/** A number of this file's own, unknown to the stand-in. */
	static String tel() {
		// Example: the first call gives 18510000001.
		return String.format("1851%07d", ++numbers);
	}

	/** A new account on the stand-in; returns its number. */
	static String account() throws Exception {
		String tel = tel();
		// The nickname carries the same counter value, which later assertions rebuild from
		// numbers.
		Phone.server().addUser(tel, Phone.PASSWORD, "用户" + numbers);
		return tel;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps a button that shows a progress dialog, and waits until the task behind it is done. */
	static void tapAndWait(Activity a, int id) {
		a.findViewById(id).performClick();
		// The latest dialog right after the click has to be the progress dialog. Otherwise the
		// assertion fails before any waiting.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Phone.until(() -> !progress.isShowing());
	}

	static LoginActivity login(String tel, String pw) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.edit_tel, tel);
		type(a, R.id.edit_password, pw);
		tapAndWait(a, R.id.btn_login);
		return a;
	}

	/** The last screen started; empties the list of started screens, which is the whole app's. */
	static Intent last() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent last = app.getNextStartedActivity();
		// Without draining, a start from an earlier step would be returned by the next call.
		while (app.getNextStartedActivity() != null) {
		}
		return last;
	}

	/** Starts the app as the launcher does; returns the screen it routes to. */
	static Intent start() {
		// Clearing first means the intent returned can only come from this InitActivity.
		last();
		final InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		// InitActivity routes after background work, so the wait ends only once it has started
		// something.
		Phone.until(() -> shadowOf(init).peekNextStartedActivity() != null);
		return last();
	}

	/** Taps a dialog's button; the dialog passes the tap on through the main looper. */
	static void tap(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Without idling the main looper, the button's handler would not have run before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String target(Intent i) {
		return i.getComponent().getClassName();
	}

	static SharedPreferences prefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@After
	public void settle() {
		Phone.settle();
	}

	@Test
	public void startRefreshesConfigBlocksOldVersionsAndRoutes() throws Exception {
		RadioApplication app = Phone.boot();
		SharedPreferences sp = prefs(app);
		// Requiring version 99 makes InitActivity show the update dialog instead of routing.
		Phone.server().setConfig("android_version_required", "99");
		try {
			InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
			Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("请更新", shadowOf(update).getTitle().toString());
			// Idling first proves nothing is started while the dialog is waiting.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(init).peekNextStartedActivity());
			tap(update, DialogInterface.BUTTON_POSITIVE);
			Intent upgrade = last();
			assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
			assertEquals("http://www.radio.example/app/download", upgrade.getDataString());
			assertTrue(init.isFinishing());
		} finally {
			// Restored in finally, so a failed assertion does not leave the server demanding an
			// update for later tests.
			Phone.server().setConfig("android_version_required", "1");
		}
		// These prices and the intro text were stored from the config fetched before the block.
		assertEquals(2, sp.getInt(app.getString(R.string.key_price_download), 0));
		assertEquals(1, sp.getInt(app.getString(R.string.key_price_send_song), 0));
		assertEquals("开通电台业务，每月5元，所有电台不限次收听。", sp.getString(app.getString(R.string.key_intro_content), ""));

		// A fresh fetch with a version high enough: first run goes to the wizard, which goes on to login.
		sp.edit().remove(app.getString(R.string.key_config_last_check_time)).commit();
		// The check time removed above forces a new fetch. With no wizard seen yet, the wizard is
		// started with go = 1.
		Intent wizard = start();
		assertEquals(WizardsActivity.class.getName(), target(wizard));
		assertEquals(1, wizard.getIntExtra("go", 0));

		DataStore ds = app.getDataStore();
		// Marking the wizard as seen sends a start without an account to the chooser.
		ds.setValue("wizardVersion", "1");
		assertEquals(LoginRegisterActivity.class.getName(), target(start()));

		// A stored account signs in again by itself and goes to main.
		String tel = account();
		login(tel, Phone.PASSWORD);
		// Clearing the profile leaves only the stored number and password, so start has to sign in
		// with them.
		app.setProfile(null);
		assertEquals(MainActivity.class.getName(), target(start()));
		assertEquals(tel, app.getProfile().get("telephone"));

		// Six hours on, with the password changed elsewhere: the refused re-login goes to login.
		ds.setValue("password", "changed");
		// A profile check time of 0 puts the last check far in the past and forces a new sign-in.
		// The changed stored password makes that sign-in fail, so the profile stays null.
		sp.edit().putLong(app.getString(R.string.key_profile_last_check_time), 0).commit();
		app.setProfile(null);
		assertEquals(LoginRegisterActivity.class.getName(), target(start()));
		assertNull(app.getProfile());
	}

	@Test
	public void wizardShowsItsPagesAndStartOpensTheTarget() throws Exception {
		RadioApplication app = Phone.boot();
		// With go = 2, the start button at the end leads to MainActivity.
		Intent intent = new Intent(app, WizardsActivity.class).putExtra("go", 2);
		WizardsActivity wizard = Robolectric.buildActivity(WizardsActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) wizard.findViewById(R.id.wizard);
		View start = wizard.findViewById(R.id.btn_start);
		assertEquals(3, pager.getAdapter().getCount());
		Set<Integer> images = new HashSet<Integer>();
		for (int page = 0; page < 3; page++) {
			// This is checked before each move, so the button is hidden on pages 0 and 1 and shows
			// only once the third page is current.
			assertEquals(View.GONE, start.getVisibility());
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
			// The pager keeps neighbouring pages as children, so images are collected from every
			// child and compared as a set.
			for (int i = 0; i < pager.getChildCount(); i++) {
				images.add(shadowOf(((ImageView) pager.getChildAt(i)).getDrawable()).getCreatedFromResId());
			}
		}
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(R.drawable.wizard_1, R.drawable.wizard_2, R.drawable.wizard_3)), images);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		assertEquals(MainActivity.class.getName(), target(last()));
		assertTrue(wizard.isFinishing());
		// "1" is the wizardVersion value that the first test uses to skip the wizard.
		assertEquals("1", app.getDataStore().getValue("wizardVersion", "0"));
	}

	@Test
	public void chooserOpensLoginOrRegisterAndClosesOnLogin() throws Exception {
		Phone.boot();
		LoginRegisterActivity chooser = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		chooser.findViewById(R.id.btn_register).performClick();
		assertEquals(RegisterActivity.class.getName(), target(last()));
		chooser.findViewById(R.id.btn_login).performClick();
		Activity login = Phone.open(last());
		assertTrue(login instanceof LoginActivity);
		type(login, R.id.edit_tel, account());
		type(login, R.id.edit_password, Phone.PASSWORD);
		tapAndWait(login, R.id.btn_login);
		// The chooser is not touched after the login screen opens, yet it must finish once that
		// screen signs in.
		Phone.until(() -> chooser.isFinishing());
	}

	@Test
	public void loginGoesToMainRefusesWrongPasswordsAndExtraDevices() throws Exception {
		RadioApplication app = Phone.boot();
		String tel = account();
		LoginActivity login = login(tel, "wrong");
		// The expected text includes its leading space. A refused login leaves the screen open.
		assertEquals(" 登录失败 手机号码或密码错误", toast());
		assertFalse(login.isFinishing());

		login = login(tel, Phone.PASSWORD);
		assertEquals(MainActivity.class.getName(), target(last()));
		assertTrue(login.isFinishing());
		// A successful login stores the number and the password, and loads the profile with the
		// nickname given by account().
		assertEquals(tel, app.getDataStore().getValue("telephone"));
		assertEquals(Phone.PASSWORD, app.getDataStore().getValue("password"));
		assertEquals("用户" + numbers, app.getProfile().get("nickname"));

		// The stand-in binds three devices; the fourth is refused.
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The first login used the default device id. Ids ending in 2 and 3 bring the count to
		// three and succeed, while 4 is refused and leaves the screen open.
		for (int device = 2; device <= 4; device++) {
			shadowOf(tm).setDeviceId("86000000000000" + device);
			login = login(tel, Phone.PASSWORD);
			assertEquals(device < 4, login.isFinishing());
		}
		AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(over.isShowing());
		assertEquals(app.getString(R.string.unbind_device), shadowOf(over).getMessage().toString());
		tap(over, DialogInterface.BUTTON_POSITIVE);
		// The positive button opens a page that carries the number as its tel parameter.
		assertEquals("http://www.radio.example/unicom/device?tel=" + tel, last().getDataString());
	}

	@Test
	public void registerWithTheTextedCodeGoesToMain() throws Exception {
		RadioApplication app = Phone.boot();
		LoginRegisterActivity chooser = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		chooser.findViewById(R.id.btn_register).performClick();
		Activity reg = Phone.open(last());
		String tel = tel();
		type(reg, R.id.edit_tel, tel);
		TextView getCode = (TextView) reg.findViewById(R.id.btn_get_code);
		getCode.performClick();
		// The button is disabled as soon as it is tapped.
		assertFalse(getCode.isEnabled());
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the countdown shows 120 seconds; one more second of looper time brings it
		// to 119.
		assertEquals("剩余120秒", getCode.getText().toString());
		Phone.until(() -> "验证码已发送，请注意查收短信".equals(toast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("剩余119秒", getCode.getText().toString());
		// The code is read from the last SMS the server sent to that number.
		String code = Phone.server().lastSms(tel);
		assertNotNull(code);

		type(reg, R.id.edit_nickname, "新人");
		type(reg, R.id.edit_password, "pw5678");
		// Appending a digit makes the code wrong, and the screen stays open.
		type(reg, R.id.edit_verifycode, code + "9");
		tapAndWait(reg, R.id.btn_register);
		assertEquals(" 注册失败 验证码错误", toast());
		assertFalse(reg.isFinishing());

		type(reg, R.id.edit_verifycode, code);
		tapAndWait(reg, R.id.btn_register);
		assertEquals(MainActivity.class.getName(), target(last()));
		assertTrue(reg.isFinishing());
		// The chooser also closes after a registration made from its register screen.
		Phone.until(() -> chooser.isFinishing());
		assertEquals(tel, app.getDataStore().getValue("telephone"));
		// the next start signs in with what is stored
		assertEquals("pw5678", app.getDataStore().getValue("password"));
		assertEquals("新人", app.getDataStore().getValue("nickname"));
		assertEquals("新人", app.getProfile().get("nickname"));
	}

	@Test
	public void forgottenPasswordIsResetByTextAndMainOffersTheChange() throws Exception {
		RadioApplication app = Phone.boot();
		String tel = account();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.txt_forget_pw).performClick();
		// The screen is started for a result, so that result can be handed back to login by hand
		// below.
		org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		ForgetPasswordActivity forget = (ForgetPasswordActivity) Phone.open(request.intent);
		type(forget, R.id.edit_tel, tel);
		forget.findViewById(R.id.btn_get_code).performClick();
		Phone.until(() -> "验证码已发送，请注意查收短信".equals(toast()));
		type(forget, R.id.edit_verifycode, Phone.server().lastSms(tel));
		tapAndWait(forget, R.id.btn_send);
		assertEquals("重置成功，请用新密码登录", toast());
		assertTrue(forget.isFinishing());
		assertEquals(LoginActivity.RESTORE_PASSWORD, shadowOf(forget).getResultCode());
		// receiveResult hands the result to login, as the system would when the screen returns.
		shadowOf(login).receiveResult(request.intent, shadowOf(forget).getResultCode(), shadowOf(forget).getResultIntent());

		// After the reset, the latest SMS to that number holds the new password.
		String password = Phone.server().lastSms(tel);
		type(login, R.id.edit_tel, tel);
		type(login, R.id.edit_password, password);
		tapAndWait(login, R.id.btn_login);
		Intent main = last();
		// Login passes RESTORE_PASSWORD on to main as the restore_password extra, and main answers
		// with the offer checked below.
		assertEquals(LoginActivity.RESTORE_PASSWORD, main.getIntExtra("restore_password", 0));
		assertEquals(password, app.getDataStore().getValue("password"));

		MainActivity screen = (MainActivity) Phone.open(main);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.restore_password), shadowOf(offer).getMessage().toString());
		tap(offer, DialogInterface.BUTTON_POSITIVE);
		Intent pref = last();
		assertEquals(PrefActivity.class.getName(), target(pref));
		assertEquals(MainActivity.ACT_EDIT_PASSWORD, pref.getAction());
	}

	@Test
	public void loginChecksItsInput() throws Exception {
		Phone.boot();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each case gives the number, the password and the expected toast. The cases are a blank
		// number, a number the app refuses, and a blank password after a valid number.
		String[][] cases = { { " ", "pw", "请输入手机号码" }, { "13912345678", "pw", "手机号码不是联通的用户，请输入联通手机号码" },
				{ tel(), " ", "请输入密码" } };
		for (String[] c : cases) {
			type(login, R.id.edit_tel, c[0]);
			type(login, R.id.edit_password, c[1]);
			login.findViewById(R.id.btn_login).performClick();
			assertEquals(c[2], toast());
		}
		// No dialog means no case got as far as the progress dialog, so every case was refused
		// before any request.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void registerChecksItsInput() throws Exception {
		Phone.boot();
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		reg.findViewById(R.id.btn_get_code).performClick();
		assertEquals("请填写手机号码", toast());
		// The fields are number, nickname, password, code and the expected toast. In each case
		// exactly one field is blank or refused.
		String[][] cases = { { "", "n", "p", "1", "请填写手机号码" }, { "13912345678", "n", "p", "1", "手机号码不是联通的用户，请输入联通手机号码" },
				{ tel(), " ", "p", "1", "请填写昵称" }, { tel(), "n", "", "1", "请填写密码" }, { tel(), "n", "p", "", "请填写验证码" } };
		for (String[] c : cases) {
			type(reg, R.id.edit_tel, c[0]);
			type(reg, R.id.edit_nickname, c[1]);
			type(reg, R.id.edit_password, c[2]);
			type(reg, R.id.edit_verifycode, c[3]);
			reg.findViewById(R.id.btn_register).performClick();
			assertEquals(c[4], toast());
		}
		assertNull(ShadowDialog.getLatestDialog());
		// No code request was accepted, so the code button stays enabled.
		assertTrue(((TextView) reg.findViewById(R.id.btn_get_code)).isEnabled());
		// a refused code request is not reported as sent
		type(reg, R.id.edit_tel, "13912345678");
		reg.findViewById(R.id.btn_get_code).performClick();
		// Unlike the register button, the code button sends this number, and the server's refusal
		// comes back as the toast.
		Phone.until(() -> toast().startsWith("验证码获取失败"));
		assertEquals("验证码获取失败 手机号码不是联通号码", toast());
	}

	@Test
	public void startFetchesConfigHourlyAndProfileEverySixHours() throws Exception {
		RadioApplication app = Phone.boot();
		SharedPreferences sp = prefs(app);
		DataStore ds = app.getDataStore();
		ds.setValue("wizardVersion", "1");
		String tel = account();
		login(tel, Phone.PASSWORD);
		// The first start after login fetches the config, which stores the download price.
		start();
		String price = app.getString(R.string.key_price_download), config = app.getString(R.string.key_config_last_check_time),
				profile = app.getString(R.string.key_profile_last_check_time);
		assertTrue(sp.contains(price));

		// Within the windows: no fetch, and the stored profile.
		sp.edit().remove(price).commit();
		// A nickname different from the server's tells a stored profile apart from a fetched one.
		ds.setValue("nickname", "旧名");
		assertEquals(MainActivity.class.getName(), target(start()));
		// The price was not stored again, so no config was fetched.
		assertFalse(sp.contains(price));
		assertEquals("旧名", app.getProfile().get("nickname"));

		// Past them: the config and the profile are fetched again.
		sp.edit().putLong(config, sp.getLong(config, 0) - 3601000).putLong(profile, sp.getLong(profile, 0) - 6 * 3600000 - 1000).commit();
		assertEquals(MainActivity.class.getName(), target(start()));
		assertTrue(sp.contains(price));
		assertEquals("用户" + numbers, app.getProfile().get("nickname"));
		// The fetched profile also replaces the nickname held in DataStore.
		assertEquals("用户" + numbers, ds.getValue("nickname"));
	}
}
