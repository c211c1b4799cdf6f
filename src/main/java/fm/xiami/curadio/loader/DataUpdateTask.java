/*
 * Background refresh run as three independent steps: fetch conversation posts newer than the
 * stored last post time, refresh the category radios, then upload queued play records. Each step
 * catches its own exceptions, so a failure in one does not stop the others.
 */
package fm.xiami.curadio.loader;

import android.content.Intent;
import android.os.AsyncTask;

import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.activity.MainActivity;
import fm.xiami.curadio.data.DataStore;
import fm.xiami.curadio.data.model.ConversationPost;
import fm.xiami.curadio.data.model.KeyValue;
import fm.xiami.curadio.data.model.SongHistory;
import fm.xiami.curadio.util.API;
import fm.xiami.curadio.util.NotificationsUtil;

import java.util.List;

/**
 * 后台更新：新的漂流瓶，分类电台，补发未记录的播放记录
 */
public class DataUpdateTask extends AsyncTask<Void, Void, Void> {
	
	RadioApplication mApp;
	
	public DataUpdateTask(MainActivity activity) {
		mApp = (RadioApplication) activity.getApplicationContext();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		API api = mApp.getApi();
		DataStore ds = mApp.getDataStore();
		int owner = mApp.getUserId();
		
		// 漂流瓶
		try {
			// The value defaults to 0 when no last post time has been stored yet.
			long lastTime = Long.parseLong(ds.getValue(KeyValue.KEY_LAST_POST_TIME, "0"));
			List<ConversationPost> posts = api.getConversationPost(lastTime);
			if (!posts.isEmpty()) {
				ds.addPostsAndUpdateConversation(posts, owner);
				Intent i = new Intent("com.xiami.conversation_update");
				// The broadcast carries the time the fetch started from, not the time of the
				// newest post received.
				i.putExtra("lastTime", lastTime);
				mApp.sendBroadcast(i);
				NotificationsUtil.notifyNewBottles(mApp, posts.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 分类电台
		try {
			ds.updateCategoryRadios(api.getCategoryRadios());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 播放记录，上传失败的留到下次
		try {
			SongHistory sh;
			// The loop stops at the first record the server does not accept, and that record stays
			// stored for the next run. Deleting each uploaded record before fetching again keeps
			// the loop from resending it.
			while ((sh = ds.getSongHistoryForAsync(owner)) != null && api.updatePlayLog(sh.getSongId())) {
				ds.deleteSongHistory(sh);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
