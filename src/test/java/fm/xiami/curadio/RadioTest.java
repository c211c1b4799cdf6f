/*
 * Drives the app's radio screens end to end under Robolectric. Every test boots the application
 * through Phone, signs in a fresh account on the test API server and opens the main screen. It
 * then taps views, runs the main looper until a condition holds, and reads back view texts,
 * dialogs, toasts, broadcasts and the player service's binder. The product-status cases set a
 * status per account on the server and check the app's intro text, its alerts and whether it
 * started loading songs. After each test, settle waits for AsyncTask's pool to drain, so work
 * begun in one test does not land in the next test's application.
 */
package fm.xiami.curadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import fm.xiami.curadio.activity.ConversationListActivity;
import fm.xiami.curadio.activity.LoginActivity;
import fm.xiami.curadio.activity.MainActivity;
import fm.xiami.curadio.activity.PrefActivity;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.fragment.DownloadSongsFragment;
import fm.xiami.curadio.fragment.MainFragment;
import fm.xiami.curadio.fragment.RadioCategoryFragment;
import fm.xiami.curadio.fragment.RadioIndexFragment;
import fm.xiami.curadio.service.MusicPlayService.MusicBinder;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The radio screens: the main screen, opening the business, the categories, the artist search,
 * playing a radio and the index page; then the product-status rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RadioTest {
	/**
	 * Broadcast action counted with sent. Its count shows whether a tap got as far as loading a
	 * radio's songs: it stays 0 after every refused tap in productStatusRules.
	 */
	static final String LOADING = "com.xiami.loading_radio_songs";
	/**
	 * Static, like the server Phone keeps for the whole JVM, so every call to login makes an
	 * account the server has not seen. The 1852 prefix keeps these numbers apart from
	 * Phone.signIn's 186 numbers.
	 */
	static int numbers;

	/** Signs in a new 1852 number whose product status on the stand-in is status. */
	static String login(String status) throws IOException {
		// For example, numbers 1 gives "18520000001": the prefix plus seven zero-padded digits,
		// eleven digits in all.
		String tel = String.format("1852%07d", ++numbers);
		Phone.server().addUser(tel, Phone.PASSWORD, "电台听众" + numbers);
		// Set before the login screen opens, so the sign-in already sees this status.
		Phone.server().setProductStatus(tel, status);
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_tel)).setText(tel);
		((EditText) login.findViewById(R.id.edit_password)).setText(Phone.PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		// The login screen finishes itself after a successful sign-in, so this returns only once
		// the account is signed in.
		Phone.until(() -> login.isFinishing());
		return tel;
	}

	static MusicBinder binder() {
		// Phone.boot handed this same service's binder to the app's bindService, so the tests
		// steer and inspect the player the app uses.
		return (MusicBinder) Phone.service.onBind(null);
	}

	static void idle(int ms) {
		// Advances the paused main looper's clock by ms and runs every message due within that
		// span; idle(0) runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits until the service plays a song of the radio named name. */
	static void playing(final String name) {
		final MusicBinder b = binder();
		// Both checks are needed: a matching radio name alone does not show that a song of that
		// radio has been handed to the player.
		Phone.until(() -> name.equals(b.getRadioName()) && b.getPlayingSong() != null);
	}

	static String message() {
		// Reads the most recent AlertDialog, so each assertion on it relies on the expected dialog
		// being the last one shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static Fragment shown(MainActivity main) {
		// The main screen keeps its current page under the tag "main"; the tests use its class to
		// tell which page is showing.
		return main.getSupportFragmentManager().findFragmentByTag("main");
	}

	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The adapter view with that id once its adapter holds at least min items. */
	static AdapterView<?> filled(final MainActivity main, final int id, final int min) {
		// Checks for null first because the adapter view may not be inflated yet. The extra 100 ms
		// of looper time lets it lay out child views before tap reads them by index.
		Phone.until(() -> main.findViewById(id) != null && ((AdapterView<?>) main.findViewById(id)).getCount() >= min);
		idle(100);
		return (AdapterView<?>) main.findViewById(id);
	}

	static void tap(AdapterView<?> grid, int position) {
		// Children exist only for visible rows, so the adapter position is shifted by the first
		// visible one: position 5 with row 3 first visible is child 2.
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
	}

	/** The category screen from the main screen's left button: its grid, the hot tab filled. */
	static AdapterView<?> categories(MainActivity main) {
		main.findViewById(R.id.btn_left).performClick();
		// Waiting for one item is enough to know the default hot tab has loaded.
		return filled(main, R.id.grid, 1);
	}

	/** The index page, hosted in the main screen (no screen opens it): its top list once filled. */
	static AdapterView<?> index(MainActivity main) {
		// The commit runs on the looper, so filled waits until the fragment's list holds at least
		// 14 rows.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.main, new RadioIndexFragment()).commit();
		return filled(main, R.id.radio_list, 14);
	}

	/** A finger's tap at height y of the view. */
	static void touch(View v, float y) {
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t, so the view sees one gesture, with the lift 50 ms
		// after the press at the same point.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
	}

	/** A tap on a tab of the category strip; the grid swaps in when its animation ends. */
	static void tab(View strip, int i) {
		// Treats the strip as six equal tabs stacked top to bottom and taps the middle of tab i: a
		// 600 px strip with i = 2 gives y = 600 × 2.5 / 6 = 250.
		touch(strip, strip.getHeight() * (i + 0.5f) / 6);
		idle(1000);
	}

	/** How many broadcasts of the action the app has sent. */
	static int sent(RadioApplication app, String action) {
		int n = 0;
		// Counts every broadcast the application's shadow has recorded since boot, so the tests
		// compare counts taken before and after an action.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			n += action.equals(i.getAction()) ? 1 : 0;
		return n;
	}

	/** Lets the background work a test started end while its application lives, not in the next test. */
	@After
	public void settle() {
		Phone.settle();
	}

	@Test
	public void mainScreen() throws Exception {
		RadioApplication app = Phone.boot();
		// 未开通：头像、昵称、开通面板的简介，pager电台点按弹出开通提示
		Phone.signIn(false);
		MainActivity main = Phone.main();
		final View pager = main.findViewById(R.id.radio_pager);
		// texts walks children in order, so this also checks the three radio names appear in that
		// sequence.
		Phone.until(() -> Phone.texts(pager).contains("热歌榜\n流行\n林一\n"));
		assertEquals("听众" + Phone.accounts, text(main, R.id.profile_name));
		ImageView avatar = (ImageView) main.findViewById(R.id.profile_avatar);
		assertEquals(16, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		// Child 0 of this switcher is the activation panel shown to an unpaid account; a paid one
		// shows child 1, as checked after the second sign-in.
		assertEquals(0, ((ViewSwitcher) main.findViewById(R.id.activate_switcher)).getDisplayedChild());
		assertEquals(app.getString(R.string.intro_content), text(main, R.id.txt_intro_content));
		pager.findViewById(R.id.item2).performClick();
		assertEquals(app.getString(R.string.alert_doc_activate), message());

		// 已开通：最近收听的电台，点按播放
		Phone.signIn(true);
		MusicBinder b = binder();
		// Playing two radios in turn fills the recently played grid with the last one first, so
		// position 1 below replays the normal radio.
		b.playRadio(3, "流行", Radio.TYPE_NORMAL);
		playing("流行");
		b.playRadio(1, "林一", Radio.TYPE_ARTIST);
		playing("林一");
		// A new main screen is built so it reflects the paid account signed in just above.
		main = Phone.main();
		AdapterView<?> grid = filled(main, R.id.main_grid, 5);
		assertEquals(1, ((ViewSwitcher) main.findViewById(R.id.activate_switcher)).getDisplayedChild());
		assertEquals("林一\n流行\n", Phone.texts(grid));
		tap(grid, 1);
		playing("流行");
		assertEquals(Radio.TYPE_NORMAL, b.getRadioType());

		// 下载角标：排队中的歌曲数，下载完后隐藏（替身一次只答一个请求：占住它，下载便等着）
		final View download = (View) main.findViewById(R.id.btn_my_download).getParent();
		synchronized (Phone.server()) {
			b.downloadSong(b.getPlayingSong());
			// The wait must stay inside the lock; once it is released the download completes and
			// the badge hides.
			Phone.until(() -> Phone.texts(download).equals("我的下载\n1\n"));
		}
		Phone.until(() -> Phone.texts(download).equals("我的下载\n"));

		// 按钮：设置、漂流瓶、分类（首页返回）、我的下载
		main.findViewById(R.id.btn_setting).performClick();
		// getNextStartedActivity consumes the recorded intent, so the next check reads the
		// following start.
		assertEquals(PrefActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btn_right).performClick();
		assertEquals(ConversationListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		categories(main);
		assertTrue(shown(main) instanceof RadioCategoryFragment);
		main.findViewById(R.id.btn_right).performClick();
		final MainActivity m = main;
		// Also waits for the download button, because the page switch and the inflation of its
		// views do not finish together.
		Phone.until(() -> shown(m) instanceof MainFragment && m.findViewById(R.id.btn_my_download) != null);
		main.findViewById(R.id.btn_my_download).performClick();
		Phone.until(() -> shown(m) instanceof DownloadSongsFragment);
	}

	@Test
	public void openBusiness() throws Exception {
		RadioApplication app = Phone.boot();
		Phone.signIn(false);
		MainActivity main = Phone.main();
		main.findViewById(R.id.btn_open_now).performClick();
		final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("开通业务", shadowOf(d).getTitle().toString());
		// 需要密码：空密码、错误密码时对话框不关闭
		EditText pw = (EditText) d.findViewById(R.id.dialog_edit_password);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted toast so the empty-password message can be read.
		idle(0);
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		pw.setText("wrong0");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wrong password is checked on the server in the background, so this waits for its
		// toast instead of asserting at once.
		Phone.until(() -> "手机号码或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(d.isShowing());
		// 正确密码 -> ActivateTask -> 计费替身拒绝
		pw.setText(Phone.PASSWORD);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.until(() -> "开通失败 暂时无法开通业务，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(d.isShowing());
		// A refused activation leaves the application's product status at "0", so the switcher
		// below still shows the activation panel.
		assertEquals("0", app.getProductStatus());
		idle(100);
		assertEquals(0, ((ViewSwitcher) main.findViewById(R.id.activate_switcher)).getDisplayedChild());
		// 刚验证过密码：直接确认
		main.findViewById(R.id.btn_open_now).performClick();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNull(again.findViewById(R.id.dialog_edit_password));
		assertEquals(app.getString(R.string.doc_activate), message());
		// The expected toast text equals the one already shown, so the test waits for a new toast
		// by count, not by text.
		int toasts = ShadowToast.shownToastCount();
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.until(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("开通失败 暂时无法开通业务，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertEquals("0", app.getProductStatus());
	}

	@Test
	public void radioCategories() throws Exception {
		Phone.boot();
		Phone.signIn(true);
		MainActivity main = Phone.main();
		AdapterView<?> grid = categories(main);
		View strip = main.findViewById(R.id.cateogries);
		StringBuilder tabs = new StringBuilder();
		// Each of the six tabs contributes its grid texts on one line, separated by "|", so one
		// assertion covers every tab in order.
		for (int i = 0; i < 6; i++) {
			tab(strip, i);
			tabs.append(Phone.texts(grid).replace('\n', ' ')).append('|');
		}
		assertEquals("热歌榜 新歌速递 |流行 摇滚 民谣 |白羊座 双鱼座 |安静 快乐 |林一 北岸乐队 Echo Lane |九十年代 新世纪 |",
				tabs.toString());
		// The grid still shows the last tab, so position 1 plays that tab's second radio.
		tap(grid, 1);
		playing("新世纪");
		tab(strip, 4);
		tap(grid, 1);
		playing("北岸乐队");
		assertEquals(Radio.TYPE_ARTIST, binder().getRadioType());
		assertEquals("北岸乐队", binder().getPlayingSong().getArtistName());
	}

	@Test
	public void artistSearch() throws Exception {
		Phone.boot();
		Phone.signIn(true);
		MainActivity main = Phone.main();
		categories(main);
		EditText edit = (EditText) main.findViewById(R.id.edit_search);
		// Tapping the field flips search_switcher to child 1, the searching state asserted just
		// below.
		touch(edit, edit.getHeight() / 2);
		// the host's window keeps no focus of its own: tell it what the tap focused
		shadowOf(main).setCurrentFocus(edit);
		assertEquals(1, ((ViewSwitcher) main.findViewById(R.id.search_switcher)).getDisplayedChild());
		edit.setText("小");
		main.findViewById(R.id.btn_search).performClick();
		final View result = main.findViewById(R.id.txt_result);
		Phone.until(() -> ((TextView) result).getText().toString().equals("符合搜索结果 3 个"));
		AdapterView<?> grid = filled(main, R.id.result_grid, 6);
		assertEquals("陈小雨\n小周\n苏小禾\n", Phone.texts(grid));
		tap(grid, 1);
		playing("小周");
		assertEquals(Radio.TYPE_ARTIST, binder().getRadioType());
		assertEquals("小周", binder().getPlayingSong().getArtistName());
		// 再搜一个没有结果的词：旧结果和旧的个数不留
		edit.setText("无此人");
		main.findViewById(R.id.btn_search).performClick();
		Phone.until(() -> ((TextView) result).getText().toString().equals("符合搜索结果 0 个"));
		// An empty result means the grid shows no visible text at all, not just no new names.
		assertEquals("", Phone.texts(grid));
	}

	@Test
	public void playRadio() throws Exception {
		RadioApplication app = Phone.boot();
		String tel = Phone.signIn(true);
		MainActivity main = Phone.main();
		AdapterView<?> grid = categories(main);
		final MusicBinder b = binder();
		// 服务器端未开通：加载提示，product_status 广播，开通提示
		Phone.server().setProductStatus(tel, "0");
		tap(grid, 0);
		final ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		assertEquals("正在加载电台歌曲~~~", shadowOf(pd).getMessage().toString());
		Phone.until(() -> !pd.isShowing());
		assertEquals(app.getString(R.string.alert_doc_activate), message());
		assertNull(b.getPlayingSong());
		// 已开通：播放器面板
		Phone.server().setProductStatus(tel, "1");
		tap(grid, 0);
		playing("热歌榜");
		Phone.until(() -> sent(app, MusicPlayer.ACT_CURRENT_LRC_LOADED) > 0);
		// Six seconds of looper time let the player panel fill in song details and the lyric line
		// after the lyric-loaded broadcast.
		idle(6000);
		View player = main.findViewById(R.id.player_drawer);
		assertEquals("晴天以后\n林一\n晴天以后\n", text(main, R.id.songName) + "\n" + text(main, R.id.artistName) + "\n"
				+ text(main, R.id.albumName) + "\n");
		assertEquals("热歌榜 电台", text(main, R.id.radioName));
		assertTrue(text(main, R.id.lyric).contains("雨停在窗外"));
		// a failed lyric fetch leaves no cache file, so the next call fetches again
		String lrc = b.getPlayingSong().getLrc();
		// Replaces the trailing number of the lyric file name with 0, so ".../123.lrc" becomes
		// ".../0.lrc", a lyric the fetch cannot return.
		assertNull(app.getFileUtil().getLrc(lrc.replaceAll("\\d+\\.lrc$", "0.lrc"), 999));
		assertTrue(app.getFileUtil().getLrc(lrc, 999).contains("雨停在窗外"));
		final ImageView cover = (ImageView) player.findViewById(R.id.title_cover_img);
		// The cover is loaded in the background and is checked by the width of the bitmap finally
		// shown.
		Phone.until(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 32);
		// 暂停、继续、下一首
		assertTrue(b.isPlay());
		player.findViewById(R.id.btnPlayPause).performClick();
		// Pause and resume take effect on the binder at once, with no looper run between click and
		// check.
		assertFalse(b.isPlay());
		player.findViewById(R.id.btnPlayPause).performClick();
		assertTrue(b.isPlay());
		player.findViewById(R.id.btnNext).performClick();
		idle(100);
		assertEquals("雨季", text(main, R.id.songName));
		// 点艺人名播放艺人电台
		player.findViewById(R.id.artistName).performClick();
		playing("陈小雨");
		idle(100);
		assertEquals("陈小雨 电台", text(main, R.id.radioName));
		// 列表播完后获取同一电台的下一批歌曲
		assertEquals("雨季", b.getPlayingSong().getSongName());
		// After two skips the last song of the fetched list is playing; the third skip exhausts
		// the list and must trigger exactly one new loading broadcast for the same radio.
		player.findViewById(R.id.btnNext).performClick();
		player.findViewById(R.id.btnNext).performClick();
		assertEquals("慢慢走", b.getPlayingSong().getSongName());
		int before = sent(app, LOADING);
		player.findViewById(R.id.btnNext).performClick();
		Phone.until(() -> "一把伞".equals(b.getPlayingSong().getSongName()));
		assertEquals(before + 1, sent(app, LOADING));
		assertEquals("陈小雨", b.getRadioName());
	}

	@Test
	public void indexPage() throws Exception {
		Phone.boot();
		Phone.signIn(true);
		MainActivity main = Phone.main();
		AdapterView<?> list = index(main);
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在加载内容…", shadowOf(pd).getMessage().toString());
		// The loading dialog exists but is already hidden once the list has filled.
		assertFalse(pd.isShowing());
		String pager = Phone.texts(main.findViewById(R.id.radio_pager));
		assertTrue(pager, pager.startsWith("新歌速递\n白羊座\n安静\n北岸乐队\n"));
		int at = 0;
		while (!((Radio) list.getItemAtPosition(at)).getRadioName().equals("北岸乐队"))
			at++;
		// Each row shows its rank, which is its position plus one.
		assertTrue(Phone.texts(list.getChildAt(at)).contains((at + 1) + "\n"));
		tap(list, at);
		playing("北岸乐队");
		assertEquals(Radio.TYPE_ARTIST, binder().getRadioType());
		// 上推到 pager 只露出一截：从它下方拖动，滚动的是整页
		View scroll = main.findViewById(R.id.index_scroll);
		int h = main.findViewById(R.id.radio_pager).getHeight();
		// Scrolls the page until only the last 10 px of the pager remain in view.
		scroll.scrollTo(0, h - 10);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 3; i++)
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 10, h - 5 - i * 100, 0));
		assertTrue(scroll.getScrollY() > h - 10);
		// 离开再回来时结果再交一次：条目不重复，不留提示
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity again = c.get();
		Phone.until(() -> again.findViewById(R.id.player_drawer) != null);
		again.getSupportFragmentManager().beginTransaction().replace(R.id.main, new RadioIndexFragment()).commit();
		list = filled(again, R.id.radio_list, 14);
		int count = list.getCount();
		// Takes the screen through leaving and returning, after which the fragment receives its
		// result again; neither the list nor the pager may gain duplicates, and no loading dialog
		// may stay up.
		c.pause().stop().restart().start().resume();
		idle(100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(pager, Phone.texts(again.findViewById(R.id.radio_pager)));
		assertEquals(count, list.getCount());
	}

	@Test
	public void productStatusRules() throws Exception {
		RadioApplication app = Phone.boot();
		// 状态0、4、2：简介，分类电台点按不播放而弹出对应提示
		String[][] cases = { { "0", app.getString(R.string.intro_content), app.getString(R.string.alert_doc_activate) },
				{ "4", app.getString(R.string.intro_content_renew), app.getString(R.string.alert_doc_reactivate) },
				{ "2", app.getString(R.string.intro_content), "" } };
		for (String[] c : cases) {
			login(c[0]);
			MainActivity main = Phone.main();
			idle(100);
			// The status is passed as the assertion message, so a failure names the case it came
			// from.
			assertEquals(c[0], c[1], text(main, R.id.txt_intro_content));
			tap(categories(main), 0);
			assertEquals(c[0], c[2], message());
		}
		// No refused tap got as far as loading songs.
		assertEquals(0, sent(app, LOADING));
		// 已开通：首页的推荐pager只弹提示；列表点按即播放，服务器端暂停(4)时由 product_status 弹出续订提示
		String tel = login("1");
		MainActivity main = Phone.main();
		AdapterView<?> list = index(main);
		main.findViewById(R.id.radio_pager).findViewById(R.id.item1).performClick();
		assertEquals("", message());
		assertEquals(0, sent(app, LOADING));
		// The app signed in with status 1, so the list tap still starts loading once; the server's
		// new status 4 then arrives with the reply and brings up the renewal alert instead of a
		// song.
		Phone.server().setProductStatus(tel, "4");
		tap(list, 0);
		Phone.until(() -> app.getString(R.string.alert_doc_reactivate).equals(message()));
		assertEquals(1, sent(app, LOADING));
		assertNull(binder().getPlayingSong());
	}
}
