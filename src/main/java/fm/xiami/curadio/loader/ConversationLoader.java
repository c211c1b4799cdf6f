/*
 * AsyncTaskLoader that reads the current user's conversations from the DataStore on a background
 * thread.
 */
package fm.xiami.curadio.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.Conversation;

import java.sql.SQLException;
import java.util.List;

/**
 * 当前用户的会话列表
 */
public class ConversationLoader extends AsyncTaskLoader<List<Conversation>> {
	
	RadioApplication mApp;
	
	public ConversationLoader(Context context) {
		super(context);
		mApp = (RadioApplication) context.getApplicationContext();
	}
	
	// 每次startLoading都重新读取
	@Override
	protected void onStartLoading() {
		forceLoad();
	}
	
	@Override
	public List<Conversation> loadInBackground() {
		try {
			return mApp.getDataStore().getConversations(mApp.getUserId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A SQLException yields null rather than an empty list, so the loader's callback must
		// handle null.
		return null;
	}
}
