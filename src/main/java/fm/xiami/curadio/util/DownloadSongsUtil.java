/*
 * Manages a per-user download queue kept in the DataStore. add stores a song as waiting (or
 * requeues a failed one) and calls start, which runs at most one DownloadTask at a time. The task
 * repeatedly takes the first undownloaded song, marks it processing, streams it to a temp file,
 * renames it into place, then records it as finished or failed. mSong and mProgress are shared
 * with callers that query progress, and delete clears mSong to stop the stream; a start during a
 * run sets hasMore, so the task is started again when it ends.
 */
package fm.xiami.curadio.util;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.DataStore;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.fragment.DownloadSongsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.List;

/**
 * 下载队列：download_songs表中状态为WAIT的记录即队列，一次下载一首
 */
public class DownloadSongsUtil {

	// GB2312一级汉字拼音首字母的区位码分界
	private static final int[] LETTER_CODES = { 1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106,
			3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590 };
	/**
	 * The letters I, U and V are absent. LETTER_CODES has one more entry than LETTERS, so every
	 * index i has an upper bound at i+1.
	 */
	private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

	RadioApplication mApp;
	DownloadTask mTask;
	/**
	 * Set when start is called while a task is running; the finishing task then starts a new one.
	 */
	boolean hasMore = false;
	volatile Song mSong; // 正在下载的歌曲
	/**
	 * Percent from 0 to 100 for the current song, written by the download thread. It only means
	 * something while mSong is set.
	 */
	int mProgress;

	public DownloadSongsUtil(RadioApplication app) {
		mApp = app;
	}

	/**
	 * 加入下载队列，下载失败的重新排队
	 */
	public void add(Song song) {
		DataStore ds = mApp.getDataStore();
		int owner = mApp.getUserId();
		try {
			// A song already queued for this user is not added twice. If its earlier download
			// failed, it is put back as waiting.
			if (!ds.isDownloadExist(song, owner)) {
				song.setOwner(owner);
				song.setFirstLetter(getFirstLetter(song.getSongName()));
				song.setDownloadStatus(Song.DOWNLOAD_STATUS_WAIT);
				ds.addDownloadSong(song);
				mApp.sendBroadcast(new Intent(DownloadSongsFragment.ACT_DOWNLOAD_UPDATE));
			} else if (ds.requeueFailedDownload(song, owner)) {
				mApp.sendBroadcast(new Intent(DownloadSongsFragment.ACT_DOWNLOAD_UPDATE));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// start is called even when nothing was added, so an idle queue is still picked up.
		start();
	}

	/**
	 * 开始下载队列中未完成的歌曲
	 */
	public void start() {
		// Only one DownloadTask runs at a time; a second start only raises hasMore.
		if (mTask == null) {
			mTask = new DownloadTask();
			// 不占用AsyncTask的串行线程
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			hasMore = true;
		}
	}

	/**
	 * 删除下载记录与文件
	 */
	public void delete(Song song) {
		// Clearing mSong stops the running download loop, which then discards its temp file. It
		// also keeps the task from writing a status for the deleted record.
		if (mSong != null && mSong.getSongId() == song.getSongId())
			mSong = null;
		try {
			mApp.getDataStore().deleteDownloadSong(song);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		mApp.getFileUtil().deleteDownloadSong(song);
	}

	public int getProgress() {
		// Reports 0 when no song is downloading, whatever value mProgress still holds.
		return mSong != null ? mProgress : 0;
	}

	public int getSongId() {
		Song s = mSong;
		return s != null ? s.getSongId() : 0;
	}

	/**
	 * 未下载完成的歌曲数
	 */
	public int getCount() {
		try {
			// Adds one for the song currently being downloaded.
			return mApp.getDataStore().getUndownloadSongs(mApp.getUserId()).size() + (mSong != null ? 1 : 0);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the uppercase first character for ASCII letters and digits, and a pinyin initial for
	 * a GB2312 first-level hanzi. Anything else gives a space, including null, empty, punctuation,
	 * and characters outside GB2312.
	 */
	static String getFirstLetter(String name) {
		if (name == null || name.length() == 0)
			return " ";
		char c = Character.toUpperCase(name.charAt(0));
		if (c < 128)
			return Character.isLetterOrDigit(c) ? String.valueOf(c) : " ";
		try {
			byte[] b = String.valueOf(c).getBytes("GB2312");
			if (b.length == 2) {
				// Each byte minus 160 gives the zone and the position, and code = zone*100 +
				// position. Bytes 0xB0,0xA1 give (176-160)*100 + (161-160) = 1601, which falls in
				// [1601,1637) and maps to A; codes below 1601 or at 5590 and above give a space.
				int code = ((b[0] & 0xff) - 160) * 100 + (b[1] & 0xff) - 160;
				for (int i = 0; i < LETTERS.length(); i++)
					if (code >= LETTER_CODES[i] && code < LETTER_CODES[i + 1])
						return LETTERS.substring(i, i + 1);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return " ";
	}

	class DownloadTask extends AsyncTask<Void, Song, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			DataStore ds = mApp.getDataStore();
			try {
				List<Song> songs;
				// The queue is re-read every round, so songs added or deleted in the meantime are
				// seen.
				while (!(songs = ds.getUndownloadSongs(mApp.getUserId())).isEmpty()) {
					Song song = songs.get(0);
					mProgress = 0;
					mSong = song;
					// The song is marked processing and saved before downloading, and a progress
					// broadcast lets lists show it as active.
					song.setDownloadStatus(Song.DOWNLOAD_STATUS_PROCESSING);
					ds.updateDownloadStatus(song);
					publishProgress(song);
					song.setDownloadStatus(download(song) ? Song.DOWNLOAD_STATUS_FINISH : Song.DOWNLOAD_STATUS_FAILED);
					// If delete cleared mSong in the meantime, the record is gone, so its status
					// is neither saved nor broadcast.
					if (mSong == song) {
						mSong = null;
						ds.updateDownloadStatus(song);
						publishProgress(song);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}

		boolean download(Song song) {
			FileUtil fu = mApp.getFileUtil();
			File tmp = new File(fu.getSongTempPath(song.getFileName()));
			try {
				String url = mApp.getApi().downloadSong(song.getSongId(), FmSetting.checkNetworkType(mApp));
				URLConnection conn = new URL(url).openConnection();
				conn.setReadTimeout(1000 * 20);
				// getContentLength is -1 when the server gives no length, and progress then stays
				// at 0.
				int total = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream os = new FileOutputStream(tmp);
				byte[] buffer = new byte[8192];
				int len, done = 0;
				// 删除正在下载的歌曲时停止
				while (mSong == song && (len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
					done += len;
					if (total > 0)
						mProgress = (int) (done * 100L / total);
				}
				os.close();
				is.close();
				// A stream stopped by delete leaves a partial file, which is removed and reported
				// as not finished.
				if (mSong != song) {
					tmp.delete();
					return false;
				}
				// Writing to the temp path first means the song appears under its final path only
				// once it is complete.
				if (!tmp.renameTo(new File(fu.getSongPath(song.getFileName()))))
					throw new IOException("rename failed");
				return true;
			} catch (Exception e) {
				Log.e("curadio", "download song " + song.getSongId() + " failed: " + e.toString());
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Song... values) {
			mApp.sendBroadcast(new Intent(DownloadSongsFragment.ACT_DOWNLOAD_UPDATE));
			// Runs on the main thread for both the start and the end of each song; only a finished
			// song raises the notification.
			if (values[0].getDownloadStatus() == Song.DOWNLOAD_STATUS_FINISH)
				NotificationsUtil.notifyDownloadFinish(mApp, values[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
			// mTask is cleared before the hasMore check, so start creates a new task instead of
			// just setting the flag again.
			mTask = null;
			// 下载期间又有歌曲加入
			if (hasMore) {
				hasMore = false;
				start();
			}
		}
	}
}
