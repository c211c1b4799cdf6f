/*
 * Hosts the main screen. One container, R.id.main, has its content fragment swapped among the
 * main, category and download fragments, and a player panel is inflated lazily from a ViewStub
 * once MusicPlayService is bound. The service is started and bound in onStart and unbound in
 * onStop; a null mBinder means "not connected", and playback and download calls are forwarded to
 * it. A receiver registered for the activity's whole life reacts to service broadcasts: metadata
 * changes open the player, load completion hides the progress dialog, and auto-close clears its
 * preferences, stops the service and finishes. Notification intents from onCreate or onNewIntent
 * become handler messages that open the player, the downloads or the conversation list.
 */
package fm.xiami.curadio.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.SlidingDrawer;

import com.umeng.analytics.MobclickAgent;

import fm.xiami.curadio.BaseActivity;
import fm.xiami.curadio.MusicPlayer;
import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.fragment.DownloadSongsFragment;
import fm.xiami.curadio.fragment.MainFragment;
import fm.xiami.curadio.fragment.RadioCategoryFragment;
import fm.xiami.curadio.loader.DataUpdateTask;
import fm.xiami.curadio.service.MusicPlayService;
import fm.xiami.curadio.util.FmSetting;
import fm.xiami.curadio.util.NotificationsUtil;
import fm.xiami.curadio.view.ActivateDialog;
import fm.xiami.curadio.view.MyProgressDialog;
import fm.xiami.curadio.view.VerifyPasswordDialog;

import java.util.List;

public class MainActivity extends BaseActivity {

	RadioApplication mApp;
	/**
	 * True while RadioCategoryFragment is shown; that swap is not on the back stack, so transback
	 * uses this flag to bring MainFragment back.
	 */
	boolean isCategory = false;
	/**
	 * Set when a notification asks for the player before it may exist; loadPlayer consumes the
	 * flag and clears it.
	 */
	boolean needOpenPlayer = false;
	/**
	 * Shown by playRadio and dismissed when the loading-finished broadcast arrives; cancelling it
	 * stops the song load in the service.
	 */
	ProgressDialog pd;
	DataUpdateTask mUpdateTask;
        
    public final static String ACT_EDIT_PASSWORD = "com.xiami.edit_pw";
	public static String ACT_FINISH_MAIN = "com.xiami.finish";
	public static String ACT_NOTIFY_OPEN_PLAYER = "com.xiami.open_player";
	public static String ACT_NOTIFY_OPEN_DOWNLOAD = "com.xiami.open_download";
	public static String ACT_NOTIFY_OPEN_CONVERSATION = "com.xiami.open_conversation";
	public static String ACT_AUTOCLOSE = "com.xiami.autoclose";
        public static String ACT_AUTOCLOSE_IN_1_MIN = "com.xiami.autoclose_in_1_min";
	MusicPlayer mPlayer;
	MusicPlayService.MusicBinder mBinder;

	/**
	 * Handler message codes posted by fromNotify.
	 */
	private final static int MSG_OPEN_DOWNLOAD = 1;
	private final static int MSG_OPEN_PLAYER = 2;
	private final static int MSG_OPEN_CONVERSATION = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
		
		setContentView(R.layout.root);
		mApp = (RadioApplication) getApplicationContext();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.xiami.meta_changed");
                mFilter.addAction(ACT_AUTOCLOSE_IN_1_MIN);
		mFilter.addAction(ACT_AUTOCLOSE);

		mFilter.addAction("com.xiami.loading_radio_songs_finish");
		mFilter.addAction(ACT_FINISH_MAIN);
		mFilter.addAction("com.xiami.product_status");
		// Registered here and unregistered in onDestroy, so broadcasts still arrive while the
		// activity is stopped.
		registerReceiver(mReceiver, mFilter);

		// A restored activity gets its fragments and back stack back, so it adds none.
		if (savedInstanceState == null) {
			Fragment fragment = Fragment.instantiate(this,
					MainFragment.class.getName());
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The root MainFragment sits on the back stack as entry 1, which is why transback pops
			// only when the count is above 1.
			ft.addToBackStack(null);
			ft.replace(R.id.main, fragment, "main").commit();
		}

		// 电台音乐加载提示
		pd = MyProgressDialog.getProgressDialogLite(
				MainActivity.this, "正在加载电台歌曲~~~");
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the loading dialog tells the service to stop fetching the selected
				// radio's songs.
				mBinder.stopLoadRadioSongs();
			}
		});

		if (FmSetting.checkNetwork(this, true)) {
			mUpdateTask = new DataUpdateTask(this);
			mUpdateTask.execute();
		}

		// LoginActivity sets this extra after a password restore; the dialog offers to open the
		// password-edit screen.
		if (getIntent().getIntExtra("restore_password", 0) == LoginActivity.RESTORE_PASSWORD) {
			showResotrePasswordDialog();
		}
		// The launch intent is handled the same way as a later one delivered through onNewIntent.
		fromNotify(getIntent());
	}

	@Override
	protected void onStart() {
		// Starting the service before binding keeps it running after onStop unbinds, so playback
		// can continue in the background.
		startService(new Intent(this, MusicPlayService.class));
		bindService(new Intent(this, MusicPlayService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		super.onStart();
	}

	@Override
	protected void onResume() {
		// The player exists only after the first bind; this restores its meta receiver after
		// onStop released it.
		if (mPlayer != null) {
			mPlayer.registerMetaReceiver();
			mPlayer.checkUpdateTask();
		}
		super.onResume();
	}
        
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// Unbinding happens on each stop; the next onStart binds again, and onServiceConnected
		// calls loadPlayer, which leaves an existing player alone unless needOpenPlayer is set.
		unbindService(mConnection);
		if (mPlayer != null) {
			mPlayer.release();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open player panel; only when the panel is closed does it navigate
		// between fragments.
		if(mPlayer!=null&&mPlayer.isOpened()){
			mPlayer.close();
		}else{
			transback();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		fromNotify(intent);
	}

	void fromNotify(Intent intent) {
		cleanNotifies();
		String act = intent.getAction();
		Log.d("curadio", "mainactivity intent action:" + act);
		if (ACT_NOTIFY_OPEN_PLAYER.equals(act)) {
			// Player and download requests are posted with a 400 ms delay, while the conversation
			// list opens without delay.
			mHandler.sendEmptyMessageDelayed(MSG_OPEN_PLAYER, 400);
		} else if (ACT_NOTIFY_OPEN_DOWNLOAD.equals(act)) {
			mHandler.sendEmptyMessageDelayed(MSG_OPEN_DOWNLOAD, 400);
		} else if (ACT_NOTIFY_OPEN_CONVERSATION.equals(act)) {
			mHandler.sendEmptyMessage(MSG_OPEN_CONVERSATION);
		}
		// Stores the intent so that later getIntent calls return the newest one.
		setIntent(intent);
	}

	void cleanNotifies() {
		NotificationsUtil.cancalNotify(this, NotificationsUtil.NOTIFY_DOWNLOAD);
		NotificationsUtil.cancalNotify(this, NotificationsUtil.NOTIFY_CONVERSATION);
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_OPEN_DOWNLOAD:
				exploreDownload();
				break;
			case MSG_OPEN_PLAYER:
				// The flag is set before loadPlayer, so if the binder is not ready yet the request
				// waits until onServiceConnected.
				needOpenPlayer = true;
				loadPlayer();
				break;
			case MSG_OPEN_CONVERSATION:
				startActivity(new Intent(MainActivity.this,
						ConversationListActivity.class));
				break;
			}
		};
	};

	public void showResotrePasswordDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		builder.setMessage(R.string.restore_password);
		builder.setPositiveButton("好的",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(MainActivity.this,
								PrefActivity.class);
						i.setAction(ACT_EDIT_PASSWORD);
						startActivity(i);
					}
				});
		builder.setNegativeButton("暂不", null);
		builder.create().show();
	}

	public void exploreRadioCategory() {
		Fragment fragment = Fragment.instantiate(this,
				RadioCategoryFragment.class.getName());
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_right_out);
		// No addToBackStack here; leaving the category screen goes through the isCategory branch
		// of transback.
		isCategory = true;
		ft.replace(R.id.main, fragment, "main").commit();
	}

	public void exploreDownload() {
		Fragment fragment = Fragment.instantiate(this,
				DownloadSongsFragment.class.getName());
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.replace(R.id.main, fragment, "main").commit();
	}

	public void transback() {
		FragmentManager fragmentManager = this.getSupportFragmentManager();

		// Example: root MainFragment plus downloads gives a count of 2, so the stack pops; with
		// only the root (count 1), it returns from categories or finishes.
		if (fragmentManager.getBackStackEntryCount() > 1) {
			fragmentManager.popBackStack();
		} else {
			if (isCategory) {
				Fragment fragment = Fragment.instantiate(this,
						MainFragment.class.getName());
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_left_out);
				isCategory = false;
				ft.replace(R.id.main, fragment, "main").commit();
			} else {
				finish();
			}
		}
	}

	void replaceContent(Fragment content) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.replace(R.id.main, content, "main").commit();
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder gives direct access to the service; loadPlayer builds the player panel on
			// the first connection.
			mBinder = (MusicPlayService.MusicBinder) service;
			loadPlayer();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBinder = null;

		}
	};

	private void loadPlayer() {
		// A ViewStub can be inflated only once, because it leaves the view hierarchy afterwards,
		// so the mPlayer == null check guards the inflate.
		if (mPlayer == null && mBinder != null) {
			ViewStub playerStub = (ViewStub) (findViewById(R.id.player_stub));
			View playerView = playerStub.inflate();

			// The panel slides up from 100 px below over 500 ms, and fillAfter keeps it at its end
			// position.
			TranslateAnimation anim = new TranslateAnimation(0, 0, 100, 0);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			anim.setDuration(500);
			anim.setFillAfter(true);
			playerView.startAnimation(anim);

			mPlayer = new MusicPlayer(this, playerView, mBinder,
					(SlidingDrawer) (findViewById(R.id.player_drawer)));
			mPlayer.registerMetaReceiver();
			mPlayer.setOnPlayerCloseListener(new MusicPlayer.onPlayerCloseListener() {

				public void onPlayerClose() {
				}
			});

			mPlayer.setOnPlayerOpenListener(new MusicPlayer.onPlayerOpenListener() {
				@Override
				public void onPlayerOpen() {
				}

			});

			if (needOpenPlayer) {
				mPlayer.open();
				needOpenPlayer = false;
			}
		} else if (needOpenPlayer && mPlayer != null) {
			mPlayer.open();
			needOpenPlayer = false;
		}
	}

	public void resumePlay() {
	}
	public void playRadio(int radioId, String name, int type) {
		if (mBinder != null && FmSetting.checkNetwork(this, true)) {
			mBinder.playRadio(radioId, name, type);
			// The dialog stays up until the service broadcasts that the radio's songs have
			// finished loading.
			pd.show();
		}
	}

	public void playDownloadedSongs(List<Song> songs, int position) {
		if (mBinder != null)
			mBinder.playDownloaded(songs, position);
	}

	public void setRingback(int songId) {
		VerifyPasswordDialog.showVerifyPasswordDialog(this, mBinder, songId);
		
	}

	public void deleteDownloadSong(Song song) {
		if (mBinder != null)
			mBinder.deleteDownloadSong(this,song);
	}

	public int getDownloadProgress() {
		// These download getters report 0 while no service is bound.
		return mBinder != null ? mBinder.getDownloadProgress() : 0;
	}

	public int getDownloadSongId() {
		return mBinder != null ? mBinder.getDownloadSongId() : 0;
	}

	public int getDownloadSongCount() {
		return mBinder != null ? mBinder.getDownloadSongCount() : 0;
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String act = intent.getAction();
			// Ensures the player exists, then opens the panel if it is closed; if the binder is
			// not bound yet, mPlayer stays null and nothing opens.
			if (act.equals("com.xiami.meta_changed")) {
				Log.d("curadio", "now meta changed!");
				loadPlayer();
				if (mPlayer != null && !mPlayer.isOpened()) {
					mPlayer.open();
				}
			}
			// 关闭应用
			else if (act.equals(ACT_FINISH_MAIN)) {
				finish();
			} else if (act.equals("com.xiami.loading_radio_songs_finish")) {
				// 电台歌曲加载完成!
				try {
					// Dismissal is guarded so that a dialog that is not attached does not break
					// the receiver.
					pd.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
                        else if (act.equals("com.xiami.product_status")) {
				// 激活状态的回掉
				String status = intent.getExtras().getString("status");
				// 弹出激活状态的提示窗口
				ActivateDialog.show(MainActivity.this, status);
			}
                        else if (act.equals(ACT_AUTOCLOSE_IN_1_MIN)) {
				NotificationsUtil.ToastShort(MainActivity.this,
						"一分钟后自动关闭");
			} else if (act.equals(ACT_AUTOCLOSE)) {
					NotificationsUtil.ToastShort(MainActivity.this,
							"自动关闭时间到，应用将自动关闭");
					// Removes the three auto-close preferences so that no timer stays set, then
					// stops the playback service and closes the screen.
					SharedPreferences perf = PreferenceManager
							.getDefaultSharedPreferences(MainActivity.this);
					SharedPreferences.Editor editor = perf.edit();
					editor.remove(getString(R.string.perf_auto_close));
					editor.remove(getString(R.string.perf_auto_close_timetoclose));
					editor.remove(getString(R.string.perf_auto_close_timeleft));
					editor.commit();
					Log.d("Service", "Player::closeService");
					stopService(new Intent(MainActivity.this,
							MusicPlayService.class));
					finish();
			}
		}
	};
}
