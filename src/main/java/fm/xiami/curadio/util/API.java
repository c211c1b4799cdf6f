/*
 * Wraps the radio server's HTTP JSON API for the app. Each request method fills the brace
 * placeholders of a path template from a map of argument values. It prefixes the result with one
 * of three base addresses, chosen by the current network type except in downloadSong, fetches a
 * JSONObject through Web, and turns the reply into a String, boolean, Map, or a list of Song,
 * Radio, Artist or ConversationPost. The shared RadioApplication supplies the stored telephone
 * number, password, user id and device details at call time, and FmSetting.checkNetworkType
 * inspects it before each request. Most methods judge the reply by its status field, and a missing
 * JSON key surfaces as JSONException.
 */
package fm.xiami.curadio.util;

import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.Artist;
import fm.xiami.curadio.data.model.ConversationPost;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.exception.NoActiveNetworkException;
import fm.xiami.curadio.exception.ProductStatusException;
import fm.xiami.curadio.exception.URLArgNotFoundException;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装API调用
 * 该类的所有方法都可能抛出JSONException
 */
public class API {
	/**
	 * Default base, used whenever the network type is neither FmSetting.NETWORK_TYPE_NET nor
	 * NETWORK_TYPE_WAP, for example on wifi. Every endpoint path below is appended to exactly one
	 * of these three bases.
	 */
	private static String url_prefix = "http://www.radio.example/app/unicom";
	/**
	 * Base chosen when the network check returns NETWORK_TYPE_NET; the paths are the same as with
	 * the default base, only the host differs.
	 */
	private static String url_prefix_net = "http://203.0.113.10/app/unicom";
	/**
	 * Base chosen when the network check returns NETWORK_TYPE_WAP.
	 */
	private static String url_prefix_wap = "http://10.123.254.31/app/unicom";
	/**
	 * Has no placeholders, so getConfig concatenates it directly instead of passing it through
	 * URLUtil.parseUrl.
	 */
	private static String url_config = "/woconfig";
	
	//关注度相关API操作
	private static String url_play_log = "/playlog?tel={tel}&pw={pw}&song_id={song_id}";
	
	/**
	 * Each {word} in these templates lines up with a key that the calling method puts into its arg
	 * map, so renaming a placeholder means renaming the map key in that method too.
	 */
	private static String url_fav = "/store?tel={tel}&pw={pw}&song_id={song_id}";
	private static String url_unfav = "/unstore?tel={tel}&pw={pw}&song_id={song_id}";
	private static String url_download = "/download?tel={tel}&pw={pw}&song_id={song_id}";
	/**
	 * Here {name} carries the device name and {mark} the device id; register uses {dname} for the
	 * device name because its {name} holds the user's nickname.
	 */
	private static String url_login = "/login?tel={tel}&pw={pw}&device_mark={mark}&device_os={os}&device_name={name}";
	private static String url_register = "/register?tel={tel}&pw={pw}&code={code}&name={name}&device_mark={mark}&device_os={os}&device_name={dname}";
	/**
	 * Unlike the other templates, this one has a slash before the query string, so the request
	 * goes to the path with a trailing slash.
	 */
	private static String url_verify_code = "/checkcode/?tel={tel}";
	private static String url_forget_pw = "/getpwd?tel={tel}&code={code}";
	/**
	 * Activation and cancellation take only the stored credentials, and their replies are read
	 * with a trimmed, case-insensitive status check.
	 */
	private static String url_activate_business = "/subproduct?tel={tel}&pw={pw}";
	private static String url_cancel_business = "/unsubproduct?tel={tel}&pw={pw}";
	
	//编辑用户信息API
	private static String url_edit_profile = "/editprofile?tel={tel}&pw={pw}";
	
	//设置彩铃API
	private static String url_set_ringback = "/setcrbt?tel={tel}&pw={pw}&sid={sid}";
	
	/**
	 * Only tel, pw, ftel and content are templated; sendSong appends the song id as a separate sid
	 * parameter, and only for positive ids.
	 */
	private static String url_send_song = "/giftbottle?tel={tel}&pw={pw}&ftel={ftel}&content={content}";
	/**
	 * The gmt value is the lastTime argument of getConversationPost, converted with
	 * String.valueOf.
	 */
	private static String url_receive_bottle = "/receivebottle?tel={tel}&pw={pw}&gmt={gmt}";
	/**
	 * Carries no credentials or placeholders, so getAllConversationPosts concatenates it directly.
	 */
	private static String url_receive_all = "/getbottles";
	
	/**
	 * Used both directly and once for each song-bearing post in getConversationPost.
	 */
	private static String url_song_info = "/get-song-info?id={id}";
	/**
	 * The pager, recommend and top paths share the row parsing in getRadios; the category path has
	 * its own nested parser.
	 */
	private static String url_pager_radio = "/get-linked-radios";
	private static String url_recommand_radio = "/get-recommend-radios";
	private static String url_top100_radio = "/get-top-radios";
	private static String url_radio_category = "/radio-category-list";
	/**
	 * percent and opercent come from the two int similarity arguments of getPrivateRadioSongs.
	 */
	private static String url_private_radio_songs = "/guess-radio-songs?tel={tel}&pw={pw}&percent={percent}&opercent={opercent}";
	/**
	 * snum is filled from the similarty argument of getArtistRadioSongs; this template takes no
	 * password.
	 */
	private static String url_artist_radio_songs = "/artist-radio-songs?id={id}&tel={tel}&snum={snum}";
	private static String url_radio_songs = "/radio-songs?id={id}&tel={tel}";
	private static String url_search_artist_radio = "/search-artist?key={key}&page={page}";
	private static String url_recent_radio = "/get-recent-radios?tel={tel}&pw={pw}";
	
	/**
	 * Starts with '&' because every template it is appended to already contains a query string.
	 */
	private static String url_radio_log_suffix = "&log=1";
	/**
	 * Source of the telephone number, password, user id and device details read on each call, and
	 * the object passed to FmSetting.checkNetworkType.
	 */
	private RadioApplication mApp;
	
	public API(RadioApplication _app){
		mApp = _app;
	}
	
	/**
	 * 解析VIP BBCode，去掉烦人的VIP标签
	 * @param input
	 * @return
	 */
	public static String cleanBBcode(String input) {
		// A null input yields an empty string rather than null, so callers can use the result
		// without a null check.
		if(input == null) {
			return "";
		}
		
		input = input.replaceAll("\\[img.*?\\].*?\\[/img\\]", "");
		input = input.replaceAll("\\[flash\\].*?\\[/flash\\]", "");
		// Strips any leftover opening or closing tag made only of ASCII letters, including an
		// empty "[]"; "[b]hi[/b]" becomes "hi". A tag with other characters, such as "[url=x]" or
		// "[h1]", does not match and stays.
		input = input.replaceAll("\\[/?[a-zA-Z]*\\]", "");
		return input;
	}
	
	/**
	 * 获取最新配置
	 * @return
	 * @throws JSONException
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public JSONObject getConfig() throws JSONException, ClientProtocolException, IOException, NoActiveNetworkException {
		// Starts from the default base; the switch below replaces it for the two mobile network
		// types, a pattern repeated in the other request methods.
		String url = url_prefix + url_config;
		
		// checkNetworkType is declared to throw NoActiveNetworkException, which is why nearly
		// every request method lists it; downloadSong takes the type as a parameter and does not.
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = url_prefix_net + url_config;
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = url_prefix_wap + url_config;
			break;
			
		default:
			break;
		}
		
		// Web.getJSONObject performs the request; IO and protocol failures propagate to the caller
		// unchanged.
		JSONObject data = Web.getJSONObject(url);
		
		// Compared case-sensitively, so "OK" is treated as failure here and null is returned; a
		// reply without status throws JSONException.
		if(data.getString("status").equals("ok")) {
			return data.getJSONObject("data");
		} else {
			return null;
		}
		
		
	}
	
	/**
	 * 获取验证码，成功时返回“ok”，否则返回出错信息
	 * 
	 * @return
	 * @throws JSONException
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public String getVerifyCode(String tel) throws JSONException, URLArgNotFoundException, ClientProtocolException, IOException, NoActiveNetworkException {
		JSONObject data;
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", tel);
		// The URL is first filled against the default base and then rebuilt for NET or WAP, so
		// parseUrl may run twice per call.
		String url = URLUtil.parseUrl(url_prefix + url_verify_code, arg);
        
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_verify_code, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_verify_code, arg);
			break;
			
		default:
			break;
		}
		
		data = Web.getJSONObject(url);
		
		// data.get returns an Object, so this is an Object equality check that holds only for the
		// string "ok"; otherwise msg must be present or getString throws.
		return data.get("status").equals("ok") ?
				"ok" : data.getString("msg");
	}
	
	/**
	 * 忘记密码，返回bool
	 * 
	 * @param tel
	 * @param code
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws URLArgNotFoundException
	 * @throws NoActiveNetworkException 
	 */
	public boolean forgetPassword(String tel, String code) throws ClientProtocolException, JSONException, IOException, URLArgNotFoundException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", tel);
		arg.put("code", code);
		String url = URLUtil.parseUrl(url_prefix + url_forget_pw, arg);
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_forget_pw, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_forget_pw, arg);
			break;
			
		default:
			break;
		}

		JSONObject data = Web.getJSONObject(url);
		
		// Only the status is returned; any msg text the server sends on failure is discarded.
		return data.get("status").equals("ok");
	}
	
	/**
	 * 注册，返回Map
	 * 
	 * 如果status返回“ok”，则除了msg外的所有内容均有效。
	 * 否则，除了msg外的所有内容均无效
	 * 
	 * @param tel
	 * @param name
	 * @param pw
	 * @param code
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public Map<String, String> register(String tel, String name, String pw, String code) throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", tel);
		// Only the nickname is URL-encoded before substitution, using the single-argument
		// URLEncoder.encode and therefore the platform default charset; tel, pw and code are
		// inserted as given.
		arg.put("name", URLEncoder.encode(name));
		arg.put("pw", pw);
		arg.put("code", code);
		// Device id, the fixed OS string and the device name come from mApp or literals rather
		// than from the caller.
		arg.put("mark", mApp.getDeviceId_2());
		arg.put("os", "android");
		arg.put("dname", mApp.getDeviceName());
		String url = URLUtil.parseUrl(url_prefix + url_register, arg);
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_register, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_register, arg);
			break;
			
		default:
			break;
		}
		
		// On success the map holds userId, telephone, password, nickname, avatar, avatarNet,
		// avatarWap and activated; on failure it holds only msg, so the presence of userId or msg
		// tells the outcome.
		Map<String, String> profile = new HashMap<String, String>();
		JSONObject data = Web.getJSONObject(url);
		
		// Case-insensitive here, unlike getConfig, so "OK" counts as success.
		if(data.getString("status").equalsIgnoreCase("ok")) {
			JSONObject jProfile = data.getJSONObject("data");
			// Every profile field read with getString must be present in data, or JSONException
			// aborts the whole call.
			profile.put("userId", jProfile.getString("uid"));
			profile.put("telephone", tel);
			// telephone and password are the caller's own arguments echoed back, not values
			// returned by the server.
			profile.put("password", pw);
			profile.put("nickname", jProfile.getString("name"));
			profile.put("avatar", jProfile.getString("avatar"));
			profile.put("avatarNet", jProfile.getString("avatar_net"));
			profile.put("avatarWap", jProfile.getString("avatar_wap"));
			// product_status is kept as a string under the key activated; nothing here interprets
			// it.
			profile.put("activated", jProfile.getString("product_status"));
		} else {
			// msg is required on failure; if it is absent, getString throws instead of returning
			// an empty map.
			profile.put("msg", data.getString("msg"));
		}
		
		return profile;
	}
	
	/**
	 * 登陆，返回用户资料Map
	 * 
	 * 如果status返回“ok”，则除了msg外的所有内容均有效。
	 * 否则，除了msg外的所有内容均无效
	 * 
	 * @param tel
	 * @param pw
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public Map<String, String> login(String tel, String pw) throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", tel);
		arg.put("pw", pw);
		arg.put("mark", mApp.getDeviceId_2());
		arg.put("os", "android");
		arg.put("name", mApp.getDeviceName());
		String url = URLUtil.parseUrl(url_prefix + url_login, arg);
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_login, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_login, arg);
			break;
			
		default:
			break;
		}
		
		Map<String, String> profile = new HashMap<String, String>();
		JSONObject data = Web.getJSONObject(url);
		
		if(data.getString("status").equalsIgnoreCase("ok")) {
			JSONObject jProfile = data.getJSONObject("data");
			profile.put("userId", jProfile.getString("uid"));
			profile.put("telephone", tel);
			profile.put("password", pw);
			profile.put("nickname", jProfile.getString("name"));
			profile.put("avatar", jProfile.getString("avatar"));
			profile.put("avatarNet", jProfile.getString("avatar_net"));
			profile.put("avatarWap", jProfile.getString("avatar_wap"));
			profile.put("activated", jProfile.getString("product_status"));
		} else {
			
			// 登录失败但存在绑定信息，添加绑定信息
			if(data.has("bindcount")) {
				// Only the presence of bindcount is tested; the map receives the fixed string "2"
				// whatever value the server sent.
				profile.put("bindcount", "2");
			}
			
			profile.put("msg", data.getString("msg"));
		}
		
		return profile;
	}
	
	/**
	 * 修改密码，返回String
	 * 返回“ok”表示OK，返回其他表示出错信息
	 * 
	 * @param newPassword
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public String editPassword(String newPassword) throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		// The request is authorised with the credentials currently held by mApp, not with
		// arguments, so it acts on whichever account the application has stored.
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		String url = URLUtil.parseUrl(url_prefix + url_edit_profile, arg);
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_edit_profile, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_edit_profile, arg);
			break;
			
		default:
			break;
		}
		// The new password is appended after the template is filled and encoded as UTF-8, so
		// characters such as '&' or spaces cannot split the query; the same editprofile URL is
		// reused with newpw, name or avatar depending on the method.
		JSONObject data = Web.getJSONObject(url.concat("&newpw=" + URLEncoder.encode(newPassword, "utf-8")));
		
		return data.get("status").equals("ok") ?
				"ok" : data.getString("msg");
	}
	
	/**
	 * 编辑昵称，返回boolean
	 * 
	 * @param nickname
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public boolean editNickname(String nickname) throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		String url = URLUtil.parseUrl(url_prefix + url_edit_profile, arg);
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_edit_profile, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_edit_profile, arg);
			break;

		default:
			break;
		}
		
		// A null nickname returns false without any request, although the URL and network check
		// above have already run and can still throw.
		if(nickname == null) {
			return false;
		}
		
		// The nickname is UTF-8 encoded; the single editprofile endpoint tells nickname edits from
		// other edits by the name parameter.
		JSONObject data = Web.getJSONObject(url.concat("&name=" + URLEncoder.encode(nickname, "utf-8")));

		// Equivalent to the equality result itself: true only when status is exactly "ok".
		return data.get("status").equals("ok") ?
				true : false;
	}
	
	/**
	 * 编辑头像，上传头像文件，返回0
	 * 
	 * @param avatar
	 * @param uploadFile
	 * @return
	 * @throws URLArgNotFoundException 
	 * @throws IOException 
	 * @throws NoActiveNetworkException 
	 */
	public int editAvatar(String avatar, File uploadFile) throws URLArgNotFoundException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		String url = URLUtil.parseUrl(url_prefix + url_edit_profile, arg);
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_edit_profile, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_edit_profile, arg);
			break;
			
		default:
			break;
		}
		// The avatar value is appended as given and also passed to Web.uploadFile with the file;
		// the upload's outcome is not inspected, so 0 is returned whenever no exception escapes.
		Web.uploadFile(url.concat("&avatar=" + avatar), avatar, uploadFile);
		
		return 0;
	}
	
	/**
	 * 激活业务，返回String
	 * 
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public String activateBusiness() throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		String url = URLUtil.parseUrl(url_prefix + url_activate_business, arg);
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_activate_business, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_activate_business, arg);
			break;
			
		default:
			break;
		}
		JSONObject data = Web.getJSONObject(url);
		
		// Trimmed and case-insensitive, so a status of " OK " counts as success and yields "ok";
		// any other status returns the server's msg.
		return data.getString("status").trim().equalsIgnoreCase("ok") ?
				"ok" : data.getString("msg");
	}
	
	/**
	 * 终止业务，返回String
	 * 
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public String cancelBusiness() throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		String url = URLUtil.parseUrl(url_prefix + url_cancel_business, arg);
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_cancel_business, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_cancel_business, arg);
			break;
			
		default:
			break;
		}
		JSONObject data = Web.getJSONObject(url);
		
		// Same reply handling as activateBusiness: "ok" for a trimmed, case-insensitive ok status,
		// otherwise msg.
		return data.getString("status").trim().equalsIgnoreCase("ok") ?
				"ok" : data.getString("msg");
	}
	
	/**
	 * 收藏歌曲，返回boolean
	 * 
	 * @param songId
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public boolean favSong(int songId) throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		// The int id is converted to text so that the arg map holds only strings.
		arg.put("song_id", Integer.toString(songId));
		String url = URLUtil.parseUrl(url_prefix + url_fav, arg);
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_fav, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_fav, arg);
			break;
			
		default:
			break;
		}
		
		JSONObject data = Web.getJSONObject(url);
		
		// Strict match on the status string; any other value, including "OK", reports false.
		return data.get("status").equals("ok");
	}
	
	/**
	 * 取消收藏歌曲，返回boolean
	 *
	 * @param songId
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public boolean unfavSong(int songId) throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		arg.put("song_id", Integer.toString(songId));
		String url = URLUtil.parseUrl(url_prefix + url_unfav, arg);
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_unfav, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_unfav, arg);
			break;
			
		default:
			break;
		}

		JSONObject data = Web.getJSONObject(url);
		
		// Same status rule as favSong: only the exact string "ok" gives true.
		return data.get("status").equals("ok");
	}

	/**
	 * 下载歌曲，返回下载链接
	 * 
	 * @param songId
	 * @param networkType
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException 
	 */
	public String downloadSong(int songId, int networkType) throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		arg.put("song_id", Integer.toString(songId));
		String url = URLUtil.parseUrl(url_prefix + url_download, arg);
		// The host is chosen from the caller's networkType rather than a fresh network check, so
		// the same value decides both the host and which link is read below.
		switch (networkType) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_download, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_download, arg);
			break;
			
		default:
			break;
		}
		JSONObject data = Web.getJSONObject(url);
		// The data object is read before any status check, so a failure reply without data throws
		// JSONException instead of returning null.
		JSONObject jUrls = data.getJSONObject("data");
		
		String downloadUrl = null;
		
		// 按网络类型选取下载链接
		switch (networkType) {
		// Picks one of three links by network type, e.g. NETWORK_TYPE_WAP uses the WAP host and
		// song_file_wap; a type matching none of the three cases leaves downloadUrl null, which is
		// what the method then returns.
		case FmSetting.NETWORK_TYPE_WIFI:
			downloadUrl = jUrls.getString("song_file"); 
			break;

		case FmSetting.NETWORK_TYPE_NET:
			downloadUrl = jUrls.getString("song_file_net"); 
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			downloadUrl = jUrls.getString("song_file_wap"); 
			break;

		default:
			break;
		}
		
		// 返回下载链接
		return downloadUrl; 
	}
	
	/**
	 * 设置彩铃，返回String
	 * 
	 * @param songId
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public String setRingback(int songId) throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		// This endpoint names the song parameter sid rather than song_id.
		arg.put("sid", Integer.toString(songId));
		String url = URLUtil.parseUrl(url_prefix + url_set_ringback, arg);
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_set_ringback, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_set_ringback, arg);
			break;
			
		default:
			break;
		}

		JSONObject data = Web.getJSONObject(url);
		
		// Returns "ok" for the exact ok status, otherwise the server's msg.
		return data.get("status").equals("ok") ?
				"ok" : data.getString("msg");
	}
	
	/**
	 * 发送消息或歌曲，返回Map
	 * 
	 * @param toTel
	 * @param content
	 * @param songId
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public Map<String, String> sendSong(String toTel, String content, int songId) throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		arg.put("ftel", toTel);
		// The message text is inserted into the template without encoding, unlike the nickname and
		// password in other methods.
		arg.put("content", content);
		
		String url = URLUtil.parseUrl(url_prefix + url_send_song, arg);
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_send_song, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_send_song, arg);
			break;
			
		default:
			break;
		}
		
		// A songId of zero or below sends a text-only message with no sid parameter; e.g. 0 sends
		// just the content, while 42 appends "&sid=42".
		if(songId > 0) {
			url = url.concat("&sid=" + Integer.toString(songId));
		}
		
		JSONObject data = Web.getJSONObject(url);
		Map<String, String> map;
		
		// Success yields either the friend's details or default details; both include gmt from the
		// top level of the reply, but only the friend branch includes uid.
		if(data.get("status").equals("ok")) {
			
			// 存在好友时返回好友信息，否则返回默认用户信息
			if(data.has("friends")) {
				map = new HashMap<String, String>();
				JSONObject jFriend = data.getJSONObject("friends");
				// uid is read with get().toString(), so a numeric or string uid both end up as
				// text.
				map.put("uid", jFriend.get("uid").toString());
				map.put("avatar", jFriend.getString("avatar"));
				map.put("avatar_net", jFriend.getString("avatar_net"));
				map.put("avatar_wap", jFriend.getString("avatar_wap"));
				map.put("name", jFriend.getString("name"));
				map.put("telephone", jFriend.getString("telephone"));
				map.put("gmt", data.get("gmt").toString());
			} else {
				map = new HashMap<String, String>();
				JSONObject jDefault = data.getJSONObject("default");
				map.put("avatar", jDefault.getString("avatar"));
				map.put("avatar_net", jDefault.getString("avatar_net"));
				map.put("avatar_wap", jDefault.getString("avatar_wap"));
				map.put("name", jDefault.getString("name"));
				map.put("telephone", jDefault.getString("telephone"));
				map.put("gmt", data.get("gmt").toString());
			}
		} else {
			map = new HashMap<String, String>();
			map.put("msg", data.getString("msg"));
		}
		
		return map;
	}
	
	/**
	 * 获取消息列表，返回消息列表List
	 * 
	 * @param lastTime
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public List<ConversationPost> getConversationPost(long lastTime) throws URLArgNotFoundException, JSONException, ClientProtocolException, IOException, NoActiveNetworkException {
		List<ConversationPost> posts;
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		// lastTime goes in as decimal text, so 0 is sent as "0".
		arg.put("gmt", String.valueOf(lastTime));
		String url = URLUtil.parseUrl(url_prefix + url_receive_bottle, arg);
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_receive_bottle, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_receive_bottle, arg);
			break;
			
		default:
			break;
		}
		JSONObject data = Web.getJSONObject(url);
		JSONArray jPosts = data.getJSONArray("data");
		posts = new ArrayList<ConversationPost>();
		// The array length is read once into c before the loop.
		for(int i = 0, c = jPosts.length(); i < c; i++) {
			JSONObject jPost = jPosts.getJSONObject(i);
			ConversationPost post = new ConversationPost();
			// Each post is stamped with the current user's id from mApp as owner, since the reply
			// rows carry only the other party's uid.
			post.setOwner(mApp.getUserId());
			post.sendByFriend(jPost.getInt("uid"));
			post.setTime(jPost.getLong("gmt_create"));
			post.setWithUserName(jPost.getString("name"));
			post.setWithUserAvatar(jPost.getString("avatar"));
			post.setWithUserAvatarNet(jPost.getString("avatar_net"));
			post.setWithUserAvatarWap(jPost.getString("avatar_wap"));
			post.setWithUserTel(jPost.getString("telephone"));
			post.setContent(jPost.getString("content"));
			
			// 如果song_id为空，说明只是一个消息，不包括歌曲
			if(jPost.get("song_id").equals(JSONObject.NULL)) {
				posts.add(post);
				
			// 否则说明包含歌曲
			} else {
				// Each song-bearing post makes one more request through getSongInfo, so a list
				// with three songs costs four requests, and any failing lookup throws and discards
				// the whole list.
				post.setSong(this.getSongInfo(jPost.getInt("song_id")));
				posts.add(post);
			}			
		}
		return posts;
	}
	
	/**
	 * 获取所有消息
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public List<ConversationPost> getAllConversationPosts() throws ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		// Takes no credentials; the template has no placeholders, so no URLArgNotFoundException is
		// declared.
		String url = url_prefix + url_receive_all;
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = url_prefix_net + url_receive_all;
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = url_prefix_wap + url_receive_all;
			break;
			
		default:
			break;
		}
		
		List<ConversationPost> posts = new ArrayList<ConversationPost>();
		JSONObject data = Web.getJSONObject(url);
		JSONArray jPosts = data.getJSONArray("data");
		
		for(int i = 0, c = jPosts.length(); i < c; i++) {
			JSONObject jPost = jPosts.getJSONObject(i);
			ConversationPost post = new ConversationPost();
			
			// These posts get only uid, name, telephone, content and song name; owner, time,
			// avatars and song details stay unset, unlike in getConversationPost.
			post.sendByFriend(jPost.getInt("uid"));
			post.setWithUserName(jPost.getString("name"));
			post.setWithUserTel(jPost.getString("telephone"));
			post.setContent(jPost.getString("content"));
			post.setSongName(jPost.getString("song_name"));
			
			posts.add(post);
		}
		
		return posts;
	}
	
	/**
	 * 获取歌曲信息
	 * 
	 * @param songId
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public JSONObject getSongInfo(int songId) throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("id", String.valueOf(songId));
		String url = URLUtil.parseUrl(url_prefix + url_song_info, arg);
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_song_info, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_song_info, arg);
			break;
			
		default:
			break;
		}
		JSONObject data = Web.getJSONObject(url);
		// Returns the raw data object without checking status; a reply without data throws
		// JSONException.
		return data.getJSONObject("data");
	}

	/**
	 * 获取电台歌曲，返回List<Song>
	 * 
	 * @param id
	 * @param isLog
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws ProductStatusException 
	 * @throws NoActiveNetworkException 
	 */
	public List<Song> getRadioSongs(long id, boolean isLog) throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, ProductStatusException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("id", Long.toString(id));
		arg.put("tel", mApp.getTel());
		String url = URLUtil.parseUrl(url_prefix + url_radio_songs, arg);
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_radio_songs, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_radio_songs, arg);
			break;
			
		default:
			break;
		}
		
		// The log flag is appended after host selection, so it applies on every network type.
		if(isLog) {
			url = url.concat(url_radio_log_suffix);
		}
		
		JSONObject data = Web.getJSONObject(url);
		
		// 检测产品状态
		if(data.has("sub_status") && !"1".equals(data.getString("sub_status"))) {
			throw new ProductStatusException(data.getString("sub_status"));
		}
		
		// The songs sit under data.playlist, so a reply lacking either level throws JSONException.
		JSONArray jSongs = data.getJSONObject("data").getJSONArray("playlist");
		List<Song> songs = new ArrayList<Song>();
		int length = jSongs.length();
		
		for(int i = 0; i < length; i++) {
			JSONObject row = jSongs.getJSONObject(i);
			Song song = new Song();
			// Every field below is required; one row missing any key throws and discards the songs
			// already built.
			song.setSongId(row.getInt("song_id"));
			song.setSongName(row.getString("song_name"));
			song.setArtistName(row.getString("artist_name"));
			song.setArtistId(row.getInt("artist_id"));
			song.setAlbumName(row.getString("album_name"));
			song.setAlbumId(row.getInt("album_id"));
			song.setLevel(row.getInt("song_level"));
			song.setFile(row.getString("song_location"));
			song.setFileNet(row.getString("song_location_net"));
			song.setFileWap(row.getString("song_location_wap"));
			song.setCover(row.getString("song_logo"));
			song.setCoverNet(row.getString("song_logo_net"));
			song.setCoverWap(row.getString("song_logo_wap"));
			song.setLrc(row.getString("song_lrc"));
			song.setLrcNet(row.getString("song_lrc_net"));
			song.setLrcWap(row.getString("song_lrc_wap"));
			song.setArtistCover(row.getString("artist_logo"));
			song.setArtistCoverNet(row.getString("artist_logo_net"));
			song.setArtistCoverWap(row.getString("artist_logo_wap"));
			// crbt is read as an int and stored on the song without interpretation here.
			song.setCrbt(row.getInt("crbt"));
			songs.add(song);
		}

		return songs;
	}
	
	/**
	 * 获取艺人电台歌曲，返回List<Song>
	 * 
	 * @param artistId
	 * @param similarty
	 * @param isLog
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws ProductStatusException 
	 * @throws NoActiveNetworkException 
	 */
	public List<Song> getArtistRadioSongs(int artistId, int similarty, boolean isLog) throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, ProductStatusException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		// The int artist id is widened to long only to reuse Long.toString; the text is the same
		// as Integer.toString would give.
		arg.put("id", Long.toString(artistId));
		arg.put("tel", mApp.getTel());
		arg.put("snum", String.valueOf(similarty));
		String url = URLUtil.parseUrl(url_prefix + url_artist_radio_songs, arg);
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_artist_radio_songs, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_artist_radio_songs, arg);
			break;
			
		default:
			break;
		}
		
		if(isLog) {
			url = url.concat(url_radio_log_suffix);
		}
		
		// Same status handling and playlist parsing as getRadioSongs, with the artist id and
		// similarity count in the query.
		JSONObject data = Web.getJSONObject(url);
		
		// 检测产品状态
		if(data.has("sub_status") && !"1".equals(data.getString("sub_status"))) {
			throw new ProductStatusException(data.getString("sub_status"));
		}
		
		JSONArray jSongs = data.getJSONObject("data").getJSONArray("playlist");
		List<Song> songs = new ArrayList<Song>();
		int length = jSongs.length();
		
		for(int i = 0; i < length; i++) {
			JSONObject row = jSongs.getJSONObject(i);
			Song song = new Song();
			song.setSongId(row.getInt("song_id"));
			song.setSongName(row.getString("song_name"));
			song.setArtistName(row.getString("artist_name"));
			song.setArtistId(row.getInt("artist_id"));
			song.setAlbumName(row.getString("album_name"));
			song.setAlbumId(row.getInt("album_id"));
			song.setLevel(row.getInt("song_level"));
			song.setFile(row.getString("song_location"));
			song.setFileNet(row.getString("song_location_net"));
			song.setFileWap(row.getString("song_location_wap"));
			song.setCover(row.getString("song_logo"));
			song.setCoverNet(row.getString("song_logo_net"));
			song.setCoverWap(row.getString("song_logo_wap"));
			song.setLrc(row.getString("song_lrc"));
			song.setLrcNet(row.getString("song_lrc_net"));
			song.setLrcWap(row.getString("song_lrc_wap"));
			song.setArtistCover(row.getString("artist_logo"));
			song.setArtistCoverNet(row.getString("artist_logo_net"));
			song.setArtistCoverWap(row.getString("artist_logo_wap"));
			song.setCrbt(row.getInt("crbt"));
			songs.add(song);
		}

		return songs;
	}
	
	/**
	 * 获取私人电台歌曲，返回List<Song>
	 * 
	 * @param similarty
	 * @param osimilarty
	 * @param isLog
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws URLArgNotFoundException
	 * @throws ProductStatusException 
	 * @throws NoActiveNetworkException 
	 */
	public List<Song> getPrivateRadioSongs(int similarty, int osimilarty, boolean isLog) throws ClientProtocolException, JSONException, IOException, URLArgNotFoundException, ProductStatusException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		// The two similarity ints are sent as plain decimal text; no range is enforced here.
		arg.put("percent", String.valueOf(similarty));
		arg.put("opercent", String.valueOf(osimilarty));
		String url = URLUtil.parseUrl(url_prefix + url_private_radio_songs, arg);
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_private_radio_songs, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_private_radio_songs, arg);
			break;
			
		default:
			break;
		}
		
		if(isLog) {
			url = url.concat(url_radio_log_suffix);
		}
		
		// Unlike the other song lists, this request carries the password, since the playlist is
		// built for the stored account.
		JSONObject data = Web.getJSONObject(url);
		
		// 检测产品状态
		if(data.has("sub_status") && !"1".equals(data.getString("sub_status"))) {
			throw new ProductStatusException(data.getString("sub_status"));
		}
		
		JSONArray jSongs = data.getJSONObject("data").getJSONArray("playlist");
		List<Song> songs = new ArrayList<Song>();
		int length = jSongs.length();
		
		for(int i = 0; i < length; i++) {
			JSONObject row = jSongs.getJSONObject(i);
			Song song = new Song();
			song.setSongId(row.getInt("song_id"));
			song.setSongName(row.getString("song_name"));
			song.setArtistName(row.getString("artist_name"));
			song.setArtistId(row.getInt("artist_id"));
			song.setAlbumName(row.getString("album_name"));
			song.setAlbumId(row.getInt("album_id"));
			song.setLevel(row.getInt("song_level"));
			song.setFile(row.getString("song_location"));
			song.setFileNet(row.getString("song_location_net"));
			song.setFileWap(row.getString("song_location_wap"));
			song.setCover(row.getString("song_logo"));
			song.setCoverNet(row.getString("song_logo_net"));
			song.setCoverWap(row.getString("song_logo_wap"));
			song.setLrc(row.getString("song_lrc"));
			song.setLrcNet(row.getString("song_lrc_net"));
			song.setLrcWap(row.getString("song_lrc_wap"));
			song.setArtistCover(row.getString("artist_logo"));
			song.setArtistCoverNet(row.getString("artist_logo_net"));
			song.setArtistCoverWap(row.getString("artist_logo_wap"));
			song.setCrbt(row.getInt("crbt"));
			// similar is true only when is_store is 0, e.g. 0 gives true and 1 gives false; any
			// other value also gives false.
			song.setSimilar(row.getInt("is_store") == 0 ? true : false);
			songs.add(song);
		}

		return songs;
	}
	
	/**
	 * 获取分类电台，返回List<Radio>
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public List<Radio> getCategoryRadios() throws ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		String url = url_prefix + url_radio_category;
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = url_prefix_net + url_radio_category;
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = url_prefix_wap + url_radio_category;
			break;
			
		default:
			break;
		}
		
		JSONObject data = Web.getJSONObject(url);
		JSONArray categories = data.getJSONArray("data");
		List<Radio> radios = new ArrayList<Radio>();
		
		for(int i = 0, c = categories.length(); i < c; i++) {
			JSONObject category = categories.getJSONObject(i);
			String categoryName = category.getString("categoryName");
			int ctg;
			// Six fixed category labels map to the Radio.CTG constants after trimming; a category
			// with any other label is skipped together with all its radios.
			if(categoryName.trim().equals("热门类")) {
				ctg = Radio.CTG_HOT;
			} else if(categoryName.trim().equals("风格类")) {
				ctg = Radio.CTG_STYLE;
			} else if(categoryName.trim().equals("星座类")) {
				ctg = Radio.CTG_ASTRO;
			} else if(categoryName.trim().equals("心情类")) {
				ctg = Radio.CTG_MOOD;
			} else if(categoryName.trim().equals("艺人类")) {
				ctg = Radio.CTG_ARTIST;
			} else if(categoryName.trim().equals("年代类")) {
				ctg = Radio.CTG_OLD;
			} else {
				// 未知的电台类型，跳过
				continue;
			}
			
			JSONArray jRadios = category.getJSONArray("radios");

			for(int r = 0, count = jRadios.length(); r < count; r++) {
				JSONObject row = jRadios.getJSONObject(r);

				Radio radio = new Radio();
				// object_type为5表示艺人电台
				if(row.getInt("object_type") == 5) {
					radio.setArtistID(row.getInt("object_id"));
					radio.setType(Radio.TYPE_ARTIST);
				} else {
					radio.setRadioID(row.getInt("radio_id"));
					radio.setType(Radio.TYPE_NORMAL);
				}
				radio.setCover(row.getString("radio_logo"));
				radio.setCoverNet(row.getString("radio_logo_net"));
				radio.setCoverWap(row.getString("radio_logo_wap"));
				radio.setRadioName(row.getString("radio_name"));
				// Each radio inherits the category constant of the group it was listed under.
				radio.setCategory(ctg);
				
				radios.add(radio);
			}
		}
		
		return radios;
	}
	
	/**
	 * 获取电台分页，返回List<Radio>
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public List<Radio> getPagerRadios() throws ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		// Delegates to getRadios, which shares the row parsing with the recommend and top lists.
		return getRadios(url_pager_radio);
	}

	/**
	 * 按接口路径获取电台列表，返回List<Radio>
	 */
	private List<Radio> getRadios(String path) throws ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		// Shared by the pager, recommend and top lists; path must be one of the placeholder-free
		// radio paths, because it is appended without parseUrl.
		String url = url_prefix + path;
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = url_prefix_net + path;
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = url_prefix_wap + path;
			break;
			
		default:
			break;
		}
		
		JSONObject data = Web.getJSONObject(url);
		JSONArray jRadios = data.getJSONArray("data");
		
		List<Radio> radios = new ArrayList<Radio>();
		
		for(int i = 0, c = jRadios.length(); i < c; i++) {
			JSONObject row = jRadios.getJSONObject(i);
			
			Radio r = new Radio();
			// radio_id is read for every row, so artist rows also need it; this differs from
			// getCategoryRadios, which reads it only for non-artist rows.
			r.setRadioID(row.getInt("radio_id"));
			r.setCover(row.getString("radio_logo"));
			r.setCoverNet(row.getString("radio_logo_net"));
			r.setCoverWap(row.getString("radio_logo_wap"));
			r.setRadioName(row.getString("radio_name"));
			
			// object_type must be present and numeric here; a JSON null throws, whereas
			// getRecentRadios treats null as 0.
			if(row.getInt("object_type") == 5) {
				r.setArtistID(row.getInt("object_id"));
				r.setType(Radio.TYPE_ARTIST);
			} else {
				r.setType(Radio.TYPE_NORMAL);
			}
			
			radios.add(r);
		}

		return radios;
	}
	
	/**
	 * 获取推荐电台，返回List<Radio>
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public List<Radio> getRecommandRadios() throws ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		return getRadios(url_recommand_radio);
	}
	
	/**
	 * 获取top100电台，返回List<Radio>
	 * 
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public List<Radio> getTop100Radios() throws ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		return getRadios(url_top100_radio);
	}
	
	/**
	 * 获取搜索结果，返回List<Artist>
	 * 
	 * @param key
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public List<Artist> getSearchResults(String key) throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		
	    JSONObject jsonObject;
		// Only the base is chosen here; placeholders are filled afresh on each page pass.
		String tempUrl = url_prefix + url_search_artist_radio;
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			tempUrl = url_prefix_net + url_search_artist_radio;
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			tempUrl = url_prefix_wap + url_search_artist_radio;
			break;
			
		default:
			break;
		}
		
		List<Artist> artists = new ArrayList<Artist>();
		
		// Fetches pages 1 to 10 in turn, one request per page, so at most ten requests are made
		// for one search.
		int i = 1;
		do {
			Map<String, String> arg = new HashMap<String, String>();
			// The key is UTF-8 encoded before substitution, so spaces or non-ASCII letters do not
			// break the query.
			arg.put("key", URLEncoder.encode(key, "utf-8"));
			arg.put("page", Integer.toString(i));
			String url = URLUtil.parseUrl(tempUrl, arg);
			
			jsonObject = Web.getJSONObject(url);
			
			// data must exist on every page, or JSONException ends the search with no partial
			// result.
			jsonObject = jsonObject.getJSONObject("data");
			
			JSONArray jArtists;
			
			// Only the artists lookup is guarded; a page without it ends the loop early and
			// returns what was gathered, e.g. pages 1 and 2 with artists and page 3 without return
			// the first two pages' artists. Errors in individual rows still propagate.
			try {
				jArtists = jsonObject.getJSONArray("artists");    
			} catch(Exception e) {
				// data中没有artists时直接返回当前结果
				e.printStackTrace();
				return artists;
			}
			
			for(int j = 0, c = jArtists.length(); j < c; j++) {
				JSONObject row = jArtists.getJSONObject(j);
				Artist a = new Artist();
				a.setArtistID(row.getInt("artist_id"));
				a.setArtistName(row.getString("artist_name"));
				a.setCover(row.getString("artist_logo"));
				a.setCoverNet(row.getString("artist_logo_net"));
				a.setCoverWap(row.getString("artist_logo_wap"));
				artists.add(a);
			}
			
			i++;
		} while(i <= 10);

		return artists;
	}
	
	/**
	 * 更新歌曲播放记录
	 * @param songId
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws JSONException
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public boolean updatePlayLog(int songId) throws URLArgNotFoundException, JSONException, ClientProtocolException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		arg.put("song_id", Integer.toString(songId));
		String url = URLUtil.parseUrl(url_prefix + url_play_log, arg);
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_play_log, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_play_log, arg);
			break;
			
		default:
			break;
		}

		JSONObject data = Web.getJSONObject(url);
		// Case-insensitive, so "OK" also counts as success; a missing status throws JSONException.
		return "ok".equalsIgnoreCase(data.getString("status"));
	}
	
	/**
	 * 获取最近电台，返回List<Radio>
	 * 
	 * @return
	 * @throws URLArgNotFoundException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * @throws NoActiveNetworkException 
	 */
	public List<Radio> getRecentRadios() throws URLArgNotFoundException, ClientProtocolException, JSONException, IOException, NoActiveNetworkException {
		Map<String, String> arg = new HashMap<String, String>();
		arg.put("tel", mApp.getTel());
		arg.put("pw", mApp.getPassword());
		String url = URLUtil.parseUrl(url_prefix + url_recent_radio, arg);
		
		switch (FmSetting.checkNetworkType(mApp)) {
		case FmSetting.NETWORK_TYPE_NET:
			url = URLUtil.parseUrl(url_prefix_net + url_recent_radio, arg);
			break;
			
		case FmSetting.NETWORK_TYPE_WAP:
			url = URLUtil.parseUrl(url_prefix_wap + url_recent_radio, arg);
			break;
			
		default:
			break;
		}
		
		// Fetches and extracts the data array in one step; no status is checked first.
		JSONArray jRadios = Web.getJSONObject(url).getJSONArray("data");
		
		List<Radio> radios = new ArrayList<Radio>();
		
		for(int i = 0, c = jRadios.length(); i < c; i++) {
			JSONObject row = jRadios.getJSONObject(i);
			
			Radio r = new Radio();
			r.setRadioID(row.getInt("radio_id"));
			r.setCover(row.getString("radio_logo"));
			r.setCoverNet(row.getString("radio_logo_net"));
			r.setCoverWap(row.getString("radio_logo_wap"));
			r.setRadioName(row.getString("radio_name"));
							
			// A JSON null object_type is mapped to 0 and falls to TYPE_NORMAL; 5 gives an artist
			// radio with object_id, and 19 gives TYPE_PRIVATE. The identity check works because
			// JSONObject.NULL is a single shared instance, and a missing key still throws.
			switch (row.get("object_type") == JSONObject.NULL ? 0 : row.getInt("object_type")) {
			case 5:
				r.setArtistID(row.getInt("object_id"));
				r.setType(Radio.TYPE_ARTIST);
				break;

			case 19:
				r.setType(Radio.TYPE_PRIVATE);
				break;
				
			default:
				r.setType(Radio.TYPE_NORMAL);
				break;
			}
			
			radios.add(r);
		}
		
		return radios;	
	}
}
