/*
 * Loads the playing song's LRC lyric on a background task and parses its time tags. It then shows
 * three lines around a playback position. getLyric clears the view and starts loading.
 * onPostExecute fills mTimes and mLines in ascending time order and broadcasts that the lyric is
 * loaded. update is then called with positions in milliseconds and picks the line to show.
 */
package fm.xiami.curadio.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.TextView;

import fm.xiami.curadio.MusicPlayer;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.exception.NoActiveNetworkException;
import fm.xiami.curadio.util.FmSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lyric of the playing song: the current line with the lines before and after it.
 */
public class LyricView3 extends TextView {
	/**
	 * The groups hold minutes, seconds and an optional fraction after '.' or ':'.
	 */
	private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

	private List<Integer> mTimes = new ArrayList<Integer>();
	private List<String> mLines = new ArrayList<String>();
	/**
	 * update only computes indexes from -1 up, so -2 always differs and the first update after a
	 * reset always draws.
	 */
	private int mCurrent = -2;
	private LoadLrcTask mTask;

	public LyricView3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void getLyric(Song song) {
		if (mTask != null)
			mTask.cancel(true);
		mTimes.clear();
		mLines.clear();
		mCurrent = -2;
		setText("");
		mTask = new LoadLrcTask(song);
		mTask.execute();
	}

	/**
	 * Shows the last line whose time is not after ms (before the first line: the first line below).
	 */
	public void update(int ms) {
		int i = mTimes.size() - 1;
		// The backward scan relies on mTimes being ascending. Example: with times 1000, 5000 and
		// 9000, ms 6000 gives i = 1, so the lines at 1000, 5000 and 9000 are shown; ms 500 gives i
		// = -1.
		while (i >= 0 && mTimes.get(i) > ms)
			i--;
		// With no lyric loaded nothing is drawn, and an unchanged line is not redrawn.
		if (mTimes.isEmpty() || i == mCurrent)
			return;
		mCurrent = i;
		StringBuilder sb = new StringBuilder();
		sb.append(i > 0 ? mLines.get(i - 1) : "").append('\n');
		sb.append(i >= 0 ? mLines.get(i) : "").append('\n');
		sb.append(i + 1 < mLines.size() ? mLines.get(i + 1) : "");
		setText(sb.toString());
	}

	/**
	 * [mm:ss.xx]text lines, several tags on one line allowed; lines without a time are skipped.
	 */
	static TreeMap<Integer, String> parse(String lrc) {
		TreeMap<Integer, String> lines = new TreeMap<Integer, String>();
		for (String line : lrc.split("\r?\n")) {
			Matcher m = TIME_TAG.matcher(line);
			List<Integer> times = new ArrayList<Integer>();
			int end = 0;
			// Only tags placed back to back from the start of the line count. The first tag after
			// text ends the scan and stays in the text.
			while (m.find() && m.start() == end) {
				int ms = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 1000;
				String frac = m.group(3);
				if (frac != null)
					ms += Integer.parseInt((frac + "00").substring(0, 3));
				times.add(ms);
				end = m.end();
			}
			String text = line.substring(end).trim();
			for (Integer t : times)
				lines.put(t, text);
		}
		return lines;
	}

	class LoadLrcTask extends AsyncTask<Void, Void, TreeMap<Integer, String>> {
		Song song;

		LoadLrcTask(Song s) {
			song = s;
		}

		@Override
		protected TreeMap<Integer, String> doInBackground(Void... params) {
			RadioApplication app = (RadioApplication) getContext().getApplicationContext();
			int networkType = 0;
			try {
				// Without an active network the type stays 0 and is still passed to getLrc.
				networkType = FmSetting.checkNetworkType(app);
			} catch (NoActiveNetworkException e) {
				e.printStackTrace();
			}
			String url = song.getLrc(networkType);
			String lrc = url == null ? null : app.getFileUtil().getLrc(url, song.getSongId());
			return lrc == null ? null : parse(lrc);
		}

		@Override
		protected void onPostExecute(TreeMap<Integer, String> result) {
			if (result != null) {
				for (Map.Entry<Integer, String> e : result.entrySet()) {
					mTimes.add(e.getKey());
					mLines.add(e.getValue());
				}
			}
			// The broadcast is sent even when no lyric could be loaded.
			getContext().sendBroadcast(new Intent(MusicPlayer.ACT_CURRENT_LRC_LOADED));
		}
	}
}
