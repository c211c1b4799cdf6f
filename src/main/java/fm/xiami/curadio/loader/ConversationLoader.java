package fm.xiami.curadio.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import fm.xiami.curadio.data.model.Conversation;

import java.util.List;

public class ConversationLoader extends AsyncTaskLoader<List<Conversation>> {
	public ConversationLoader(Context context) { super(context); }
	@Override
	public List<Conversation> loadInBackground() { return null; }
}
