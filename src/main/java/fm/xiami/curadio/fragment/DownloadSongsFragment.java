/*
 * Lists the current user's downloaded songs from a database cursor and shows live progress for the
 * song being downloaded. Finished songs can be played; any row can be sent, set as ringback or
 * deleted. onAttach must run first, because onCreate registers the receiver through mActivity and
 * onCreateView opens the cursor through mApp. A download-update broadcast sends a change
 * notification on DOWNLOAD_URI, the URI this cursor watches, and then re-checks the empty-list
 * text. From onResume until onPause, mHandler polls download progress every 1.5 s.
 */
package fm.xiami.curadio.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import fm.xiami.curadio.R;
import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.activity.MainActivity;
import fm.xiami.curadio.activity.SendSongActivity;
import fm.xiami.curadio.adapter.DownloadIndexAdapter;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.util.DownloadSongsUtil;
import fm.xiami.curadio.util.ImageUtil;
import fm.xiami.curadio.util.NotificationsUtil;

import java.sql.SQLException;
import java.util.List;

public class DownloadSongsFragment extends Fragment implements DownloadIndexAdapter.OnDownloadMoreClickListener {
	public static final String ACT_DOWNLOAD_UPDATE = "fm.xiami.curadio.downloadsongs_update";
	public static final Uri DOWNLOAD_URI = Uri.parse("content://com.xiami/offlinesongs");
	
	DownloadSongsUtil mDownloadSongsUtil;
	ImageUtil mImageUtil;
    MainActivity mActivity;
    RadioApplication mApp;
    
    ListView downloadList;
    TextView textNoDownload;
    DownloadIndexAdapter downloadAdapter;
    Cursor mDownloadCursor;
    
    private static final int MSG_UPDATE_NODOWNLOAD = 1;
    private static final int MSG_UPDATE_DOWNLOAD_PRO = 2;
    
    /**
     * Adapter position of the song being downloaded, refreshed on each poll; values below zero
     * mean it is not in the list.
     */
    int currentIndex = -1;
    
	@Override
	public void onAttach(Activity activity) {
		mActivity = (MainActivity)activity;
		mApp = (RadioApplication)activity.getApplication();
		mDownloadSongsUtil = mApp.getDownloadSongsUtil();
		mImageUtil = mApp.getImageUtil();
		super.onAttach(activity);
	}
	
	/**
	 * Handles two messages: a progress poll that reposts itself, and a one-shot toggle of the
	 * no-downloads text based on the adapter count.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Without an adapter (the list failed to load) there is nothing to update.
			if (downloadAdapter == null)
				return;
			if (msg.what == MSG_UPDATE_DOWNLOAD_PRO) {
				currentIndex = downloadAdapter.setCurrentSongId(mActivity.getDownloadSongId());
				if (currentIndex >= 0) {
					int p = mActivity.getDownloadProgress();
					downloadAdapter.setProgress(p);
					int firstPos = downloadList.getFirstVisiblePosition();
					int lastPos = downloadList.getLastVisiblePosition();
					
					// Only a visible row's progress bar is set, directly on its child view and
					// without rebinding the list. For example, first visible 10 and current 12
					// gives child 2.
					if (currentIndex>= firstPos && currentIndex <= lastPos) {
						ProgressBar pb = (ProgressBar) downloadList.getChildAt(currentIndex - firstPos).findViewById(R.id.download_progress);
						if (pb != null) {
							pb.setProgress(p);
						} 
						Log.d("download", "update progress Index is " + currentIndex + " progress is " + p);
					}
				}
				// Reposted whether or not the song was found, so polling goes on until onPause
				// removes the message.
				sendEmptyMessageDelayed(MSG_UPDATE_DOWNLOAD_PRO, 1500);
			} else if (msg.what == MSG_UPDATE_NODOWNLOAD){
				if (downloadAdapter.getCount() > 0) {
					textNoDownload.setVisibility(View.GONE);
				} else {
					textNoDownload.setVisibility(View.VISIBLE);
				}
			}
		};
	};
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACT_DOWNLOAD_UPDATE)) {
				// Notifying DOWNLOAD_URI reaches the cursor registered with that notification URI
				// in onCreateView.
				mActivity.getContentResolver().notifyChange(DOWNLOAD_URI, null);
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_NODOWNLOAD, 600);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ACT_DOWNLOAD_UPDATE);
        // Registered once per fragment instance and unregistered in onDestroy, so it survives view
        // recreation.
        mActivity.registerReceiver(mReceiver, mFilter);
		
		super.onCreate(savedInstanceState);
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_songs, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// 返回按钮
		view.findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.transback();
			}
		});
		
		textNoDownload = (TextView) view.findViewById(R.id.txt_no_download);
		
		
		downloadList = (ListView) view.findViewById(R.id.download_list);
		downloadList.setFastScrollEnabled(true);
		
		try {
			mDownloadCursor = mApp.getDataStore().getDownloadSongsCursor(mApp.getUserId());
			// This notification URI is what links the cursor to the notifyChange sent from
			// mReceiver.
			mDownloadCursor.setNotificationUri(mActivity.getContentResolver(), DOWNLOAD_URI);
			downloadAdapter = new DownloadIndexAdapter(mActivity, mDownloadCursor);
			downloadAdapter.setOnDownloadMoreClickListener(this);
			downloadList.setAdapter(downloadAdapter);
			// The empty-text check runs 600 ms later, not at once.
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_NODOWNLOAD, 600);
		} catch (SQLException e) {
			NotificationsUtil.ToastShort(mActivity, "下载歌曲载入出错");
			e.printStackTrace();
		}
		
		downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position < downloadAdapter.getCount()){	
					Song s = downloadAdapter.getItem(position);
					if (s != null) {
						// Only fully downloaded songs start playback. The start index is the
						// clicked song's place in the adapter's play list, matched by song id, and
						// it is 0 when no id matches. For example, a match at list index 3 plays
						// from 3.
						if (s.getDownloadStatus() == Song.DOWNLOAD_STATUS_FINISH) {
							List<Song> list = downloadAdapter.getPlaySongs();
							int index = 0;
							for (Song d : list) {
								if (d.getSongId() == s.getSongId()) {
									index = list.indexOf(d);
									break;
								}
							}
							mActivity.playDownloadedSongs(list, index);
						} else {
							NotificationsUtil.ToastShort(mActivity, "还未下载完成,请选择其他已完成歌曲");
						}
					}
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		// Starts the poll at once; each run then reposts itself.
		mHandler.sendEmptyMessage(MSG_UPDATE_DOWNLOAD_PRO);
		super.onResume();
	}

	@Override
	public void onPause() {
		mHandler.removeMessages(MSG_UPDATE_DOWNLOAD_PRO);
		
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		// The cursor is opened in onCreateView, so it is closed when that view goes.
		if (mDownloadCursor != null)
			mDownloadCursor.close();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		mActivity.unregisterReceiver(mReceiver);
		
		super.onDestroy();
	}

	@Override
	public void onMoreClick(int position, int height) {
		// One less than the last visible position, so a click on either of the bottom two visible
		// rows scrolls by the expanded height over 700 ms. For example, with rows 3..9 visible,
		// positions 8 and 9 scroll.
		int lastPos = downloadList.getLastVisiblePosition() - 1;
		
		if (position >= lastPos) {
			Log.d("curadio", "download Song last one,need scroll height " + height);
			downloadList.smoothScrollBy(height, 700);
		}
	}

	@Override
	public void onSendSongClick(Song s) {
        MobclickAgent.onEvent(mActivity, "down_send_song");
	    
	    Intent i = new Intent(mActivity, SendSongActivity.class);
	    i.putExtra("song", s);
	    startActivity(i);
		
	}

	@Override
	public void onRingbackClick(int songId) {
        MobclickAgent.onEvent(mActivity, "down_set_ring");
	    
	    mActivity.setRingback(songId);
		
	}

	@Override
	public void onDeleteClick(int position) {
        MobclickAgent.onEvent(mActivity, "down_delete_song");
        
        // Out-of-range positions are ignored silently. Only a failure to build the Song from the
        // row shows the error toast, because success returns early.
        if (position >= 0 && position < mDownloadCursor.getCount()) {
        	mDownloadCursor.moveToPosition(position);
        	try {
				Song s = Song.toSong(mDownloadCursor);
				mActivity.deleteDownloadSong(s);
				
				// Re-checks the empty-list text 1.5 s after the delete is requested.
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_NODOWNLOAD, 1500);
				return;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			
			NotificationsUtil.ToastShort(mActivity, "删除歌曲出错");
        }
	}
}
