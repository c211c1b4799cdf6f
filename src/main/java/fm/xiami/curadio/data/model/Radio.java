/*
 * Persists a radio station through ORMLite with its ID, optional artist, name, three cover URLs, a
 * category and a type, and plugs into IImagable like the other models. The CTG_ and TYPE_
 * constants name values for category and type. The image file name switches between artistID and
 * radioID depending on type.
 */
package fm.xiami.curadio.data.model;

import com.j256.ormlite.field.DatabaseField;

import fm.xiami.curadio.util.FmSetting;

public class Radio extends IImagable {
	@DatabaseField(canBeNull = false)
	int radioID;
	/**
	 * -1 unless set; getImageFileName uses it only when type is TYPE_ARTIST.
	 */
	@DatabaseField
	int artistID = -1;
	@DatabaseField
	String radioName;
	@DatabaseField
	String cover;
	@DatabaseField
	String coverNet;
	@DatabaseField
	String coverWap;
	/**
	 * COL_CATEGORY is declared further down; as a compile-time constant it may be used in this
	 * annotation before its declaration.
	 */
	@DatabaseField(canBeNull = false, columnName = COL_CATEGORY)
	int category;
	/**
	 * Defaults to 0, which matches no TYPE_ constant, so an unset type is named like a non-artist
	 * radio.
	 */
	@DatabaseField
	int type;
	@DatabaseField(generatedId = true, columnName = "_id")
	int dbid;
	@DatabaseField(columnName = "bck_int1")
	int bckInt1;
	@DatabaseField(columnName = "bck_int2")
	int bckInt2;
	@DatabaseField(columnName = "bck_str1")
	String bckStr1;
	@DatabaseField(columnName = "bck_str2")
	String bckStr2;

	// Category column
	public static final String COL_CATEGORY = "category";
	// Category Enum
	public static final int CTG_HOT = 0;
	public static final int CTG_STYLE = 1;
	public static final int CTG_ASTRO = 2;
	public static final int CTG_MOOD = 3;
	public static final int CTG_ARTIST = 4;
	public static final int CTG_OLD = 5;
	public static final int CTG_PAGER = 22;
	public static final int CTG_RECOMMAND = 20;
	public static final int CTG_TOP100 = 21;
	public static final int CTG_RECENT = 23;
	// Type Enum
	/**
	 * Private radio.
	 */
	public static final int TYPE_PRIVATE = 100;
	/**
	 * The artist radio.
	 */
	public static final int TYPE_ARTIST = 101;
	/**
	 * Normal radio.
	 */
	public static final int TYPE_NORMAL = 102;
	
	public int getRadioID() {
		return radioID;
	}
	public void setRadioID(int radioID) {
		this.radioID = radioID;
	}
	public int getArtistID() {
		return artistID;
	}
	public void setArtistID(int artistID) {
		this.artistID = artistID;
	}
	public String getRadioName() {
		return radioName;
	}
	public void setRadioName(String radioName) {
		this.radioName = radioName;
	}
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	public String getCoverNet() {
		return coverNet;
	}
	public void setCoverNet(String coverNet) {
		this.coverNet = coverNet;
	}
	public String getCoverWap() {
		return coverWap;
	}
	public void setCoverWap(String coverWap) {
		this.coverWap = coverWap;
	}
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * Artist radios are named by artistID without an underscore and others by radioID with one, so
	 * the two kinds never share a name. For example, artistID 7 gives "radioImg7" while radioID 7
	 * gives "radioImg_7".
	 */
	@Override
	public String getImageFileName() {
		return type == TYPE_ARTIST ? "radioImg" + artistID : "radioImg_" + radioID;
	}
	/**
	 * Same selection as the other models: unknown network types fall back to cover, and a null
	 * variant is returned as is.
	 */
	@Override
	public String getCoverUrl(int networkType) {
		String url;
		switch(networkType) {
		case FmSetting.NETWORK_TYPE_WIFI:
			url = cover;
			break;
		case FmSetting.NETWORK_TYPE_NET:
			url = coverNet;
			break;
		case FmSetting.NETWORK_TYPE_WAP:
			url = coverWap;
			break;
		default:
			url = cover;
			break;
		}
		return url;
	}
	@Override
	public String getName() {
		return radioName;
	}
	
}
