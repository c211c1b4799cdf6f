/*
 * Persists an artist row through ORMLite annotations and exposes it to image-loading code through
 * the IImagable contract. It supplies a display name, a cache file name derived from artistID, and
 * one of three cover URLs picked by network type.
 */
package fm.xiami.curadio.data.model;

import com.j256.ormlite.field.DatabaseField;

import fm.xiami.curadio.util.FmSetting;

public class Artist extends IImagable {
	@DatabaseField(canBeNull = false)
	int artistID;
	@DatabaseField
	String artistName;
	@DatabaseField
	String cover;
	@DatabaseField
	String coverNet;
	@DatabaseField
	String coverWap;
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
	public int getArtistID() {
		return artistID;
	}
	public void setArtistID(int artistID) {
		this.artistID = artistID;
	}
	public String getArtistName() {
		return artistName;
	}
	public void setArtistName(String artistName) {
		this.artistName = artistName;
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
	/**
	 * The name depends only on artistID, so artists with equal IDs share one cached image; for
	 * example artistID 15 gives "artistImg_15".
	 */
	@Override
	public String getImageFileName() {
		return "artistImg_" + artistID;
	}
	/**
	 * Returns the field for the given network type with no fallback, so a null coverNet stays null
	 * for NET; any unknown type uses cover.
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
		return artistName;
	}
}
