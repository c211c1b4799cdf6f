/*
 * Stores one row per chat thread in the conversations table. Each row holds the other user's name,
 * avatars and phone, the latest post text and time, and an unread count. The COL_ constants repeat
 * the column names given in the annotations, so queries can name columns without retyping
 * literals. Through IImagable it supplies the other user's avatar for the current network type and
 * a cache file name derived from withUser.
 */
package fm.xiami.curadio.data.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fm.xiami.curadio.util.FmSetting;

@DatabaseTable(tableName = "conversations")
public class Conversation extends IImagable {
	
	public static final String TBL_NAME = "conversations";
	public static final String COL_OWNER = "owner";
	public static final String COL_WITHUSER = "with_user";
	public static final String COL_WITHUSERTEL = "withUserTel";
	public static final String COL_LAST_POST_TIME = "last_post_time";

	@DatabaseField(generatedId = true)
	int dbid;

	@DatabaseField(columnName = COL_OWNER, canBeNull = false)
	int owner;
	/**
	 * Indexed, as is lastPostTime, so lookups by partner and ordering by last post time can use an
	 * index.
	 */
	@DatabaseField(columnName = COL_WITHUSER, canBeNull = false, index = true)
	int withUser;
	@DatabaseField()
	String withUserName;
	@DatabaseField()
	String withUserAvatar;
	@DatabaseField()
	String withUserAvatarNet;
	@DatabaseField()
	String withUserAvatarWap;
	@DatabaseField(columnName = COL_WITHUSERTEL)
	String withUserTel;
	
	@DatabaseField()
	String lastPost;
	@DatabaseField(columnName = COL_LAST_POST_TIME, canBeNull = false, index = true)
	long lastPostTime;
	
	@DatabaseField()
	int unread;
	
	@DatabaseField(columnName = "bck_int1")
	int bckInt1;
	@DatabaseField(columnName = "bck_int2")
	int bckInt2;
	@DatabaseField(columnName = "bck_str1")
	String bckStr1;
	@DatabaseField(columnName = "bck_str2")
	String bckStr2;
	
	/**
	 * Leaves every field at its default (owner 0, withUser 0, lastPostTime 0) and can't be called
	 * from other classes, so outside code has to use the full constructor.
	 */
	private Conversation() {
		
	}

	/**
	 * Copies each argument straight into its field with no checks; dbid stays 0 until ORMLite
	 * assigns the generated id on insert.
	 */
	public Conversation(int owner, int withUser, String withName, 
			String withAvatar, String withAvatarNet, String withAvatarWap,
			String withTel, String lastPost, long time, int unread) {
		this.owner = owner;
		this.withUser = withUser;
		this.withUserName = withName;
		this.withUserAvatar = withAvatar;
		this.withUserAvatarNet = withAvatarNet;
		this.withUserAvatarWap = withAvatarWap;
		this.withUserTel = withTel;
		this.lastPost = lastPost;
		this.lastPostTime = time;
		this.unread = unread;
	}
	
	public int getDbid() {
		return dbid;
	}
	public void setDbid(int dbid) {
		this.dbid = dbid;
	}
	public int getOwner() {
		return owner;
	}
	public void setOwner(int owner) {
		this.owner = owner;
	}
	public int getWithUser() {
		return withUser;
	}
	public void setWithUser(int withUser) {
		this.withUser = withUser;
	}
	public String getWithUserName() {
		return withUserName;
	}
	public void setWithUserName(String withUserName) {
		this.withUserName = withUserName;
	}
	public String getWithUserAvatar() {
		return withUserAvatar;
	}
	public void setWithUserAvatar(String withUserAvatar) {
		this.withUserAvatar = withUserAvatar;
	}
	public String getWithUserTel() {
		return withUserTel;
	}
	public void setWithUserTel(String withUserTel) {
		this.withUserTel = withUserTel;
	}
	public String getLastPost() {
		return lastPost;
	}
	public void setLastPost(String lastPost) {
		this.lastPost = lastPost;
	}
	public long getLastPostTime() {
		return lastPostTime;
	}
	public void setLastPostTime(long lastPostTime) {
		this.lastPostTime = lastPostTime;
	}
	public int getUnread() {
		return unread;
	}
	public void setUnread(int unread) {
		this.unread = unread;
	}
	/**
	 * Depends only on withUser, so every conversation with the same partner shares one cached
	 * avatar file; for example withUser 42 gives "avatar_img42".
	 */
	@Override
	public String getImageFileName() {
		return "avatar_img" + withUser;
	}
	/**
	 * The NET and WAP avatar fields have no getters and are read only here; unknown network types
	 * fall back to withUserAvatar, and a null field is returned as is.
	 */
	@Override
	public String getCoverUrl(int networkType) {
		String url;
		switch(networkType) {
		case FmSetting.NETWORK_TYPE_WIFI:
			url = withUserAvatar;
			break;
		case FmSetting.NETWORK_TYPE_NET:
			url = withUserAvatarNet;
			break;
		case FmSetting.NETWORK_TYPE_WAP:
			url = withUserAvatarWap;
			break;
		default:
			url = withUserAvatar;
			break;
		}
		return url;
	}
	@Override
	public String getName() {
		return withUserName;
	}
}
