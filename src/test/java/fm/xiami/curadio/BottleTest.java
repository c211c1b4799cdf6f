/*
 * Tests bottle messaging end to end, then the DataStore rules beneath it. Friends are registered
 * and marked paid on the server, and send bottles over HTTP with gift. The app picks them up in a
 * background refresh, posts NOTIFY_CONVERSATION and stores the conversations in DataStore. The
 * list and conversation screens are then driven. The conversation page is played through its
 * "Android" interface with call, and read through the last URL it loaded with page. The last four
 * tests call DataStore directly for conversations, cache and downloads.
 */
package fm.xiami.curadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextSwitcher;
import android.widget.TextView;

import fm.xiami.curadio.activity.ConversationActivity;
import fm.xiami.curadio.activity.ConversationListActivity;
import fm.xiami.curadio.activity.LoginActivity;
import fm.xiami.curadio.activity.MainActivity;
import fm.xiami.curadio.data.DataStore;
import fm.xiami.curadio.data.model.Conversation;
import fm.xiami.curadio.data.model.ConversationPost;
import fm.xiami.curadio.data.model.KeyValue;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.service.MusicPlayService.MusicBinder;
import fm.xiami.curadio.util.NotificationsUtil;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Bottles: receiving them, the conversation list, a conversation, and the DataStore rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class BottleTest {
	/**
	 * A separate counter and the 1854 prefix keep these numbers apart from AccountTest's 1851
	 * ones, since both counters start at zero. Example: the first friend is 18540000001.
	 */
	static int numbers;

	/** Another paid account on the stand-in; returns its number. */
	static String friend(String name) throws Exception {
		String tel = String.format("1854%07d", ++numbers);
		Phone.server().addUser(tel, Phone.PASSWORD, name);
		Phone.server().setProductStatus(tel, "1");
		return tel;
	}

	/** That account gives a bottle over HTTP, as its own app would. */
	static void gift(String from, String to, String content, int sid) throws Exception {
		URL url = new URL("http://www.radio.example/app/unicom/giftbottle?tel=" + from + "&pw=" + Phone.PASSWORD
				+ "&ftel=" + to + "&content=" + URLEncoder.encode(content, "UTF-8") + (sid > 0 ? "&sid=" + sid : ""));
		try (InputStream in = url.openStream()) {
			// The body must contain "ok" in quotes, which shows the bottle was accepted.
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"ok\""));
		}
	}

	/** Waits for the background refresh's notification of new bottles. */
	static NotificationManager received(RadioApplication app) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns once a notification with the NOTIFY_CONVERSATION id has been posted.
		Phone.until(() -> shadowOf(nm).getNotification(NotificationsUtil.NOTIFY_CONVERSATION) != null);
		return nm;
	}

	@After
	public void settle() {
		Phone.settle();
	}

	@Test
	public void receiveBottles() throws Exception {
		RadioApplication app = Phone.boot();
		String friend = friend("阿木");
		Phone.signIn(false);
		// The bottle is sent before the main screen opens, so the first refresh finds it.
		gift(friend, app.getTel(), "听听这首", 1002);
		MainActivity main = Phone.main();
		NotificationManager nm = received(app);
		List<Conversation> cs = app.getDataStore().getConversations(app.getUserId());
		assertEquals(1, cs.size());
		assertEquals(friend, cs.get(0).getWithUserTel());
		assertEquals("听听这首", cs.get(0).getLastPost());
		assertEquals(1, cs.get(0).getUnread());
		// The bottle's post carries the song with id 1002, and the test expects that song's name.
		assertEquals("纸飞机", app.getDataStore().getConversationPosts(app.getUserId(), friend).get(0).getSongName());
		// the player's ticker shows the latest bottles once its drawer is open
		((SlidingDrawer) main.findViewById(R.id.player_drawer)).open();
		TextSwitcher ticker = (TextSwitcher) main.findViewById(R.id.message_switcher);
		Phone.until(() -> {
			// Each poll advances one second of looper time, so the ticker's timed switches can
			// run.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return "阿木送出一首《纸飞机》".equals(((TextView) ticker.getCurrentView()).getText().toString());
		});
		// the notification opens the conversation list and goes away
		Intent tap = shadowOf(shadowOf(nm).getNotification(NotificationsUtil.NOTIFY_CONVERSATION).contentIntent).getSavedIntent();
		Activity again = Phone.open(tap);
		Phone.until(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(ConversationListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(nm).getNotification(NotificationsUtil.NOTIFY_CONVERSATION));
	}

	@Test
	public void conversationList() throws Exception {
		RadioApplication app = Phone.boot();
		String a = friend("阿木"), b = friend("小北");
		Phone.signIn(false);
		gift(a, app.getTel(), "第一封", 0);
		// The second friend gives last, so that conversation is the newest.
		gift(b, app.getTel(), "第二封", 1001);
		Phone.main();
		DataStore ds = app.getDataStore();
		received(app);
		ConversationListActivity screen = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list);
		Phone.until(() -> list.getChildCount() == 2);
		// newest first: name, unread count, last text, time
		assertEquals("小北\n第二封\n1\n", Phone.texts(list.getChildAt(0)).replaceAll("\\d\\d-\\d\\d \\d\\d:\\d\\d\n", ""));
		String time = ((TextView) list.getChildAt(0).findViewById(R.id.txt_time)).getText().toString();
		// The post was made during the test, so its time starts with today's month and day.
		assertTrue(time, time.startsWith(new SimpleDateFormat("MM-dd").format(new Date())));
		assertEquals(View.GONE, screen.findViewById(R.id.txt_no_conversation).getVisibility());
		// a tap opens the conversation, which marks it read
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(b, open.getStringExtra("withUserTel"));
		Phone.open(open);
		// Back on the list, the opened conversation's unread count is hidden with INVISIBLE.
		Phone.until(() -> list.getChildAt(0).findViewById(R.id.txt_unread_count).getVisibility() == View.INVISIBLE);
		// a long press offers delete, and opens nothing
		shadowOf(screen).clearNextStartedActivities();
		// y is the middle of the second row, the first friend's conversation.
		float y = list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		// A second of looper time between down and up is longer than a long press needs, so the
		// touch counts as a long press, not a tap.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getNextStartedActivity());
		// The first dialog item deletes the conversation: its posts go, and the other conversation
		// stays.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Phone.until(() -> list.getAdapter().getCount() == 1);
		assertEquals(0, ds.getConversationPostCount(app.getUserId(), a));
		assertEquals(b, ds.getConversations(app.getUserId()).get(0).getWithUserTel());
	}

	/** Plays the page: calls the "Android" object's method on a thread of its own, as the page's script bridge does. */
	static void call(WebView web, String method, Object arg) throws Exception {
		Object page = shadowOf(web).getJavascriptInterface("Android");
		// Every public method with that name is invoked with the same argument.
		for (Method m : page.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				// The method runs off the main thread. get() waits for it and rethrows its failure
				// wrapped in an ExecutionException.
				FutureTask<Object> bridge = new FutureTask<Object>(() -> m.invoke(page, arg));
				new Thread(bridge).start();
				bridge.get();
			}
		}
		// Idling runs what the method posted to the main thread, such as loading the next
		// javascript: URL.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String page(WebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void conversation() throws Exception {
		RadioApplication app = Phone.boot();
		String f = friend("阿木");
		String me = Phone.signIn(false);
		for (int i = 1; i <= 16; i++) {
			// Bottles 01 to 16 are sent. Bottle 15 carries song 1002 and bottle 16 carries song
			// 1001; the rest have none.
			gift(f, me, String.format("瓶子%02d", i), i == 16 ? 1001 : i == 15 ? 1002 : 0);
		}
		Phone.main();
		DataStore ds = app.getDataStore();
		received(app);
		assertEquals(16, ds.getConversationPostCount(app.getUserId(), f));
		ActivityController<ConversationActivity> opened = Robolectric.buildActivity(ConversationActivity.class,
				new Intent(app, ConversationActivity.class).putExtra("withUserTel", f).putExtra("withUserName", "阿木")).setup();
		Activity screen = opened.get();
		WebView web = (WebView) screen.findViewById(R.id.web);
		Phone.until(() -> "file:///android_asset/music2.html".equals(page(web)));
		// onPageFinished is called directly, which moves the screen on to its API.init call.
		shadowOf(web).getWebViewClient().onPageFinished(web, page(web));
		Phone.until(() -> page(web).startsWith("javascript:API.init("));
		// The first load holds the newest 15 posts, 02 to 16, and keeps 01 back.
		assertTrue(page(web).contains("瓶子02") && page(web).contains("瓶子16") && !page(web).contains("瓶子01"));
		// The call ends with the user id, then 16, the stored post count, and 15.
		assertTrue(page(web).endsWith("," + app.getUserId() + ",16,15)"));
		// more on request
		call(web, "getMore", 0L);
		// getMore returns only the post that was held back, 01.
		assertTrue(page(web).startsWith("javascript:API.showMoreChat(") && page(web).contains("瓶子01") && !page(web).contains("瓶子02"));
		// a post's song plays; progress and the end reach the page
		call(web, "play", 1001);
		Phone.until(() -> {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return page(web).startsWith("javascript:API.changeMusicPos(");
		});
		Phone.until(() -> {
			// Steps of 60 seconds let the song play out until the page gets playEnd.
			ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
			return page(web).equals("javascript:API.playEnd()");
		});
		// unpaid: ringback, send and the reply button ask to open the business; download asks to confirm
		for (String action : new String[] { "setRing", "send", "download" }) {
			call(web, action, 1002);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Only download asks for confirmation; the other actions ask to open the business
			// first.
			assertEquals(action.equals("download") ? "下载歌曲" : "请先开通业务", shadowOf(dialog).getTitle());
			dialog.dismiss();
		}
		// then a play of that song starts it
		call(web, "play", 1002);
		assertEquals(1002, ((MusicBinder) Phone.service.onBind(null)).getPlayingSong().getSongId());
		screen.findViewById(R.id.btn_send).performClick();
		assertEquals("请先开通业务", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// paid (signed in again): an empty reply toasts, a text reply is sent, stored and shown
		Phone.server().setProductStatus(me, "1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_tel)).setText(me);
		((EditText) login.findViewById(R.id.edit_password)).setText(Phone.PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		Phone.until(() -> login.isFinishing());
		screen.findViewById(R.id.btn_send).performClick();
		assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
		EditText edit = (EditText) screen.findViewById(R.id.edit_message);
		shadowOf(screen).setCurrentFocus(edit);
		edit.setText("收到啦");
		screen.findViewById(R.id.btn_send).performClick();
		Phone.until(() -> page(web).startsWith("javascript:API.updata(") && page(web).contains("收到啦"));
		assertEquals("收到啦", ds.getConversations(app.getUserId()).get(0).getLastPost());
		// 16 received posts plus the reply make 17.
		assertEquals(17, ds.getConversationPostCount(app.getUserId(), f));
		// a song that arrives while the page is open plays when tapped
		gift(f, me, "周末快乐", 1010);
		Phone.main();
		// A bottle that arrives while the screen is open is pushed into the page through
		// API.updata.
		Phone.until(() -> page(web).startsWith("javascript:API.updata(") && page(web).contains("周末快乐"));
		call(web, "play", 1010);
		assertEquals(1010, ((MusicBinder) Phone.service.onBind(null)).getPlayingSong().getSongId());
		// leaving the screen ends the progress ticks
		opened.pause().stop().destroy();
		String last = page(web);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		// After destroy, ten seconds of looper time leave the last URL unchanged, so no progress
		// ticks remain scheduled.
		assertEquals(last, page(web));
	}

	static ConversationPost post(int owner, String tel, long time, String text) {
		ConversationPost p = new ConversationPost();
		p.setOwner(owner);
		p.sendByFriend(7);
		p.setWithUserTel(tel);
		p.setWithUserName(tel);
		p.setWithUserAvatar("");
		p.setTime(time);
		p.setContent(text);
		return p;
	}

	@Test
	public void conversationRules() throws Exception {
		DataStore ds = Phone.boot().getDataStore();
		// one batch: one conversation per user, updated by the newest post, unread once
		ds.addPostsAndUpdateConversation(Arrays.asList(post(1, "A", 10, "a10"), post(1, "A", 30, "a30"), post(1, "A", 20, "a20")), 1);
		List<Conversation> cs = ds.getConversations(1);
		assertEquals(1, cs.size());
		assertEquals("a30 30 1", cs.get(0).getLastPost() + " " + cs.get(0).getLastPostTime() + " " + cs.get(0).getUnread());
		// the same number for another owner is another conversation
		ds.addPostsAndUpdateConversation(Arrays.asList(post(2, "A", 40, "b40")), 2);
		assertEquals(1, ds.getConversations(1).size());
		assertEquals("b40", ds.getConversations(2).get(0).getLastPost());
		// a later batch counts up once; an older post moves nothing back
		ds.addPostsAndUpdateConversation(Arrays.asList(post(1, "A", 50, "a50"), post(1, "A", 60, "a60")), 1);
		// Post 5 is older than 60, so it changes neither the last post nor KEY_LAST_POST_TIME. The
		// batch before it raised unread from 1 to 2.
		ds.addPostsAndUpdateConversation(Arrays.asList(post(1, "A", 5, "a5")), 1);
		cs = ds.getConversations(1);
		assertEquals("a60 60 2", cs.get(0).getLastPost() + " " + cs.get(0).getLastPostTime() + " " + cs.get(0).getUnread());
		assertEquals("60", ds.getValue(KeyValue.KEY_LAST_POST_TIME, "0"));
		ds.makeConversationRead(1, "A");
		assertEquals(0, ds.getConversations(1).get(0).getUnread());
		// paging by 15, oldest first
		List<ConversationPost> many = new ArrayList<ConversationPost>();
		// Forty posts are added, with times 101 to 140.
		for (int t = 101; t <= 140; t++) {
			many.add(post(1, "B", t, "b" + t));
		}
		ds.addPostsAndUpdateConversation(many, 1);
		// The newest 15 come oldest first: 126 to 140. The 15 before 126 are 111 to 125, and the
		// posts after 135 are the five from 136 to 140.
		assertEquals(times(126, 140), times(ds.getConversationPosts(1, "B")));
		assertEquals(times(111, 125), times(ds.getConversationPostsBefore(1, "B", 126)));
		assertEquals(times(136, 140), times(ds.getConversationPostsAfter(1, "B", 135)));
		// deleting a conversation removes its posts too
		ds.deleteConversation(1, "B");
		assertEquals(0, ds.getConversationPostCount(1, "B"));
		assertEquals(1, ds.getConversations(1).size());
		// A keeps its six posts: 10, 20, 30, 50, 60 and 5.
		assertEquals(6, ds.getConversationPostCount(1, "A"));
		// a delete right after the database was closed (low memory) reopens it
		ds.close();
		// The delete comes right after close and must still reach the database.
		ds.deleteConversation(1, "A");
		assertEquals(0, ds.getConversations(1).size());
	}

	static List<Long> times(long from, long to) {
		List<Long> l = new ArrayList<Long>();
		for (long t = from; t <= to; t++) {
			l.add(t);
		}
		return l;
	}

	static List<Long> times(List<ConversationPost> posts) {
		List<Long> l = new ArrayList<Long>();
		for (ConversationPost p : posts) {
			l.add(p.getTime());
		}
		return l;
	}

	@Test
	public void cacheRules() throws Exception {
		DataStore ds = Phone.boot().getDataStore();
		ds.setCache(1, "fresh", 60);
		assertEquals("fresh", ds.getCache(1));
		ds.setCache(2, "stale", 0);
		// An entry set with 0 is already expired when read, so null is returned.
		assertNull(ds.getCache(2));
		// the expired entry was deleted, so it can be set anew
		ds.setCache(2, "again", 60);
		// The expired entry is gone, so the same id can be set again.
		assertEquals("again", ds.getCache(2));
		assertNull(ds.getCache(3));
	}

	static Song song(int owner, int id, int status) {
		Song s = new Song();
		s.setOwner(owner);
		s.setSongId(id);
		s.setSongName("s" + id);
		s.setFirstLetter("S");
		s.setDownloadStatus(status);
		return s;
	}

	@Test
	public void downloadRules() throws Exception {
		DataStore ds = Phone.boot().getDataStore();
		Song a = song(1, 1001, Song.DOWNLOAD_STATUS_WAIT), b = song(1, 1002, Song.DOWNLOAD_STATUS_WAIT);
		// Owner 1 gets 1001 and 1002 waiting and 1003 failed; owner 2 gets 1004 waiting.
		ds.addDownloadSongs(Arrays.asList(a, b, song(1, 1003, Song.DOWNLOAD_STATUS_FAILED), song(2, 1004, Song.DOWNLOAD_STATUS_WAIT)));
		assertTrue(ds.isDownloadExist(a, 1));
		// Whether a download exists depends on the owner as well as the song.
		assertFalse(ds.isDownloadExist(a, 2));
		b.setDownloadStatus(Song.DOWNLOAD_STATUS_FINISH);
		assertTrue(ds.updateDownloadStatus(b));
		List<Song> waiting = ds.getUndownloadSongs(1);
		// Only 1001 is left: 1002 is finished, the failed 1003 is not returned, and 1004 belongs
		// to owner 2.
		assertEquals(1, waiting.size());
		assertEquals(1001, waiting.get(0).getSongId());
		// The update returns false when no stored song matches, as with 1005.
		assertFalse(ds.updateDownloadStatus(song(1, 1005, Song.DOWNLOAD_STATUS_WAIT)));
	}
}
