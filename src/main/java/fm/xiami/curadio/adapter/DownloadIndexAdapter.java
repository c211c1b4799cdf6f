/*
 * Binds a cursor of songs to rows that show a cover and title, plus either a download state or the
 * album and artist. It also serves fast-scroll sections through an AlphabetIndexer on the
 * firstLetter column. Each row has a hidden more panel; selectItem records which row's panel is
 * open, bindView shows the panel only on that row, and clicks on the panel buttons go to an
 * OnDownloadMoreClickListener. setProgress stores one value that bindView applies to every row
 * whose status is processing. newView builds the rows and attaches a ViewHolder tag that bindView
 * reads back.
 */
package fm.xiami.curadio.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadIndexAdapter extends CursorAdapter implements
		SectionIndexer {

	/**
	 * Callbacks for the row buttons; each click is dropped when no listener is set.
	 */
	public interface OnDownloadMoreClickListener {
		/**
		 * position is the row's cursor position, and height is that row's height in pixels from
		 * view.getHeight().
		 */
		public void onMoreClick(int position, int height);

		/**
		 * 发送歌曲
		 */
		public void onSendSongClick(Song song);

		/**
		 * pos is the row's cursor position, not a song id.
		 */
		public void onDeleteClick(int pos);

		/**
		 * Receives the row song's getSongId().
		 */
		public void onRingbackClick(int songId);
	}

	class ViewHolder {
		ImageView cover;
		TextView songName, albumName, artistName;
		TextView downloadText;
		ProgressBar downloadProgress;
		Button btnMore;
		ViewSwitcher switcher;
		FrameLayout morePanel;
		TextView btnSend, btnDelete, btnRingback;
	}

	AlphabetIndexer indexer;
	Context mContext;
	LayoutInflater mInflater;
	ImageUtil mImageUtil;
	/**
	 * Cursor position of the row whose more panel is open, or -1 when none is open.
	 */
	int selectItem = -1;
	List<Song> songs;
	OnDownloadMoreClickListener downloadMoreClickListener;
	private int currentSongId = -1;
	/**
	 * Written only when findCurrPos finds a match, so an id that is not in the cursor leaves the
	 * earlier position, or -1, in place.
	 */
	private int currentPos = -1;
	private int currentProgress = 0;

	public DownloadIndexAdapter(Context context, Cursor c) {
		super(context, c);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mImageUtil = ((RadioApplication) context.getApplicationContext())
				.getImageUtil();
		// The alphabet lists section characters in order: space, digits, then A to Z.
		// AlphabetIndexer searches the cursor as if firstLetter were sorted in that order.
		indexer = new AlphabetIndexer(c, c.getColumnIndex("firstLetter"),
				" 1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public void setOnDownloadMoreClickListener(
			OnDownloadMoreClickListener listener) {
		downloadMoreClickListener = listener;
	}

	/**
	 * Returns the cursor position of songId. Repeating the current id skips both the search and
	 * the refresh and returns the stored position.
	 */
	public int setCurrentSongId(int songId) {
		if (songId != currentSongId) {
			currentSongId = songId;
			findCurrPos();
			notifyDataSetChanged();
		} else {
			currentSongId = songId;
		}
		return currentPos;
	}

	void findCurrPos() {
		int id;
		Cursor cursor = getCursor();
		// This moves the adapter's own cursor; CursorAdapter moves it to each row's position
		// before binding, so display is not affected.
		cursor.moveToFirst();
		// Linear scan that returns on the first matching songId, or ends after the last row with
		// currentPos unchanged.
		while (!cursor.isAfterLast()) {
			id = cursor.getInt(cursor.getColumnIndex("songId"));
			if (id == currentSongId) {
				currentPos = cursor.getPosition();
				return;
			}
			cursor.moveToNext();
		}

	}

	/**
	 * Only stored, with no notifyDataSetChanged, so progress bars change only when rows are bound
	 * again.
	 */
	public void setProgress(int progress) {
		currentProgress = progress;
	}

	public int getProgress() {
		return currentProgress;
	}

	/**
	 * 得到下载完毕的歌曲列表
	 */
	public List<Song> getPlaySongs() {

		List<Song> songs = new ArrayList<Song>();
		Cursor cursor = getCursor();
		int count = cursor.getCount();
		 
		// The count check keeps the do-while from reading a row from an empty cursor.
		if(count>0) {
			cursor.moveToFirst();
			do {

				// A row that Song.toSong cannot convert is logged and left out of the result.
				try {
					Song s = Song.toSong(cursor);
					if (s.getDownloadStatus() == Song.DOWNLOAD_STATUS_FINISH) {
						songs.add(s);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}

		return songs;
	}

	@Override
	public Object[] getSections() {
		return indexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return indexer.getSectionForPosition(position);
	}

	@Override
	public Song getItem(int position) {
		Song s = null;
		Cursor c = getCursor();
		// A position at or past the end, or a failed conversion, returns null instead of throwing.
		if (position < c.getCount()) {
			c.moveToPosition(position);
			try {
				s = Song.toSong(c);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		try {
			final Song s = Song.toSong(cursor);

			// Captured as final so the click listeners below report this row's position even after
			// the cursor has moved on.
			final int position = cursor.getPosition();
			// A recycled view may last have shown the open row, so the panel and button state are
			// reset on every bind.
			if (selectItem != position) {
				holder.morePanel.setVisibility(View.GONE);
				holder.btnMore.setSelected(false);
			} else {
				holder.morePanel.setVisibility(View.VISIBLE);
				holder.btnMore.setSelected(true);
			}

			holder.cover.setImageBitmap(mImageUtil.getRound8Image(s));
			holder.songName.setText(s.getSongName());
			// Child 0 is shown with the progress bar and status text, child 1 with album and
			// artist. For example, after setProgress(40) a processing row shows 40, and waiting or
			// failed rows show 0. An unlisted status changes nothing, so the view keeps what it
			// last showed.
			switch (s.getDownloadStatus()) {
			case Song.DOWNLOAD_STATUS_WAIT:
				holder.switcher.setDisplayedChild(0);
				holder.downloadProgress.setProgress(0);
				holder.downloadText.setText("等待下载");
				break;
			case Song.DOWNLOAD_STATUS_FINISH:
				holder.switcher.setDisplayedChild(1);
				holder.albumName.setText(s.getAlbumName());
				holder.artistName.setText(s.getArtistName());
				break;
			case Song.DOWNLOAD_STATUS_PROCESSING:
				holder.switcher.setDisplayedChild(0);
				holder.downloadProgress.setProgress(currentProgress);
				holder.downloadText.setText("下载中···");
				break;
			case Song.DOWNLOAD_STATUS_FAILED:
				holder.switcher.setDisplayedChild(0);
				holder.downloadProgress.setProgress(0);
				holder.downloadText.setText("下载失败，稍后重试");
				break;
			default:
				break;
			}
			// The ringback button shows only when getCrbt() is nonzero.
			if (s.getCrbt() == 0) {
				holder.btnRingback.setVisibility(View.GONE);
			} else {
				holder.btnRingback.setVisibility(View.VISIBLE);
			}
			// Listeners are replaced on every bind so they refer to the current row's song and
			// position, not to a row this view showed earlier.
			holder.btnMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The button's selected state marks the panel as open. The first click opens
					// the panel and reports the row to the listener; the second closes it without
					// calling the listener.
					if (!v.isSelected()) {
						holder.morePanel.setVisibility(View.VISIBLE);
						v.setSelected(true);
						if (null != downloadMoreClickListener) {
							downloadMoreClickListener.onMoreClick(position,
									view.getHeight());
						}
						// Set before the refresh so the rebind keeps this row open while closing
						// the others.
						selectItem = position;
						// Rebinds the rows, so a panel opened earlier on another row closes.
						notifyDataSetChanged();
					} else {
						holder.morePanel.setVisibility(View.GONE);
						v.setSelected(false);
						// Closing changes only this row, so no rebind is triggered.
						selectItem = -1;
					}
				}
			});
			holder.btnSend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (null != downloadMoreClickListener) {
						downloadMoreClickListener.onSendSongClick(s);
					}
				}
			});
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (null != downloadMoreClickListener) {
						downloadMoreClickListener.onDeleteClick(position);
					}
				}
			});
			holder.btnRingback.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (null != downloadMoreClickListener) {
						downloadMoreClickListener.onRingbackClick(s.getSongId());
					}
				}
			});
		} catch (IllegalArgumentException e) {
			// If conversion fails, the row keeps the contents and listeners from its previous
			// bind.
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.download_song_item, null);
		ViewHolder holder = new ViewHolder();
		holder.cover = (ImageView) view.findViewById(R.id.cover_img);
		holder.songName = (TextView) view.findViewById(R.id.song_name);
		holder.albumName = (TextView) view.findViewById(R.id.album_name);
		holder.artistName = (TextView) view.findViewById(R.id.artist_name);
		holder.downloadText = (TextView) view.findViewById(R.id.download_text);
		holder.downloadProgress = (ProgressBar) view
				.findViewById(R.id.download_progress);
		holder.btnMore = (Button) view.findViewById(R.id.btn_more);
		holder.switcher = (ViewSwitcher) view
				.findViewById(R.id.download_switcher);
		holder.morePanel = (FrameLayout) view.findViewById(R.id.more_panel);
		holder.btnSend = (TextView) view.findViewById(R.id.btn_send);
		holder.btnDelete = (TextView) view.findViewById(R.id.btn_delete);
		holder.btnRingback = (TextView) view.findViewById(R.id.btn_ringback);
		// The holder tag lets bindView reach the children without a findViewById call on each
		// bind.
		view.setTag(holder);
		return view;
	}

}
