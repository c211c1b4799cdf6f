/*
 * Stores loose settings as string key/value rows through ORMLite, with constants naming the keys
 * and some status values.
 */
package fm.xiami.curadio.data.model;

import com.j256.ormlite.field.DatabaseField;

public class KeyValue {
	
	public static final String COL_KEY = "key";
	public static final String KEY_ID = "userId";
	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_LAST_POST_TIME = "lastTime";
	public static final String KEY_AVATAR = "avatar";
	public static final String KEY_AVATAR_NET = "avatarNet";
	public static final String KEY_AVATAR_WAP = "avatarWap";
	public static final String KEY_TEL = "telephone";
	public static final String KEY_PRODUCT_STATUS = "activated";
	/**
	 * Kept as strings because value is a String column; comparing them with a stored value needs
	 * equals, not ==.
	 */
	public static final String VALUE_STATUS_NEW = "0";
	public static final String VALUE_STATUS_ACTIVE = "1";
	public static final String VALUE_STATUS_PAUSE = "2";
	public static final String VALUE_STATUS_RENEW = "4";
	public static final String KEY_WIZARD_VERSION = "wizardVersion";
	
	@DatabaseField(generatedId = true, columnName = "_id")
	int dbid;
	/**
	 * Neither unique nor indexed, so nothing in this mapping stops two rows with the same key. The
	 * column name defaults to the field name, which matches COL_KEY.
	 */
	@DatabaseField()
	String key;
	@DatabaseField
	String value;
	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
	/**
	 * Public no-argument constructor leaves key and value null, for ORMLite to fill when reading
	 * rows.
	 */
	public KeyValue() {
		
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
