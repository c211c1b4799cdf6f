/*
 * Exercises what the player does with a song, driving both the screens and the play service under
 * Robolectric. main() boots, runs InitActivity until it finishes so the prices are stored, signs
 * in a paying user and returns the main screen. play then starts a radio and waits for its first
 * song. Paid actions go through confirm, which fills the password when the dialog asks for it and
 * returns the price text. Results are read from toasts, the notification manager and the download
 * table through rows. Some tests call the service's MusicBinder directly, and Contacts is
 * registered as the contacts provider so send-song can pick numbers.
 */
package fm.xiami.curadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import fm.xiami.curadio.activity.InitActivity;
import fm.xiami.curadio.activity.MainActivity;
import fm.xiami.curadio.activity.SendSongActivity;
import fm.xiami.curadio.adapter.DownloadIndexAdapter;
import fm.xiami.curadio.data.model.ConversationPost;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.service.MusicPlayService.MusicBinder;
import fm.xiami.curadio.util.NotificationsUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * What the player does with a song: favourite, similar artists, download, ringback, send; and the
 * rules they rest on (play modes, the download queue, the send-song number checks).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SongTest {
	/**
	 * The counter is static and never reset, so numbers from different tests in one run stay
	 * distinct.
	 */
	static int numbers;

	/** A new number on this file's prefix. */
	static String number() {
		// %07d pads the counter to seven digits: the first call gives "1853" + "0000001" =
		// "18530000001", eleven digits.
		return String.format("1853%07d", ++numbers);
	}

	/** The start (prices from the config), a paid user signed in, main with the player. */
	static MainActivity main() throws Exception {
		Phone.boot();
		// Init must finish, storing the prices, before the sign-in.
		final Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		Phone.until(() -> init.isFinishing());
		Phone.signIn(true);
		return Phone.main();
	}

	/** Plays a radio as the screens do, until the player shows its first song. */
	static MainActivity play(final MainActivity main, int id, String name, int type) {
		main.playRadio(id, name, type);
		// An empty song name means the radio's first song has not been loaded yet.
		Phone.until(() -> text(main, R.id.songName).length() > 0);
		return main;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean toast(String text) {
		// Only the latest toast is compared, so callers poll until the expected one is the most
		// recent.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	static MusicBinder music() {
		// The bound interface of the running service, cast to MusicBinder to call the player
		// directly.
		return (MusicBinder) Phone.service.onBind(null);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Confirms the paid action's dialog (with the password when asked); returns its price text. */
	static String confirm(AlertDialog d) {
		// A dialog with a password field shows its price in the tip text; one without shows it as
		// the message.
		EditText pw = (EditText) d.findViewById(R.id.dialog_edit_password);
		String text;
		if (pw != null) {
			text = ((TextView) d.findViewById(R.id.dialog_txt_tip)).getText().toString();
			pw.setText(Phone.PASSWORD);
		} else {
			// The text is read before the click, because the click may dismiss the dialog.
			text = shadowOf(d).getMessage().toString();
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return text;
	}

	/** The user's download rows in list order: "name:status ...". */
	static String rows() {
		RadioApplication app = (RadioApplication) RuntimeEnvironment.getApplication();
		StringBuilder sb = new StringBuilder();
		try {
			// One row per download of the signed-in user, in the cursor's order.
			Cursor c = app.getDataStore().getDownloadSongsCursor(app.getUserId());
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				// The status numbers as these tests read them: 0 waiting, 2 in progress, 1
				// finished, 3 failed.
				sb.append(c.getString(c.getColumnIndex("songName"))).append(':').append(c.getInt(c.getColumnIndex("downloadStatus"))).append(' ');
			}
			c.close();
		} catch (SQLException e) {
			throw new AssertionError(e);
		}
		// trim drops the space after the last row, so an empty table gives "".
		return sb.toString().trim();
	}

	static Song song(int id, String name) {
		// Only the id and the name are set; the other fields keep the model's defaults.
		Song s = new Song();
		s.setSongId(id);
		s.setSongName(name);
		return s;
	}

	@After
	public void settle() {
		Phone.settle();
	}

	@Test
	public void favourite() throws Exception {
		// Artist radio 1 starts on the song the assertions below expect.
		final MainActivity main = play(main(), 1, "林一", Radio.TYPE_ARTIST);
		final View fav = main.findViewById(R.id.btnFav);
		assertEquals("晴天以后", text(main, R.id.songName));
		assertFalse(fav.isSelected());
		fav.performClick();
		Phone.until(() -> toast("收藏到私人电台成功"));
		// The button's selected state shows that the song is now a favourite.
		assertTrue(fav.isSelected());
		// the stand-in keeps it: the private radio plays it as a stored song
		main.playRadio(0, "私人电台", Radio.TYPE_PRIVATE);
		Phone.until(() -> text(main, R.id.radioName).equals("私人电台"));
		assertEquals("晴天以后", text(main, R.id.songName));
		// The song played from the private radio is still marked a favourite.
		assertTrue(fav.isSelected());
		fav.performClick();
		Phone.until(() -> toast("取消收藏成功"));
		assertFalse(fav.isSelected());
	}

	@Test
	public void similarArtists() throws Exception {
		final MainActivity main = play(main(), 1, "林一", Radio.TYPE_ARTIST);
		main.findViewById(R.id.btn_pop).performClick();
		// The last PopupWindow the application showed is the similar-artists window.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		View root = pop.getContentView();
		// across the screen, its bottom on the button's top
		Phone.until(() -> root.getHeight() > 0);
		int[] at = new int[2], btn = new int[2];
		root.getLocationOnScreen(at);
		main.findViewById(R.id.btn_pop).getLocationOnScreen(btn);
		assertEquals(0, at[0]);
		// The window spans the screen from x 0, and its top plus its height equals the button's
		// top.
		assertEquals(btn[1], at[1] + root.getHeight());
		assertEquals("相似艺人", ((TextView) root.findViewById(R.id.similar_title)).getText().toString());
		final GridView grid = (GridView) root.findViewById(R.id.similar_grid);
		// The grid is empty until a mix level is chosen.
		assertEquals(0, grid.getAdapter().getCount());
		// the user drags the bar to 50%: the radio is fetched again with similar artists mixed in
		SeekBar seek = (SeekBar) root.findViewById(R.id.seek_similar);
		seek.setProgress(50);
		// setProgress does not call onStopTrackingTouch, so the test calls it as the end of a drag
		// would.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals("50%", ((TextView) root.findViewById(R.id.similar_percent)).getText().toString());
		// The refetch is asynchronous; the grid fills with the two similar artists.
		Phone.until(() -> grid.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertTrue(Phone.texts(grid).contains("陈小雨") && Phone.texts(grid).contains("北岸乐队"));
		// the private radio gets the window's private texts; a station has no window
		main.playRadio(0, "私人电台", Radio.TYPE_PRIVATE);
		Phone.until(() -> text(main, R.id.radioName).equals("猜你喜欢"));
		assertEquals("猜你喜欢", ((TextView) root.findViewById(R.id.similar_title)).getText().toString());
		main.playRadio(1, "热歌榜", Radio.TYPE_NORMAL);
		Phone.until(() -> text(main, R.id.radioName).equals("热歌榜 电台"));
		// A normal station hides the button that opens the window.
		assertEquals(View.GONE, main.findViewById(R.id.btn_pop).getVisibility());
	}

	@Test
	public void download() throws Exception {
		final MainActivity main = play(main(), 1, "林一", Radio.TYPE_ARTIST);
		RadioApplication app = (RadioApplication) main.getApplication();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		TextView btn = (TextView) main.findViewById(R.id.btnDownload);
		// Before any download, the button is labelled as the download action.
		assertEquals("下载", btn.getText().toString());
		// unpaid, the stand-in refuses and the row fails; paid, confirming again downloads it
		String tel = app.getTel();
		Phone.server().setProductStatus(tel, "0");
		btn.performClick();
		assertTrue(confirm(dialog()).contains("2元"));
		// The refused download leaves a row with status 3.
		Phone.until(() -> rows().equals("晴天以后:3"));
		Phone.server().setProductStatus(tel, "1");
		btn.performClick();
		assertTrue(confirm(dialog()).contains("2元"));
		// The finished download posts a notification under NOTIFY_DOWNLOAD with the song name as
		// its text.
		Phone.until(() -> shadowOf(nm).getNotification(NotificationsUtil.NOTIFY_DOWNLOAD) != null);
		assertEquals("晴天以后", shadowOf(nm).getNotification(NotificationsUtil.NOTIFY_DOWNLOAD).extras.getString(Notification.EXTRA_TEXT));
		// the next song: the password was checked a moment ago, so only the price is asked
		main.findViewById(R.id.btnNext).performClick();
		Phone.until(() -> text(main, R.id.songName).equals("纸飞机"));
		btn.performClick();
		// Within the window of the recent password check, the dialog has no password field.
		assertNull(dialog().findViewById(R.id.dialog_edit_password));
		assertTrue(confirm(dialog()).contains("2元"));
		// Both songs are now finished rows.
		Phone.until(() -> rows().equals("晴天以后:1 纸飞机:1"));
		// the list, by first letter with sections
		main.findViewById(R.id.btn_my_download).performClick();
		Phone.until(() -> main.findViewById(R.id.download_list) != null);
		final ListView list = (ListView) main.findViewById(R.id.download_list);
		Phone.until(() -> list.getChildCount() == 2);
		assertEquals("晴天以后\n林一\n晴天以后\n更多\n纸飞机\n林一\n晴天以后\n更多\n", Phone.texts(list));
		DownloadIndexAdapter adapter = (DownloadIndexAdapter) list.getAdapter();
		// Row 0 falls in section "Q", and section "Z" starts at position 1.
		assertEquals("Q", adapter.getSections()[adapter.getSectionForPosition(0)]);
		assertEquals(1, adapter.getPositionForSection(Arrays.asList(adapter.getSections()).indexOf("Z")));
		Song first = adapter.getItem(0);
		// The downloaded file of the first song exists and is not empty.
		assertTrue(new File(app.getFileUtil().getSongPath(first.getFileName())).length() > 0);
		// a tap plays the downloaded songs; the button now cycles the play mode
		list.performItemClick(list.getChildAt(1), 1, 0);
		Phone.until(() -> text(main, R.id.radioName).equals("下载歌曲"));
		assertEquals("纸飞机", text(main, R.id.songName));
		// In the downloaded songs' radio, the same button shows and cycles the play mode: list,
		// single, shuffle, then list again.
		assertEquals("列表循环", btn.getText().toString());
		btn.performClick();
		assertEquals("单曲循环", btn.getText().toString());
		btn.performClick();
		assertEquals("随机播放", btn.getText().toString());
		btn.performClick();
		assertEquals("列表循环", btn.getText().toString());
		// delete the first one from its row's panel
		list.getChildAt(0).findViewById(R.id.btn_more).performClick();
		// The row's more button opens its panel, whose delete button removes the song.
		list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		Phone.until(() -> list.getChildCount() == 1);
		assertEquals("纸飞机:1", rows());
		// Deleting also removes the song's file.
		assertFalse(new File(app.getFileUtil().getSongPath(first.getFileName())).exists());
		// leaving the list closes its cursor
		main.transback();
		// transback leaves the list, and the adapter's cursor must then be closed.
		Phone.until(() -> adapter.getCursor().isClosed());
	}

	@Test
	public void ringback() throws Exception {
		final MainActivity main = play(main(), 1, "林一", Radio.TYPE_ARTIST);
		main.findViewById(R.id.btnSetRingback).performClick();
		AlertDialog d = dialog();
		// The dialog's title is checked before anything is typed.
		assertEquals("定制炫铃", shadowOf(d).getTitle());
		// the password is asked first: empty, then wrong, keep the dialog
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.until(() -> toast("请输入密码"));
		((EditText) d.findViewById(R.id.dialog_edit_password)).setText("wrong");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.until(() -> toast("手机号码或密码错误"));
		// After a wrong password the dialog stays open, so the same dialog is confirmed next.
		assertTrue(d.isShowing());
		// confirm fills the right password; the price text must name three yuan.
		assertTrue(confirm(d).contains("3元"));
		Phone.until(() -> toast("设置彩铃成功"));
		// Success closes the dialog.
		assertFalse(d.isShowing());
		// a song without a ringback has no button
		main.findViewById(R.id.btnNext).performClick();
		Phone.until(() -> text(main, R.id.songName).equals("纸飞机"));
		// The next song has no ringback, so the button is gone.
		assertEquals(View.GONE, main.findViewById(R.id.btnSetRingback).getVisibility());
	}

	/** The phone's contacts: contact 1 has one number, contact 2 two. */
	public static class Contacts extends Phone.Apn {
		/**
		 * sendSong sets both numbers before any query runs.
		 */
		static String one, two;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A contact lookup such as /contacts/2 answers one row with that id and a display
			// name.
			if (uri.getPath().startsWith("/contacts/")) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
				c.addRow(new Object[] { uri.getLastPathSegment(), "好友" });
				return c;
			}
			// The phone-number query always gives the first number; only when the first selection
			// argument is "2" does it add the second.
			MatrixCursor c = new MatrixCursor(new String[] { "_id", ContactsContract.CommonDataKinds.Phone.NUMBER });
			c.addRow(new Object[] { 1, one });
			if (args[0].equals("2")) {
				c.addRow(new Object[] { 2, two });
			}
			return c;
		}
	}

	static void pick(SendSongActivity send, int contact) {
		send.findViewById(R.id.btn_contact).performClick();
		// The contact button starts a pick for a result, which the test answers itself.
		Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers with the contact's URI, e.g. contact 2 gives
		// ContactsContract.Contacts.CONTENT_URI with /2 appended.
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
	}

	@Test
	public void sendSong() throws Exception {
		final MainActivity main = play(main(), 1, "林一", Radio.TYPE_ARTIST);
		RadioApplication app = (RadioApplication) main.getApplication();
		// Queries on the contacts authority now reach Contacts instead of an empty provider.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
		Contacts.one = number();
		Contacts.two = number();
		main.findViewById(R.id.btnSend).performClick();
		final SendSongActivity send = (SendSongActivity) Phone.open(shadowOf(main).getNextStartedActivity());
		assertEquals("晴天以后", text(send, R.id.txt_song_name));
		// one number: filled in
		AlertDialog before = dialog();
		pick(send, 1);
		assertEquals(Contacts.one, text(send, R.id.edit_contact));
		assertSame(before, dialog());
		// several: the first filled in, the user chooses another
		pick(send, 2);
		AlertDialog choose = dialog();
		assertEquals(Contacts.one, text(send, R.id.edit_contact));
		// Item 1 of the choice dialog is the second number.
		shadowOf(choose).clickOnItem(1);
		assertEquals(Contacts.two, text(send, R.id.edit_contact));
		((EditText) send.findViewById(R.id.edit_send_song_msg)).setText("送你一首歌");
		// The send button is enabled asynchronously.
		Phone.until(() -> send.findViewById(R.id.btn_right).isEnabled());
		send.findViewById(R.id.btn_right).performClick();
		// Sending costs one yuan, as the confirm text shows.
		assertTrue(confirm(dialog()).contains("1元"));
		Phone.until(() -> send.isFinishing());
		assertTrue(toast("发送成功"));
		// The post is stored under the chosen second number, marked as sent by this user.
		List<ConversationPost> posts = app.getDataStore().getConversationPosts(app.getUserId(), Contacts.two);
		assertEquals(1, posts.size());
		assertTrue(posts.get(0).isSendBySelf());
		assertEquals("送你一首歌", posts.get(0).getContent());
		assertEquals("晴天以后", posts.get(0).getSongName());
	}

	@Test
	public void sendSongNumberChecks() throws Exception {
		Phone.boot();
		Phone.signIn(true);
		// Opened directly with a Song extra, so no radio needs to play.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SendSongActivity.class).putExtra("song", song(1001, "晴天以后"));
		final SendSongActivity send = (SendSongActivity) Phone.open(i);
		Phone.until(() -> send.findViewById(R.id.btn_right).isEnabled());
		EditText tel = (EditText) send.findViewById(R.id.edit_contact);
		AlertDialog before = dialog();
		send.findViewById(R.id.btn_right).performClick();
		// An empty number field gives its own toast.
		assertTrue(toast("请填写好友的手机号码"));
		// One number has eleven digits off this file's prefix, and the other has ten digits on it;
		// both are refused.
		for (String bad : new String[] { "13800138000", "1853000000" }) {
			tel.setText(bad);
			send.findViewById(R.id.btn_right).performClick();
			assertTrue(bad, toast("手机号码不是联通的用户，请输入联通手机号码"));
		}
		// None of the refused numbers opened a dialog.
		assertSame(before, dialog());
		// A country prefix followed by a space is accepted, and the send dialog opens.
		tel.setText("+86 " + number());
		send.findViewById(R.id.btn_right).performClick();
		assertEquals("送歌", shadowOf(dialog()).getTitle());
	}

	@Test
	public void playModes() throws Exception {
		Phone.boot();
		Phone.signIn(true);
		final MainActivity main = Phone.main();
		MusicBinder music = music();
		List<Song> songs = Arrays.asList(song(1001, "晴天以后"), song(1002, "纸飞机"), song(1003, "旧电台"));
		for (Song s : songs) {
			// Marked finished so the list counts as downloaded songs.
			s.setDownloadStatus(Song.DOWNLOAD_STATUS_FINISH);
		}
		music.playDownloaded(songs, 0);
		final TextView mode = (TextView) main.findViewById(R.id.btnDownload);
		// The mode label updates asynchronously; the list starts in list loop.
		Phone.until(() -> mode.getText().toString().equals("列表循环"));
		// list: in order, round to the start; a song's end plays the next
		music.playNext();
		assertSame(songs.get(1), music.getPlayingSong());
		// onCompletion is the player's end-of-song callback; null stands for the MediaPlayer
		// argument.
		Phone.service.onCompletion(null);
		assertSame(songs.get(2), music.getPlayingSong());
		music.playNext();
		assertSame(songs.get(0), music.getPlayingSong());
		// single: a song's end plays it again; next still moves on
		mode.performClick();
		// The mode values cycle 1 list, 2 single, 0 shuffle, then back to 1.
		assertEquals(2, music.getPlayMode());
		Phone.service.onCompletion(null);
		assertSame(songs.get(0), music.getPlayingSong());
		music.playNext();
		assertSame(songs.get(1), music.getPlayingSong());
		// shuffle: songs of the list, not in list order
		mode.performClick();
		assertEquals(0, music.getPlayMode());
		StringBuilder order = new StringBuilder(), inOrder = new StringBuilder();
		// Thirty steps record where shuffle went and where list order would have gone from the
		// same song: (from + 1) % 3, e.g. from 2 to 0.
		for (int n = 0; n < 30; n++) {
			int from = songs.indexOf(music.getPlayingSong());
			music.playNext();
			order.append(songs.indexOf(music.getPlayingSong()));
			inOrder.append((from + 1) % 3);
		}
		// No "-" means indexOf never returned -1, so every song played came from the list.
		assertFalse(order.toString().contains("-"));
		// Any step that leaves list order makes the two strings differ.
		assertNotEquals(inOrder.toString(), order.toString());
		mode.performClick();
		assertEquals(1, music.getPlayMode());
		assertEquals("列表循环", mode.getText().toString());
	}

	@Test
	public void downloadQueue() throws Exception {
		Phone.boot();
		Phone.signIn(true);
		final MainActivity main = Phone.main();
		MusicBinder music = music();
		ViewGroup box = (ViewGroup) main.findViewById(R.id.btn_my_download).getParent();
		// The badge is the second child of the download button's parent.
		final TextView badge = (TextView) box.getChildAt(1);
		// the stand-in held busy: the first song stays in PROCESSING, the second WAITs
		synchronized (Phone.server()) {
			music.downloadSong(song(1004, "雨季"));
			Phone.until(() -> rows().equals("雨季:2"));
			music.downloadSong(song(1010, "周末快乐"));
			// Both songs are requested again, but the rows stay one per song.
			music.downloadSong(song(1004, "雨季"));
			music.downloadSong(song(1010, "周末快乐"));
			// The badge counts the two queued songs.
			Phone.until(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2"));
			assertEquals("雨季:2 周末快乐:0", rows());
		}
		// Once the lock is released, both downloads finish.
		Phone.until(() -> rows().equals("雨季:1 周末快乐:1"));
		Phone.until(() -> badge.getVisibility() == View.GONE);
		// a song the server has no file for fails
		music.downloadSong(song(9999, "无此歌"));
		// The failed row keeps status 3 next to the finished ones.
		Phone.until(() -> rows().equals("无此歌:3 雨季:1 周末快乐:1"));
	}
}
