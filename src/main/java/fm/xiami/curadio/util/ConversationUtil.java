package fm.xiami.curadio.util;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import fm.xiami.curadio.data.model.ConversationPost;

public class ConversationUtil {
	public static JSONObject createConversationJSON(List<ConversationPost> posts, Map<String, String> profile) throws org.json.JSONException { return null; }
}
