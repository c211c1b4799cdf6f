/*
 * Shows a chat with one user, identified by the phone and name passed in the Intent, inside a
 * WebView page from the app's assets. Once MusicPlayService is bound, the page is loaded with
 * ConversationInterface exposed as "Android". Each time the page finishes loading,
 * LoadConversationPostTask reads stored posts and calls API.init. Broadcasts add newer posts to
 * the page, start or stop the one-second progress ticks, and signal the end of playback. Messages
 * are sent through the service binder, and leaving the screen stops conversation playback.
 */
package fm.xiami.curadio.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import fm.xiami.curadio.BaseActivity;
import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.DataStore;
import fm.xiami.curadio.data.model.ConversationPost;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.service.MusicPlayService;
import fm.xiami.curadio.util.ConversationUtil;
import fm.xiami.curadio.util.NotificationsUtil;
import fm.xiami.curadio.view.ActivateDialog;
import fm.xiami.curadio.view.VerifyPasswordDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends BaseActivity {
	
	MusicPlayService.MusicBinder mMusicBinder;
	RadioApplication mApp;
	EditText editMessage;
	WebView mWebView;
	
	String withUserTel;
	String withUserName;
	
	public static String ACT_NOTIFY_OPEN_CONVERSATION = "com.xiami.open_conversation";
	
	private static final String FILE_URL = "file:///android_asset/music2.html";
	
	ConversationInterface mWebInterface;
	/**
	 * Id of the song last started through play(); 0 means none. play_state_changed broadcasts are
	 * matched against it by their songId extra.
	 */
	int currentSongId = 0;
	
	
	private static final int UPDATE_PROGRESS = 1;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROGRESS:
				// The guard avoids dividing by zero before the duration is known. Example: 30000
				// played of 120000 total gives 25, so the page gets changeMusicPos(25).
				if(mMusicBinder.getTimeTotal()>0){
					double progress = (double) mMusicBinder.getTimePlay()
							/ mMusicBinder.getTimeTotal() * 100;
					mWebView.loadUrl("javascript:API.changeMusicPos("
							+ (int) progress + ")");

				}
				// Re-posts itself every second. The loop stops when play_state_changed removes
				// pending ticks, when the service disconnects and when the screen is destroyed.
				sendEmptyMessageDelayed(UPDATE_PROGRESS, 1000);
				break;
			}
		}
	};
	
	ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMusicBinder = null;
			mHandler.removeMessages(UPDATE_PROGRESS);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The bridge and page are installed only after the binder arrives, so page calls such
			// as play and pause find a bound service.
			mMusicBinder = (MusicPlayService.MusicBinder) service;
			mWebView.addJavascriptInterface(mWebInterface, "Android");
			mWebView.loadUrl(FILE_URL);
			
		}
	};
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if (act.equals("com.xiami.conversation_update")) {
				// A missing lastTime defaults to now. Posts pushed here join mWebInterface's list,
				// so getSong finds their songs; the paging cursor stays.
				long lastTime = intent.getLongExtra("lastTime", System.currentTimeMillis());
				try {
					List<ConversationPost> posts = mApp.getDataStore().getConversationPostsAfter(mApp.getUserId(), withUserTel, lastTime);
					mWebInterface.conversationPosts.addAll(posts);
					JSONObject jPosts = ConversationUtil.createConversationJSON(posts,mApp.getProfile());
					
					mWebView.loadUrl("javascript:API.updata("+jPosts.toString()+")");
					Log.d("curadio", "new Message update::" + jPosts.toString());
				
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}else if(act.equals("com.xiami.play_state_changed")) {
				// Removing pending ticks first means at most one loop runs. Ticks restart only
				// while this conversation's current song is the one playing.
				mHandler.removeMessages(UPDATE_PROGRESS);
				if (mMusicBinder != null && mMusicBinder.isPlay() && mMusicBinder.isPlayConversation() && intent.getIntExtra("songId",0) == currentSongId) {
					mHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 1000);
				}
			}else if(act.equals("com.xiami.conversation_play_finish")) {
				mWebView.loadUrl("javascript:API.playEnd()");
			}
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation);
		
		
		// The phone number keys every DataStore query on this screen and is passed to the service
		// when sending or playing.
		withUserTel = getIntent().getStringExtra("withUserTel");
		withUserName = getIntent().getStringExtra("withUserName");
		
		
		mApp = (RadioApplication) this.getApplicationContext();
		mWebInterface = new ConversationInterface();
		// Binding creates the service if needed. Page loading waits for onServiceConnected.
		bindService(new Intent(ConversationActivity.this,MusicPlayService.class), mConnection, Context.BIND_AUTO_CREATE);
		
		((TextView)findViewById(R.id.title)).setText(withUserName);
		
		mWebView = (WebView) findViewById(R.id.web);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setBackgroundColor(Color.rgb(194, 206, 202));
		WebSettings ws = mWebView.getSettings();
		ws.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// Every page finish starts a fresh load, so a reload re-adds the first page of
				// posts to the bridge's list.
				new LoadConversationPostTask(withUserTel).execute();
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient());
		
		
		editMessage = (EditText) findViewById(R.id.edit_message);
		editMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// The keyboard's send action sends directly without the activation check the
				// button makes. Returning false leaves the default editor handling in place.
				if(actionId == EditorInfo.IME_ACTION_SEND){
					sendSongClick();
				}
				return false;
			}
		});
		
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only status "1" sends. Any other status opens ActivateDialog with that status.
				if(mApp.getProductStatus().equals("1")){
					sendSongClick();
					return ;
				}
				
				ActivateDialog.show(ConversationActivity.this,mApp.getProductStatus());
			}
		});
		
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlay();
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		try {
			DataStore ds = mApp.getDataStore();
			// Marks this conversation read, then announces it with the update action. The receiver
			// below is registered only afterwards, between onResume and onPause.
			ds.makeConversationRead(mApp.getUserId(), withUserTel);
			sendBroadcast(new Intent("com.xiami.conversation_update"));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.xiami.conversation_update");
		mFilter.addAction("com.xiami.play_state_changed");
		mFilter.addAction("com.xiami.conversation_play_finish");
		registerReceiver(mReceiver, mFilter);
		super.onResume();
	}
	
	
	@Override
	protected void onPause() {
		unregisterReceiver(mReceiver);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the progress loop before unbinding so no tick runs after the screen is gone.
		mHandler.removeMessages(UPDATE_PROGRESS);
		unbindService(mConnection);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		stopPlay();
		super.onBackPressed();
	}
	
	
	private void sendSongClick() {
		String msg = editMessage.getText().toString();
		// Empty text only shows a toast; nothing is sent and the box is left as is.
		if(msg.equals("") || msg == null) {
			NotificationsUtil.ToastShort(ConversationActivity.this, "不能发送空消息");
			return;
		}
		
		MobclickAgent.onEvent(ConversationActivity.this, "music_bottle_rechat");
		
		mMusicBinder.sendSong(withUserTel,msg,null);
		editMessage.setText("");
		
		InputMethodManager input = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the focused view's window token.
        input.hideSoftInputFromWindow(ConversationActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Runs the DataStore read off the UI thread and stores the posts in the bridge, which also
	 * sets the paging cursor. It returns their JSON, or null on failure, which reaches the page as
	 * the literal null.
	 */
	class LoadConversationPostTask extends AsyncTask<Void, Void, String> {
		
		private String uTel;
		public LoadConversationPostTask(String withUserTel) {
			uTel = withUserTel;
		}

		@Override
		protected String doInBackground(Void... params) {
			DataStore ds = mApp.getDataStore();
			try {
				List<ConversationPost> posts = ds.getConversationPosts(mApp.getUserId(), uTel);
				mWebInterface.addConversationPost(posts);
				JSONObject jPosts = ConversationUtil.createConversationJSON(posts,mApp.getProfile());
				return jPosts.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				// The page receives the posts, the user id, the total post count and the page
				// size, so it can decide when to offer older posts.
				mWebView.loadUrl("javascript:API.init(" + result + ","+ mApp.getUserId() + "," + mApp.getDataStore().getConversationPostCount(mApp.getUserId(),withUserTel) + "," + DataStore.CONVERSATION_PAGE_LIMIT + ")");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * State shared by the page's calls: currentSong and currentSongId track what was last picked,
	 * currentEarliestTime is the paging cursor, and conversationPosts holds every post loaded so
	 * far for song lookups.
	 */
	class ConversationInterface {
	
		Song currentSong = new Song();
		Context mContext = ConversationActivity.this;
		long currentEarliestTime = 0;
		List<ConversationPost> conversationPosts = new ArrayList<ConversationPost>();
		
		public ConversationInterface(){
			
		}
		
		public void getMore(long beforeTime){
			try {
				// Pages backwards from currentEarliestTime. addConversationPost then moves the
				// cursor to the new page's first post.
				List<ConversationPost> posts = mApp.getDataStore().getConversationPostsBefore(mApp.getUserId(), withUserTel,currentEarliestTime);
				final JSONObject jPosts = ConversationUtil.createConversationJSON(posts,mApp.getProfile());
				
				addConversationPost(posts);
				
				// The page calls in on its bridge thread; the WebView is touched on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						mWebView.loadUrl("javascript:API.showMoreChat("+jPosts.toString()+")");
					}
				});
				
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * The page calls in on its bridge thread, so setRing, download and send run on the UI
		 * thread, as their dialogs need. currentSongId is play's alone: a play after one of them
		 * still starts that song.
		 */
		public void setRing(final int id) {
			runOnUiThread(new Runnable() {
				public void run() {
					if(!mApp.getProductStatus().equals("1")){
						ActivateDialog.show(mContext,mApp.getProductStatus());
						return ;
					}
					// Looks the song up only when the id differs from the playing one. The dialog
					// itself receives the id.
					if (currentSongId != id) {
						currentSong = getSong(id);
					}
			
					VerifyPasswordDialog.showVerifyPasswordDialog(mContext, mMusicBinder, id);
				}
			});
		}
		
		public void download(final int id) {
			runOnUiThread(new Runnable() {
				public void run() {
					// getSong can return null for an id not among the loaded posts, and that null
					// reaches the dialog.
					if (currentSong == null || currentSong.getSongId() != id) {
						currentSong = getSong(id);			
					}
					VerifyPasswordDialog.showVerifyPasswordDialog(mContext, mMusicBinder,currentSong);
				}
			});
		}
		
		public void send(final int id) {
			runOnUiThread(new Runnable() {
				public void run() {
					if(!mApp.getProductStatus().equals("1")){
						ActivateDialog.show(mContext,mApp.getProductStatus());
						return ;
					}
					if (currentSong == null || currentSong.getSongId() != id) {
						currentSong = getSong(id);
					}
					Intent i = new Intent(mContext,SendSongActivity.class);
					i.putExtra("song",currentSong);
					mContext.startActivity(i);
				}
			});
		}
		
		/**
		 * Example: play(5) looks up song 5, records 5 and starts it; play(5) again toggles play
		 * and pause; play(7) then switches to song 7.
		 */
		public void play(int id) {
			if (currentSongId != id) {
				currentSong = getSong(id);
				currentSongId = id;
				mMusicBinder.playConversation(currentSong, withUserTel, withUserName);
			} else {
				mMusicBinder.playPause();
			}
		}
		
		public void pause(int id) {
			mMusicBinder.pause();
		}
		
		/**
		 * An empty list leaves both the cursor and the list unchanged. Otherwise the cursor
		 * becomes the first post's time.
		 */
		public void addConversationPost(List<ConversationPost> newPosts) {
			if (!newPosts.isEmpty()) {
				currentEarliestTime = newPosts.get(0).getTime();
				conversationPosts.addAll(newPosts);
			}
		}
		
		/**
		 * Linear scan in load order. The first post with a matching id wins, and null is returned
		 * when none matches.
		 */
		Song getSong(int id) {
			if (!conversationPosts.isEmpty()) {
				for(final ConversationPost cp : conversationPosts) {
					if (cp.getSongId() == id) {
						return cp.getSong();
					}
				}
			}
			return null;
		}
	}

	
	public void stopPlay() {
		// Null-safe, so back and close work before the service connects or after it disconnects.
		if(mMusicBinder != null) {
			mMusicBinder.stopPlayConversation();
		}
	}
}
