/*
 * Drives the slide-out player panel for a MusicPlayService binder: it shows the current song,
 * keeps the seek bar and lyrics in step with playback, and sends button and gesture actions back
 * to the binder. While the drawer is open, a Handler loop polls the binder once a second for
 * position, duration and buffered percent, and rotates fetched conversation posts every five
 * seconds. Service broadcasts, received only between registerMetaReceiver and release, refresh
 * song info, the play button, the loading dialog and the similar-song grid. Favourite changes and
 * the post list are fetched by AsyncTasks whose results are applied on the UI thread. A screen
 * wake lock is held while the lyric panel is visible and the keep-awake preference is on.
 */
package fm.xiami.curadio;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.umeng.analytics.MobclickAgent;

import fm.xiami.curadio.activity.SendSongActivity;
import fm.xiami.curadio.data.model.ConversationPost;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.exception.NoActiveNetworkException;
import fm.xiami.curadio.exception.URLArgNotFoundException;
import fm.xiami.curadio.service.MusicPlayService;
import fm.xiami.curadio.util.FmSetting;
import fm.xiami.curadio.util.NotificationsUtil;
import fm.xiami.curadio.view.AlbumCover;
import fm.xiami.curadio.view.LyricView3;
import fm.xiami.curadio.view.MyProgressDialog;
import fm.xiami.curadio.view.SimilarArtistWindow;
import fm.xiami.curadio.view.VerifyPasswordDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * Wrapping the given context lets registerReceiver, getString, getSystemService and startActivity
 * act on that context directly; the class also serves as its drawer's open and close listener.
 */
public class MusicPlayer extends ContextWrapper implements
		SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {

	/**
	 * MSG_REFLEASH_PROGRESS reschedules itself every second, MSG_REFRESH_BOTTLES every five
	 * seconds, and MSG_SEEK_TO is sent with a 100 ms delay so that rapid drags collapse into one
	 * seek.
	 */
	static final int MSG_REFLEASH_PROGRESS = 0;
	static final int MSG_REFRESH_BOTTLES = 1;
	static final int MSG_SEEK_TO = 7;

	/**
	 * Besides the literal action strings in registerMetaReceiver, the receiver also listens for
	 * these two actions.
	 */
	public static final String ACT_CURRENT_LOGO_LOADED = "com.xiami.current_logo_loaded";
	public static final String ACT_CURRENT_LRC_LOADED = "com.xiami.current_lrc_loaded";
	/**
	 * Snapshot taken from the binder by updateMetaInfo; it can be null, and the send, ringback,
	 * download, artist and favourite actions all work on it.
	 */
	private Song mCurrentSong;
	private PowerManager.WakeLock mWakeLock;

	private RadioApplication mApp;

	private MusicPlayService.MusicBinder mMusic;

	private SlidingDrawer mDrawer;

	private Song mNextSong;

	private Context mContext;

	private ViewHolder mViewHolder;

	private ProgressDialog pd;

	/**
	 * Formats millisecond ints as minutes and seconds, e.g. 215000 becomes "03:35"; the hour part
	 * is dropped, so 3725000 shows "02:05".
	 */
	private SimpleDateFormat timeFormater = new SimpleDateFormat("mm:ss");

	/**
	 * Pairs registerReceiver with unregisterReceiver, so that repeated register or release calls
	 * do nothing extra.
	 */
	private boolean isMetaRegister = false;

	private onPlayerCloseListener mCloseListener;
	private onPlayerOpenListener mOpenListener;
	/**
	 * Null until the first non-empty fetch; the bottle messages advance it, and it is replaced
	 * only when a later fetch returns posts.
	 */
	private Iterator<ConversationPost> allPosts;

	/**
	 * The view must contain every id that ViewHolder looks up. The loading dialog cannot be
	 * cancelled, so only the loading_radio_songs_finish broadcast hides it.
	 */
	public MusicPlayer(Context base, View v, MusicPlayService.MusicBinder musicable,
			SlidingDrawer drawer) {
		super(base);
		mContext = base;
		mApp = (RadioApplication) getApplicationContext();
		mMusic = musicable;
		mViewHolder = new ViewHolder(v);
		mDrawer = drawer;

		pd = MyProgressDialog.getLoadingProgressDialog(mContext);
		pd.setCanceledOnTouchOutside(false);
		pd.setCancelable(false);

		drawer.setOnDrawerOpenListener(this);
		drawer.setOnDrawerCloseListener(this);

		updateAllPosts();
	}
	
	/**
	 * When the network check fails, no fetch starts and allPosts keeps its old, possibly
	 * exhausted, iterator.
	 */
	public void updateAllPosts(){
		if(FmSetting.checkNetwork(this, false))
			new GetAllBottlesTask().execute();
	}

	/**
	 * Brings the one-second progress loop in line with the drawer's current state, for callers
	 * that resume without an open or close event.
	 */
	public void checkUpdateTask() {
		if (mDrawer.isOpened())
			startUpdatePlayerInfo();
		else
			stopUpdatePlayerInfo();
	}

	public boolean isOpened() {
		return mDrawer.isOpened();
	}

	public void open() {
		if (!mDrawer.isOpened())
			mDrawer.open();
	}

	public void close() {
		if (mDrawer.isOpened())
			mDrawer.close();
	}

	/**
	 * The bottle rotation restarts only if a list was loaded before; its first message runs at
	 * once, so a post shows as soon as the drawer opens.
	 */
	@Override
	public void onDrawerOpened() {
		startUpdatePlayerInfo();
		mViewHolder.ensureBtnDownload();
		mDrawer.getHandle().setSelected(true);
		mViewHolder.closePlayer.setVisibility(View.VISIBLE);
		if(allPosts!=null)
			mPlayerHandler.sendEmptyMessage(MSG_REFRESH_BOTTLES);
		if(mOpenListener!=null)
			mOpenListener.onPlayerOpen();
	}

	/**
	 * Removing pending bottle messages pauses the rotation, but the iterator keeps its place, so
	 * reopening continues with the next post.
	 */
	@Override
	public void onDrawerClosed() {
		stopUpdatePlayerInfo();
		mDrawer.getHandle().setSelected(false);
		mViewHolder.closePlayer.setVisibility(View.INVISIBLE);
		mPlayerHandler.removeMessages(MSG_REFRESH_BOTTLES);
		if(mCloseListener!=null)
			mCloseListener.onPlayerClose();
	}

	/**
	 * Calling updateMetaInfo right after registering catches up on song changes broadcast while no
	 * receiver was registered.
	 */
	public void registerMetaReceiver() {
		if (!isMetaRegister) {
			isMetaRegister = true;

			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction("com.xiami.meta_changed");
			mFilter.addAction("com.xiami.play_state_changed");
			mFilter.addAction("com.xiami.loading_radio_songs");
			mFilter.addAction("com.xiami.loading_radio_songs_finish");
			mFilter.addAction("com.xiami.similarty_changed");
			mFilter.addAction("com.xiami.conversation_play_finish");
			mFilter.addAction("com.xiami.is_radio_changed");
			mFilter.addAction(ACT_CURRENT_LOGO_LOADED);
			mFilter.addAction(ACT_CURRENT_LRC_LOADED);
			registerReceiver(playerNotifyReceiver, mFilter);

			updateMetaInfo();
			// release let the screen go; lyrics still showing hold it bright again.
			if (mViewHolder.lyricPanel.getVisibility() == View.VISIBLE)
				setScreenAwake();
		}
	}

	/**
	 * The receiver is unregistered only when the flag shows it was registered; the wake lock is
	 * released only if it is held.
	 */
	public void release() {
		Log.d("curadio", "xplayer release");
		stopUpdatePlayerInfo();
		if (isMetaRegister) {
			unregisterReceiver(playerNotifyReceiver);
		}
		isMetaRegister = false;
		releaseScreenAwake();
	}

	public void setOnPlayerCloseListener(onPlayerCloseListener listener){
		mCloseListener = listener;
	}
	
	public void setOnPlayerOpenListener(onPlayerOpenListener listener){
		mOpenListener = listener;
	}
	
	/**
	 * Removing pending progress messages first means that repeated start calls still leave only
	 * one one-second loop.
	 */
	public void startUpdatePlayerInfo() {
		stopUpdatePlayerInfo();
		Log.d("curadio", "start update player info");
		mPlayerHandler.sendEmptyMessage(MSG_REFLEASH_PROGRESS);
		updatePlayBtnState();
	}

	public void stopUpdatePlayerInfo() {
		Log.d("curadio", "stop update player info");
		mPlayerHandler.removeMessages(MSG_REFLEASH_PROGRESS);
	}

	/**
	 * mNextSong is cached here for the logo- and lyrics-loaded broadcasts.
	 */
	public void updateMetaInfo() {
		mCurrentSong = mMusic.getPlayingSong();
		mNextSong = mMusic.getNextSong();
		// loadInfo shows the no-song state for null.
		mViewHolder.loadInfo(mCurrentSong);
	}

	private void updatePlayerProgress() {
		mViewHolder.updateProgress(mMusic.getTimePlay(), mMusic.getTimeTotal(),
				mMusic.getLoadedProgress());
	}

	private void updatePlayBtnState() {
		if (mMusic.isPlay())
			mViewHolder.btnPlay.setImageResource(R.drawable.btn_pause);
		else
			mViewHolder.btnPlay.setImageResource(R.drawable.btn_play);
	}

	/**
	 * A Handler built without arguments uses the looper of the thread that creates the player, so
	 * its UI updates run there.
	 */
	Handler mPlayerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == MSG_REFLEASH_PROGRESS) {
				updatePlayerProgress();
				// Only stopUpdatePlayerInfo removes this message, so the loop runs until the
				// drawer closes or release is called.
				sendEmptyMessageDelayed(MSG_REFLEASH_PROGRESS, 1000);
			} else if (what == MSG_SEEK_TO) {
				mMusic.seekTo(msg.arg1);
				// Clears any seek still queued, so that after a drag finishes only the most recent
				// position is applied.
				removeMessages(what);
			} else if (what == MSG_REFRESH_BOTTLES) {
				// Show the next post every 5 seconds, reload the list when exhausted
				if (allPosts.hasNext()){
					mViewHolder.updateBottles(allPosts.next());
					mPlayerHandler.sendEmptyMessageDelayed(MSG_REFRESH_BOTTLES, 5000);
				}
				else{
					// The fetch restarts the rotation after five seconds if the drawer is open; an
					// empty or failed fetch leaves it stopped until the drawer reopens and the
					// exhausted iterator triggers another fetch.
					updateAllPosts();
				}
			}
		}
	};



	/**
	 * Reads the keep-awake preference on every call. SCREEN_BRIGHT_WAKE_LOCK keeps the screen on
	 * at full brightness, and ON_AFTER_RELEASE keeps it lit briefly after release. When the
	 * preference is off, any held lock is released instead.
	 */
	void setScreenAwake(){
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
    	boolean isAwake = sp.getBoolean(getString(R.string.perf_keep_wakeup), false);
 		if(isAwake){
 			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
 	        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "curadio");
 	        mWakeLock.acquire();
 		} else {
 			releaseScreenAwake();
 		}
    }

    /**
     * Can be called when no lock was ever made or it is already released.
     */
    void releaseScreenAwake(){
    	if(mWakeLock!=null && mWakeLock.isHeld()){
    		mWakeLock.release();
    	}
    }
    
	/**
	 * Looks up the panel's views once and wires their listeners; the prev fields cache the last
	 * progress values so that updateProgress only touches views whose value changed.
	 */
	public class ViewHolder {
		public View viewObj;
		public LyricView3 lyric;
		public AlbumCover albumCover;
		public TextView timePlayed;
		/**
		 * Starts at 0, so a first update with position 0 leaves the time label and lyrics as they
		 * are.
		 */
		private int prevPlay;
		public TextView timeRemain;
		private int prevTotal;
		private int prevPercent;
		public SeekBar seekPlay;
		public SeekBar seekVol;

		public ImageButton btnFav;
		public ImageButton btnNext;
		public ImageButton btnPlay;
		public ImageButton btnPrev;

		public TextView songName;
		public TextView artistName;
		public TextView albumName;
		public TextView txtRadioName;

		public ImageView titleCover;

		public TextView titleSongName;
		public TextView titleArtistName;
		
		public ImageView closePlayer;
		
		private int radioType;
		/**
		 * Starts empty, so the first artist or private radio always sets the popup text and the
		 * toggle background.
		 */
		private String radioName = "";

		public ViewSwitcher favPreSwitcher;

		public TextView btnSend;

		public TextView btnSetRingback;

		public TextView btnDownload;

		public View noPlay;

		public View lyricPanel;

		public View infoPanel;

		public View ctrlPanel;

		public TextSwitcher messageSwitcher;

		private GestureDetector mGestureDetector;

		public ToggleButton btnSimilar;

		public SimilarArtistWindow pop;

		public ViewHolder(View v) {
			viewObj = v;

			titleCover = (ImageView) viewObj.findViewById(R.id.title_cover_img);
			titleSongName = (TextView) viewObj.findViewById(R.id.title_song);
			titleArtistName = (TextView) viewObj.findViewById(R.id.title_artist);

			ctrlPanel = viewObj.findViewById(R.id.controlPanel);
			favPreSwitcher = (ViewSwitcher) ctrlPanel.findViewById(R.id.fav_prev_switcher);
			btnPrev = (ImageButton) ctrlPanel.findViewById(R.id.btnPrev);
			btnFav = (ImageButton) ctrlPanel.findViewById(R.id.btnFav);
			btnPlay = (ImageButton) ctrlPanel.findViewById(R.id.btnPlayPause);
			btnNext = (ImageButton) ctrlPanel.findViewById(R.id.btnNext);
			timePlayed = (TextView) ctrlPanel.findViewById(R.id.timePlayed);
			timeRemain = (TextView) ctrlPanel.findViewById(R.id.timeRemain);
			seekPlay = (SeekBar) ctrlPanel.findViewById(R.id.seekPlay);
			
			lyricPanel = viewObj.findViewById(R.id.lyricPanel);
			messageSwitcher = (TextSwitcher) lyricPanel.findViewById(R.id.message_switcher);
			lyric = (LyricView3)lyricPanel.findViewById(R.id.lyric);
			btnSend = (TextView) lyricPanel.findViewById(R.id.btnSend);
			btnSetRingback = (TextView) lyricPanel.findViewById(R.id.btnSetRingback);
			btnDownload = (TextView) lyricPanel.findViewById(R.id.btnDownload);
			
			albumCover = (AlbumCover)viewObj.findViewById(R.id.cover);

			infoPanel = viewObj.findViewById(R.id.infoPanel);
			songName = (TextView)infoPanel.findViewById(R.id.songName);
			artistName = (TextView)infoPanel.findViewById(R.id.artistName);
			albumName = (TextView)infoPanel.findViewById(R.id.albumName);
			txtRadioName = (TextView)infoPanel.findViewById(R.id.radioName);
			
			btnSimilar = (ToggleButton) infoPanel.findViewById(R.id.btn_pop);
			
			// The popup is shown only when the toggle becomes checked; unchecking does nothing
			// here.
			pop = new SimilarArtistWindow(mContext, btnSimilar);
			btnSimilar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						pop.show();}
				}
			});

			pop.setOnSimilartyChangedListener(new SimilarArtistWindow.onSimilartyChangedListener(){

				// Passes the new similarity level to the service and logs it as an analytics event
				// with the value as a string.
				public void onSimilartyChanged(int similarty) {
					mMusic.changeSimilarty(similarty);
					Map<String, String> map = new HashMap<String, String>();
					map.put("similarty", Integer.toString(similarty));
					MobclickAgent.onEvent(mContext, "SimilarArtist", map);
				}});

			closePlayer = (ImageView) viewObj.findViewById(R.id.btnClosePlayer);
			closePlayer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mDrawer.close();
				}
			});

			messageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

				public View makeView() {
					return LayoutInflater.from(mContext).inflate(R.layout.player_bottle, null);
				}
			});
			
			noPlay = viewObj.findViewById(R.id.no_play);

			mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

				public boolean onSingleTapUp(MotionEvent e) {
					// A tap on the cover brings back the lyric panel, which may take the wake
					// lock; tapping the panel itself hides it and releases the lock.
					if(lyricPanel.getVisibility()==View.INVISIBLE){
						lyricPanel.setVisibility(View.VISIBLE);
						setScreenAwake();}
					return false;
				}

				public void onShowPress(MotionEvent e) {

				}

				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return false;
				}

				public void onLongPress(MotionEvent e) {

				}

				// A fast downward swipe on the cover closes the player
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					boolean swipe = false;
					// For example, a drag 150 px downward at 300 px/s closes the drawer; upward
					// drags give a negative difference and never close it.
					if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 200) {
						close();
						swipe = true;
					} 
					return swipe;
				}

				public boolean onDown(MotionEvent e) {
					return false;
				}
			});
			// Making the cover long-clickable makes its own touch handling consume ACTION_DOWN
			// even though the detector returns false for it, so later moves still arrive and
			// flings can be detected.
			albumCover.setLongClickable(true);
			albumCover.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					return mGestureDetector.onTouchEvent(event);
				}
			});

			lyricPanel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					lyricPanel.setVisibility(View.INVISIBLE);
					releaseScreenAwake();
				}
			});


			btnSend.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if(mCurrentSong!=null){
						MobclickAgent.onEvent(mContext, "play_send_song");
						Intent i = new Intent(mContext,SendSongActivity.class);
						i.putExtra("song", mCurrentSong);
						startActivity(i);
					}
				}
			});

			btnSetRingback.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if(mCurrentSong!=null){
						MobclickAgent.onEvent(mContext, "play_set_ring");
						VerifyPasswordDialog.showVerifyPasswordDialog(mContext, mMusic, mCurrentSong.getSongId());
					}
				}
			});

			btnDownload.setOnClickListener(new View.OnClickListener() {

				// Outside radio playback this button cycles the play mode and relabels itself; in
				// radio playback it opens the password dialog to download the current song.
				public void onClick(View v) {
					if(!mMusic.isRadio()){
						mMusic.togglePlayMode();
						ensureBtnDownload();
					} else if(mCurrentSong!=null){
						VerifyPasswordDialog.showVerifyPasswordDialog(mContext, mMusic, mCurrentSong);
					}
				}
			});

			artistName.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (mCurrentSong != null) {
						Toast.makeText(mContext, "开始播放"+mCurrentSong.getArtistName()+"电台", Toast.LENGTH_LONG).show();
						mMusic.playRadio(mCurrentSong.getArtistId(),
								mCurrentSong.getArtistName(),
								Radio.TYPE_ARTIST);
					}
				}
			});


			seekPlay
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Only user drags seek. Since setMax is given the duration, progress
							// over max times the duration gives the same position: for example,
							// progress 60000 of 240000 gives 0.25 and arg1 60000.
							if (fromUser) {
								// Dropping the pending seek before queueing a new one 100 ms later
								// means that only the last position of a quick drag reaches the
								// binder.
								mPlayerHandler.removeMessages(MSG_SEEK_TO);
								Message msg = mPlayerHandler
										.obtainMessage(MSG_SEEK_TO);
								float percent = (float) progress
										/ (seekBar.getMax());
								msg.arg1 = (int) (mMusic.getTimeTotal() * percent);
								mPlayerHandler.sendMessageDelayed(msg, 100);
							}
						}
					});


			btnFav.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The selected state, set by loadInfo from the song's level and by the
					// favourite tasks, decides whether this click favourites or unfavourites the
					// song.
					if (FmSetting.checkNetwork(mContext, true)) {
						if (btnFav.isSelected())
							new SongUnfavTask().execute();
						else
							new SongFavTask().execute();
					}
				}
			});

			btnPrev.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mMusic.playPrev();
					// Refreshes the labels right away instead of waiting up to a second for the
					// next tick.
					updatePlayerProgress();
					MobclickAgent.onEvent(mContext, "play_prev");
				}
			});

			btnPlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mMusic.playPause();
					updatePlayerProgress();
				}
			});

			btnNext.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mMusic.playNext();
					updatePlayerProgress();
					MobclickAgent.onEvent(mContext, "play_next");
				}
			});
		}

		/**
		 * Matches the button to the binder state: download in radio playback, otherwise a label
		 * and icon for play modes 1, 2 or 0; any other mode leaves the button unchanged.
		 */
		public void ensureBtnDownload(){
			if(mMusic.isRadio()){
				btnDownload.setText(R.string.download);
				btnDownload.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.player_download,0,0);
			} else if(mMusic.getPlayMode()==1){
				btnDownload.setText(R.string.mode_list);
				btnDownload.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_list_play,0,0);
			} else if(mMusic.getPlayMode()==2){
				btnDownload.setText(R.string.mode_single);
				btnDownload.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_single,0,0);
			} else if(mMusic.getPlayMode()==0){
				btnDownload.setText(R.string.mode_shuffle);
				btnDownload.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_shuffle,0,0);
			}
		}
		
		/**
		 * Downloaded songs get a fixed label, the second switcher child and a usable seek bar;
		 * radio songs show the favourite button, with its state from level > 0, and cannot be
		 * sought.
		 */
		public void loadInfo(Song s) {
			if (s == null){
				noPlay.setVisibility(View.VISIBLE);
				titleSongName.setText("当前没有歌曲播放");
				titleArtistName.setText("");
				return;
			}
			noPlay.setVisibility(View.GONE);
			if (s.getDownloadStatus() == Song.DOWNLOAD_STATUS_FINISH) {
				txtRadioName.setText("下载歌曲");
				btnSimilar.setVisibility(View.GONE);
				favPreSwitcher.setDisplayedChild(1);
				seekPlay.setEnabled(true);
			} else {
				radioType = mMusic.getRadioType();
				favPreSwitcher.setDisplayedChild(0);
				btnFav.setSelected(s.getLevel() > 0);
				seekPlay.setEnabled(false);
				if (radioType == Radio.TYPE_NORMAL) {
					btnSimilar.setVisibility(View.GONE);
					txtRadioName.setText(mMusic.getRadioName()+" 电台");
				} else {
					btnSimilar.setVisibility(View.VISIBLE);
					// The popup text and toggle background are reset only when the radio name
					// changes, not for every song on the same radio.
					if(!radioName.equals(mMusic.getRadioName())){
						radioName = mMusic.getRadioName();
						setPopText();
						if(radioType == Radio.TYPE_ARTIST){
							btnSimilar.setBackgroundResource(R.drawable.btn_similar_artist_off_bg);
						} else if(radioType == Radio.TYPE_PRIVATE){
							btnSimilar.setBackgroundResource(R.drawable.btn_similar_private_off_bg);
						}
					}
					if (radioType == Radio.TYPE_ARTIST) {
						// On an artist radio, songs by anyone other than the radio's artist are
						// labelled as similar-artist songs.
						if(!s.getArtistName().equals(radioName))
							txtRadioName.setText("相似艺人歌曲");
						else
							txtRadioName.setText(radioName+" 电台");
					} else if (radioType == Radio.TYPE_PRIVATE) {
						if(s.isSimilar)
							txtRadioName.setText("猜你喜欢");
						else
							txtRadioName.setText("私人电台");
					}
				}
			}

			// The ringback action appears only when the song's crbt value is non-zero.
			if(s.getCrbt()==0){
				btnSetRingback.setVisibility(View.GONE);
			} else {
				btnSetRingback.setVisibility(View.VISIBLE);
			}

			titleSongName.setText(s.getSongName());
			titleArtistName.setText(s.getArtistName());
			
			songName.setText(s.getSongName());
			songName.setSelected(true);
			artistName.setText(s.getArtistName());
			albumName.setText(s.getAlbumName());


			lyric.getLyric(s);

			albumCover.load(s);
			setTitleCover();
		}

		public void setPopGrid(List<Song> similarSongs) {
			pop.setGrid(similarSongs);
		}

		public void setPopText() {
			pop.setText(radioType);
		}

		public void setTitleCover() {
			// Uses mCurrentSong rather than the song given to loadInfo; when called through
			// updateMetaInfo the two are the same.
			titleCover.setImageBitmap(mApp.getImageUtil().getImage(mCurrentSong)) ;
		}
		
		public void loadNextCover(Song nextSong) {
		}

		public void loadNextLrc(Song nextSong) {

		}

		public void updateBottles(ConversationPost post) {
			messageSwitcher.setText((post.getWithUserName()+"送出一首《"+post.getSongName()+"》"));
			messageSwitcher.getCurrentView().setSelected(true);
		}

		/**
		 * Each part updates only when its input changed. For example, total 240000 sets max 240000
		 * and a "04:00" label, and percent 50 sets secondary progress to 120000. Above 99 the
		 * secondary progress is set to max, so the buffer bar ends exactly at the end.
		 */
		public void updateProgress(int newPos, int total, int percent) {
			if (prevTotal != total) {
				prevTotal = total;
				seekPlay.setMax(total);
				String duration = timeFormater.format(total);
				timeRemain.setText(duration);
			}
			if (prevPercent != percent) {
				prevPercent = percent;
				if (percent > 99)
					seekPlay.setSecondaryProgress(mViewHolder.seekPlay
							.getMax());
				else {
					seekPlay.setSecondaryProgress(total * percent / 100);
				}
			}
			if (prevPlay != newPos) {
				prevPlay = newPos;
				String play = timeFormater.format(newPos);
				timePlayed.setText(play);
				seekPlay.setProgress(newPos);
				// The lyric view advances only on a position change, so repeated ticks at the same
				// position, such as while paused, do nothing.
				lyric.update(newPos);
			}
		}
	}

	/**
	 * Runs only between registerMetaReceiver and release; each action is matched to exactly one UI
	 * refresh.
	 */
	private BroadcastReceiver playerNotifyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if ("com.xiami.meta_changed".equals(act)
					|| "com.xiami.conversation_play_finish".equals(act)) {
				updateMetaInfo();
			}else if ("com.xiami.play_state_changed".equals(act)) {
				updatePlayBtnState();
			} else if (ACT_CURRENT_LOGO_LOADED.equals(act)) {
				if(mNextSong!=null)
					mViewHolder.loadNextCover(mNextSong);
				mViewHolder.setTitleCover();
			} else if (ACT_CURRENT_LRC_LOADED.equals(act)) {
				if(mNextSong!=null)
					mViewHolder.loadNextLrc(mNextSong);
			} else if ("com.xiami.loading_radio_songs".equals(act)) {
				pd.show();
			} else if ("com.xiami.loading_radio_songs_finish".equals(act)) {
				try {
					// Any exception from dismiss is printed and swallowed, so the receiver keeps
					// handling later broadcasts.
					pd.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("com.xiami.similarty_changed".equals(act)) {
				mViewHolder.setPopGrid(mMusic.getSimilarSongs());
			} else if ("com.xiami.is_radio_changed".equals(act)) {
				mViewHolder.ensureBtnDownload();
			}
		}
	};

	/**
	 * Any of the caught exceptions leaves the empty list as the result, which onPostExecute
	 * ignores.
	 */
	class GetAllBottlesTask extends AsyncTask<Void, Void, List<ConversationPost>>{
		@Override
		protected List<ConversationPost> doInBackground(Void... params) {
			List<ConversationPost> posts = new ArrayList<ConversationPost>();
			try {
				posts = mApp.getApi().getAllConversationPosts();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NoActiveNetworkException e) {
				e.printStackTrace();
			}
			return posts;
		}

		@Override
		protected void onPostExecute(List<ConversationPost> result) {
			if(!result.isEmpty()){
				allPosts = result.iterator();
				// When the drawer is closed nothing is scheduled; onDrawerOpened starts the
				// rotation later because allPosts is now set.
				if(isOpened())
					mPlayerHandler.sendEmptyMessageDelayed(MSG_REFRESH_BOTTLES,5000);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Reads mCurrentSong on the background thread when the task runs, so a song change after the
	 * click affects which song is favourited.
	 */
	private class SongFavTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return mApp.getApi().favSong(mCurrentSong.getSongId());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (URLArgNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NoActiveNetworkException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				NotificationsUtil.ToastShort(mContext, "收藏到私人电台成功");
				// Level 1 makes the next loadInfo for this song object show the favourite button
				// as selected.
				mCurrentSong.setLevel(1);
				mViewHolder.btnFav.setSelected(true);
				MobclickAgent.onEvent(mContext, "fav_song");
			} else
				NotificationsUtil.ToastShort(mContext, "收藏失败，请重试");
		}
	}
	
	private class SongUnfavTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return mApp.getApi().unfavSong(mCurrentSong.getSongId());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (URLArgNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NoActiveNetworkException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				NotificationsUtil.ToastShort(mContext, "取消收藏成功");
				// Level -1 fails loadInfo's level > 0 test, so the button shows as not selected.
				mCurrentSong.setLevel(-1);
				mViewHolder.btnFav.setSelected(false);
			} else
				NotificationsUtil.ToastShort(mContext, "取消收藏失败，请重试");
		}
	}

	/**
	 * Called after the drawer's own close handling is done, i.e. after the progress loop and
	 * bottle rotation have stopped.
	 */
	public static interface onPlayerCloseListener{
		void onPlayerClose();
	}
	
	/**
	 * Called after the progress loop and bottle rotation have been started for the open drawer.
	 */
	public static interface onPlayerOpenListener{
		void onPlayerOpen();
	}
	
}
