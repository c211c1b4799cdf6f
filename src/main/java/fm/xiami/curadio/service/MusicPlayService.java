/*
 * Background service that owns one MediaPlayer and a current song list, driven by clients through
 * MusicBinder. A radio list arrives through LoadRadioSongsTask, which broadcasts its loading state
 * and starts playback at index 0; a downloaded list is set directly. playIndex records mIndex,
 * picks mNext and starts async preparation, then onPrepared starts playback and onCompletion
 * advances, repeats, or ends a conversation preview. State changes go out as broadcasts, and a
 * one-minute close warning arms a handler message that stops the service 60 seconds later.
 */
package fm.xiami.curadio.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.activity.MainActivity;
import fm.xiami.curadio.activity.SendSongActivity;
import fm.xiami.curadio.data.model.ConversationPost;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.exception.ProductStatusException;
import fm.xiami.curadio.fragment.DownloadSongsFragment;
import fm.xiami.curadio.util.API;
import fm.xiami.curadio.util.DownloadSongsUtil;
import fm.xiami.curadio.util.FmSetting;
import fm.xiami.curadio.util.NotificationsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 播放服务：电台与下载歌曲的播放、会话歌曲试听、下载、彩铃、送歌、定时关闭
 */
public class MusicPlayService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

	/**
	 * Radio types passed to playRadio. Any other value loads a plain radio by its id.
	 */
	private static final int TYPE_PRIVATE = 100;
	private static final int TYPE_ARTIST = 101;

	/**
	 * Handler message that performs the automatic close.
	 */
	private static final int MSG_AUTOCLOSE = 1;

	RadioApplication mApp;
	DownloadSongsUtil mDownloadSongsUtil;
	MediaPlayer mPlayer;
	MusicBinder mBinder = new MusicBinder();
	Random mRandom = new Random();

	List<Song> mSongs = new ArrayList<Song>();
	/**
	 * Position of the current song in mSongs. A value of -1 means no song has been chosen, and
	 * getPlayingSong then returns null.
	 */
	int mIndex = -1;
	/**
	 * Index of the song to play next. For a radio it can equal mSongs.size(), which playNext
	 * treats as the end of the list.
	 */
	int mNext;
	Song mPlaying; // 播放器中的歌曲
	/**
	 * Becomes true only in onPrepared. Seeking, timing and pausing check it because the player
	 * must be prepared before those calls.
	 */
	boolean isPrepared = false;
	/**
	 * Last buffering percentage reported by the player. It is set to 100 for a local file and
	 * reset to 0 when a network stream starts.
	 */
	int mBufferPercent;

	/**
	 * True when mSongs came from a radio rather than from the downloaded list. Changing it
	 * broadcasts is_radio_changed.
	 */
	boolean isRadio = true;
	int mRadioId;
	int mRadioType;
	String mRadioName = "";
	/**
	 * Similarity value of the current radio; it is passed as the old value whenever the similarity
	 * is changed or the radio is refetched.
	 */
	int mSimilarty = 0;
	/**
	 * The radio load in progress, if any. Starting a new load cancels this one first.
	 */
	LoadRadioSongsTask mLoadTask;

	int mPlayMode = 1; // 0 随机 1 列表 2 单曲

	/**
	 * While this is true the player holds mConversationSong, and mSongs and mIndex are left
	 * untouched so the list can be resumed afterwards.
	 */
	boolean isConversation = false;
	Song mConversationSong;

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = (RadioApplication) getApplication();
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnBufferingUpdateListener(this);
		// The receiver is registered here and unregistered in onDestroy, so the close warning is
		// only handled while the service exists.
		registerReceiver(mReceiver, new IntentFilter("com.xiami.auto_close_1min"));
		mDownloadSongsUtil = mApp.getDownloadSongsUtil();
		// 继续未完成的下载
		mDownloadSongsUtil.start();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		mHandler.removeMessages(MSG_AUTOCLOSE);
		// Cancelling the pending load means its onPostExecute cannot start playback on the player
		// released just below.
		mBinder.stopLoadRadioSongs();
		mPlayer.release();
		NotificationsUtil.cancalNotify(this, NotificationsUtil.NOTIFY_PLAYING);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// 定时关闭：PrefActivity的闹钟在关闭前一分钟发出
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Forwards the warning to the UI, then restarts the one-minute countdown. Removing any
			// pending message first means repeated warnings push the close back instead of
			// stacking.
			sendBroadcast(new Intent(MainActivity.ACT_AUTOCLOSE_IN_1_MIN));
			mHandler.removeMessages(MSG_AUTOCLOSE);
			mHandler.sendEmptyMessageDelayed(MSG_AUTOCLOSE, 60 * 1000);
		}
	};

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_AUTOCLOSE) {
				// The close is broadcast before stopService resets the player and stops the
				// service.
				sendBroadcast(new Intent(MainActivity.ACT_AUTOCLOSE));
				mBinder.stopService();
			}
		}
	};

	@Override
	public void onPrepared(MediaPlayer mp) {
		isPrepared = true;
		mp.start();
		sendPlayState();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A conversation preview plays only once. The list is not advanced, and the play state is
		// broadcast again.
		if (isConversation) {
			sendBroadcast(new Intent("com.xiami.conversation_play_finish"));
			sendPlayState();
		} else if (!isRadio && mPlayMode == 2) {
			playIndex(mIndex);
		} else {
			mBinder.playNext();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mBufferPercent = percent;
	}

	void sendPlayState() {
		Song s = mBinder.getPlayingSong();
		// A songId of 0 means no song is selected.
		sendBroadcast(new Intent("com.xiami.play_state_changed").putExtra("songId", s != null ? s.getSongId() : 0));
	}

	/**
	 * The list is kept by reference, not copied. The broadcast fires only when switching between a
	 * radio list and the downloaded list.
	 */
	void setList(List<Song> songs, boolean radio) {
		mSongs = songs;
		if (isRadio != radio) {
			isRadio = radio;
			sendBroadcast(new Intent("com.xiami.is_radio_changed"));
		}
	}

	/**
	 * Leaves conversation mode and sets mIndex and mNext before play, so getNextSong is already
	 * correct once the meta_changed broadcast goes out. Only radio plays are logged.
	 */
	void playIndex(int index) {
		isConversation = false;
		mIndex = index;
		setNext();
		Song song = mSongs.get(index);
		play(song);
		sendBroadcast(new Intent("com.xiami.meta_changed"));
		if (isRadio)
			logPlay(song);
	}

	/**
	 * 记录播放，失败时存入SongHistory由DataUpdateTask补发
	 */
	void logPlay(final Song song) {
		// A false result from the API and an exception both fall through to storing the record.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					if (mApp.getApi().updatePlayLog(song.getSongId()))
						return null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				mApp.getDataStore().addSongHistory(song, mApp.getUserId());
				return null;
			}
		}.execute();
	}

	/**
	 * A radio advances linearly and may run past the end, which makes playNext fetch more songs.
	 * For the downloaded list, random mode picks any index (possibly the current one) and the
	 * other modes wrap: with 5 songs and mIndex 4, mNext is (4+1)%5 = 0. Single mode also gets the
	 * next index here, because the repeat is done in onCompletion.
	 */
	void setNext() {
		if (isRadio)
			mNext = mIndex + 1;
		else
			mNext = mPlayMode == 0 ? mRandom.nextInt(mSongs.size()) : (mIndex + 1) % mSongs.size();
	}

	/**
	 * 下载完成的歌曲播放本地文件，否则按网络类型选择地址
	 */
	void play(Song song) {
		mPlaying = song;
		isPrepared = false;
		// reset returns the player to idle, so a new data source can be set whatever state the
		// previous song left it in.
		mPlayer.reset();
		try {
			String path;
			if (song.getDownloadStatus() == Song.DOWNLOAD_STATUS_FINISH) {
				path = mApp.getFileUtil().getSongPath(song.getFileName());
				mBufferPercent = 100;
			} else {
				int type = FmSetting.checkNetworkType(this);
				// The NET and WAP network types each have their own URL; any other type uses the
				// plain file URL.
				path = type == FmSetting.NETWORK_TYPE_NET ? song.getFileNet() : type == FmSetting.NETWORK_TYPE_WAP ? song.getFileWap() : song.getFile();
				mBufferPercent = 0;
			}
			mPlayer.setDataSource(path);
			// Prepares without blocking; onPrepared starts playback, and isPrepared stays false
			// until then.
			mPlayer.prepareAsync();
			NotificationsUtil.notifyPlaying(this, song);
		} catch (Exception e) {
			// Only the error is logged. mPlaying stays set while isPrepared stays false, so
			// playPause does nothing for this song.
			Log.e("curadio", "play song " + song.getSongId() + " error: " + e.toString());
		}
	}

	void loadRadioSongs(int id, String name, int type, int similarty, int oldSimilarty) {
		// Only one radio load runs at a time; the earlier load is cancelled before the new task
		// starts.
		mBinder.stopLoadRadioSongs();
		mLoadTask = new LoadRadioSongsTask(id, name, type, similarty, oldSimilarty);
		mLoadTask.execute();
	}

	class LoadRadioSongsTask extends AsyncTask<Void, Void, List<Song>> {
		int id, type, similarty, oldSimilarty;
		String name;
		/**
		 * Set when the server reports a product status instead of songs. onPostExecute then
		 * broadcasts that status rather than a load failure.
		 */
		String status;

		LoadRadioSongsTask(int id, String name, int type, int similarty, int oldSimilarty) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.similarty = similarty;
			this.oldSimilarty = oldSimilarty;
		}

		@Override
		protected void onPreExecute() {
			sendBroadcast(new Intent("com.xiami.loading_radio_songs"));
		}

		@Override
		protected List<Song> doInBackground(Void... params) {
			API api = mApp.getApi();
			try {
				if (type == TYPE_PRIVATE)
					return api.getPrivateRadioSongs(similarty, oldSimilarty, true);
				else if (type == TYPE_ARTIST)
					return api.getArtistRadioSongs(id, similarty, true);
				else
					return api.getRadioSongs(id, true);
			} catch (ProductStatusException e) {
				status = e.getStatus();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// A cancelled load still broadcasts loading_radio_songs_finish, so listeners see
			// loading end, but nothing is played.
			sendBroadcast(new Intent("com.xiami.loading_radio_songs_finish"));
		}

		@Override
		protected void onPostExecute(List<Song> songs) {
			sendBroadcast(new Intent("com.xiami.loading_radio_songs_finish"));
			if (status != null) {
				sendBroadcast(new Intent("com.xiami.product_status").putExtra("status", status));
			} else if (songs == null || songs.isEmpty()) {
				NotificationsUtil.ToastShort(MusicPlayService.this, "电台歌曲加载失败");
			} else {
				// The radio fields are replaced only after songs arrive, so a failed load keeps
				// the current radio and list playing.
				mRadioId = id;
				mRadioName = name;
				mRadioType = type;
				mSimilarty = similarty;
				setList(songs, true);
				playIndex(0);
				sendBroadcast(new Intent("com.xiami.similarty_changed"));
			}
		}
	}

	public class MusicBinder extends Binder {

		/**
		 * type: 100 私人电台, 101 艺人电台(id为艺人), 102 电台
		 */
		public void playRadio(int id, String name, int type) {
			// A newly chosen radio starts with similarity 0 for both the new value and the old
			// value.
			loadRadioSongs(id, name, type, 0, 0);
		}

		public void stopLoadRadioSongs() {
			if (mLoadTask != null)
				mLoadTask.cancel(true);
		}

		public boolean isRadio() {
			return isRadio;
		}

		public int getRadioType() {
			return mRadioType;
		}

		public String getRadioName() {
			return mRadioName;
		}

		/**
		 * 艺人电台为snum，私人电台为percent，重新获取歌曲
		 */
		public void changeSimilarty(int similarty) {
			// mRadioType is 0 until a radio has loaded, so changing the similarity before any
			// radio has loaded does nothing.
			if (isRadio && mRadioType != 0)
				loadRadioSongs(mRadioId, mRadioName, mRadioType, similarty, mSimilarty);
		}

		/**
		 * 列表中来自相似艺人的歌曲
		 */
		public List<Song> getSimilarSongs() {
			List<Song> songs = new ArrayList<Song>();
			if (isRadio) {
				for (Song s : mSongs) {
					// For an artist radio, a song counts as similar when its artist differs from
					// the radio's artist. For a private radio, the song's own flag decides. For
					// any other type, nothing matches.
					if (mRadioType == TYPE_ARTIST ? s.getArtistId() != mRadioId : mRadioType == TYPE_PRIVATE && s.isSimilar())
						songs.add(s);
				}
			}
			return songs;
		}

		public void playNext() {
			if (mSongs.isEmpty())
				return;
			// mNext can reach the list size only for a radio, because the downloaded list wraps or
			// picks at random. Past the end of a radio list, the same radio is fetched again with
			// unchanged similarity, and play restarts at its first song.
			if (mNext < mSongs.size())
				playIndex(mNext);
			else if (isRadio)
				// 列表播完，获取同一电台的歌曲
				loadRadioSongs(mRadioId, mRadioName, mRadioType, mSimilarty, mSimilarty);
		}

		public void playPrev() {
			if (!mSongs.isEmpty())
				playIndex(mIndex > 0 ? mIndex - 1 : isRadio ? 0 : mSongs.size() - 1);
		}

		public void playPause() {
			// With nothing in the player (a fresh start or after a stop), a valid current index is
			// replayed. An unprepared player ignores the toggle.
			if (mPlaying == null) {
				if (mIndex >= 0 && mIndex < mSongs.size())
					playIndex(mIndex);
			} else if (isPrepared) {
				if (mPlayer.isPlaying())
					mPlayer.pause();
				else
					mPlayer.start();
				sendPlayState();
			}
		}

		public void pause() {
			if (isPlay()) {
				mPlayer.pause();
				sendPlayState();
			}
		}

		public void seekTo(int ms) {
			if (isPrepared)
				mPlayer.seekTo(ms);
		}

		public boolean isPlay() {
			// isPlaying is queried only once the player is prepared.
			return isPrepared && mPlayer.isPlaying();
		}

		public int getTimePlay() {
			return isPrepared ? mPlayer.getCurrentPosition() : 0;
		}

		public int getTimeTotal() {
			return isPrepared ? mPlayer.getDuration() : 0;
		}

		public int getLoadedProgress() {
			return mBufferPercent;
		}

		public Song getPlayingSong() {
			if (isConversation)
				return mConversationSong;
			// Returns null whenever mIndex does not point inside the current list.
			return mIndex >= 0 && mIndex < mSongs.size() ? mSongs.get(mIndex) : null;
		}

		public Song getNextSong() {
			// For a radio on its last song, mNext equals the list size, so no next song is
			// reported.
			return mNext < mSongs.size() ? mSongs.get(mNext) : null;
		}

		public void playDownloaded(List<Song> songs, int position) {
			// position is not range-checked, so it must lie within songs.
			if (songs.isEmpty())
				return;
			// Cancelling the pending radio load keeps it from replacing the downloaded list
			// afterwards.
			stopLoadRadioSongs();
			setList(songs, false);
			playIndex(position);
		}

		public void togglePlayMode() {
			// The mode cycles 0, 1, 2, then back to 0. mNext is recomputed for the downloaded list
			// so the new mode applies to the next song; radio lists ignore the mode.
			mPlayMode = (mPlayMode + 1) % 3;
			if (!isRadio && !mSongs.isEmpty())
				setNext();
		}

		/**
		 * 0 随机 1 列表 2 单曲
		 */
		public int getPlayMode() {
			return mPlayMode;
		}

		public void downloadSong(Song song) {
			mDownloadSongsUtil.add(song);
		}

		public void deleteDownloadSong(Context context, Song song) {
			mDownloadSongsUtil.delete(song);
			// The broadcast goes out after both the record and the file are removed, so download
			// screens refresh to the final state.
			context.sendBroadcast(new Intent(DownloadSongsFragment.ACT_DOWNLOAD_UPDATE));
		}

		public int getDownloadProgress() {
			return mDownloadSongsUtil.getProgress();
		}

		public int getDownloadSongId() {
			return mDownloadSongsUtil.getSongId();
		}

		public int getDownloadSongCount() {
			return mDownloadSongsUtil.getCount();
		}

		public void setRingback(final Context context, final int songId) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						// The API returns "ok" on success, and any other string is shown as the
						// message in the toast.
						return mApp.getApi().setRingback(songId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return "设置彩铃失败，请重试";
				}

				@Override
				protected void onPostExecute(String result) {
					NotificationsUtil.ToastShort(context, "ok".equals(result) ? "设置彩铃成功" : result);
				}
			}.execute();
		}

		/**
		 * song为null时只发送文字
		 */
		public void sendSong(final String tel, final String content, final Song song) {
			new AsyncTask<Void, Void, String>() {
				// Set from the server's gmt field on the background thread and read in
				// onPostExecute for the update broadcast.
				long time;

				@Override
				protected String doInBackground(Void... params) {
					try {
						Map<String, String> result = mApp.getApi().sendSong(tel, content, song != null ? song.getSongId() : 0);
						// A msg key means the server refused the send, and its text becomes the
						// toast.
						if (result.containsKey("msg"))
							return result.get("msg");
						// 保存发出的消息，对方为好友或默认用户
						ConversationPost post = new ConversationPost();
						post.setOwner(mApp.getUserId());
						// A missing uid records the other party as user 0.
						post.sendBySelf(result.containsKey("uid") ? Integer.parseInt(result.get("uid")) : 0);
						post.setWithUserName(result.get("name"));
						post.setWithUserAvatar(result.get("avatar"));
						post.setWithUserAvatarNet(result.get("avatar_net"));
						post.setWithUserAvatarWap(result.get("avatar_wap"));
						post.setWithUserTel(result.get("telephone"));
						post.setContent(content);
						// A missing or malformed gmt throws, so the send is reported as failed and
						// the post is not stored.
						time = Long.parseLong(result.get("gmt"));
						post.setTime(time);
						post.setSong(song);
						List<ConversationPost> posts = new ArrayList<ConversationPost>();
						posts.add(post);
						mApp.getDataStore().addPostsAndUpdateConversation(posts, mApp.getUserId(), false);
						return "ok";
					} catch (Exception e) {
						e.printStackTrace();
					}
					return "发送失败，请重试";
				}

				@Override
				protected void onPostExecute(String result) {
					if ("ok".equals(result)) {
						NotificationsUtil.ToastShort(MusicPlayService.this, "发送成功");
						sendBroadcast(new Intent(SendSongActivity.SEND_SONG_SUCCESS));
						// 会话页面显示此时间之后的消息
						sendBroadcast(new Intent("com.xiami.conversation_update").putExtra("lastTime", time - 1));
					} else {
						NotificationsUtil.ToastShort(MusicPlayService.this, result);
					}
				}
			}.execute();
		}

		/**
		 * 试听会话中的歌曲，结束时发出conversation_play_finish
		 */
		public void playConversation(Song song, String tel, String name) {
			if (song == null)
				return;
			Log.d("curadio", "play conversation song with " + name + " " + tel);
			// Conversation mode leaves mSongs and mIndex untouched and does not log the play. It
			// ends with playIndex or stopPlayConversation.
			isConversation = true;
			mConversationSong = song;
			play(song);
		}

		public boolean isPlayConversation() {
			return isConversation;
		}

		public void stopPlayConversation() {
			if (isConversation) {
				isConversation = false;
				mPlayer.reset();
				// Clearing mPlaying lets the next playPause resume the list at mIndex.
				mPlaying = null;
				isPrepared = false;
				sendPlayState();
			}
		}

		/**
		 * 停止播放并关闭服务(注销)
		 */
		public void stopService() {
			stopLoadRadioSongs();
			mPlayer.reset();
			mPlaying = null;
			isPrepared = false;
			isConversation = false;
			// Clearing the list and index makes getPlayingSong return null, so the broadcast below
			// reports song 0 before the service stops itself.
			mSongs = new ArrayList<Song>();
			mIndex = -1;
			NotificationsUtil.cancalNotify(MusicPlayService.this, NotificationsUtil.NOTIFY_PLAYING);
			sendPlayState();
			stopSelf();
		}
	}
}
