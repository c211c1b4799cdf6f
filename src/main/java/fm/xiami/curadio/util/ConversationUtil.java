/*
 * Turns a conversation's posts, in list order, into one JSON object. The object holds a posts
 * array plus the user's own nickname and avatar taken from the profile map.
 */
package fm.xiami.curadio.util;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fm.xiami.curadio.data.model.ConversationPost;

public class ConversationUtil {
	
	/**
	 * 生成会话页面(music2.html)显示用的JSON
	 * 
	 * @param posts
	 * @param profile 用户资料，提供自己的昵称和头像
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject createConversationJSON(List<ConversationPost> posts, Map<String, String> profile) throws JSONException {
		JSONArray jPosts = new JSONArray();
		for (ConversationPost post : posts) {
			JSONObject jPost = new JSONObject();
			jPost.put("time", post.getTime());
			jPost.put("content", post.getContent());
			jPost.put("sendBySelf", post.isSendBySelf());
			// name and avatar always belong to the other party, whichever side sent the post;
			// sendBySelf marks who sent it.
			jPost.put("name", post.getWithUserName());
			jPost.put("avatar", post.getWithUserAvatar());
			// 包含歌曲时才加入song
			if (post.getSongId() > 0) {
				jPost.put("song", new JSONObject().put("id", post.getSongId())
						.put("name", post.getSongName()).put("artist", post.getSongArtistName()));
			}
			jPosts.put(jPost);
		}
		JSONObject data = new JSONObject();
		data.put("posts", jPosts);
		// A missing profile key gives null, and JSONObject.put with a null value removes the key,
		// so myName or myAvatar is then absent.
		data.put("myName", profile.get("nickname"));
		data.put("myAvatar", profile.get("avatar"));
		return data;
	}
}
