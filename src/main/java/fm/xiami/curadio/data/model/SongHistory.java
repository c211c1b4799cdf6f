/*
 * ORMLite-mapped row recording that a song was played for an owner at a time, keyed by a generated
 * _id. The COL_ constants name the three required columns and are shared by the annotations below.
 * The bck_ columns are nullable extras that have no accessors here.
 */
package fm.xiami.curadio.data.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class SongHistory implements Serializable {

	private static final long serialVersionUID = -4557626659903278589L;
	@DatabaseField(columnName = "_id", generatedId = true)
	int dbid;
	@DatabaseField(columnName = COL_OWNER, canBeNull = false)
	int owner;
	@DatabaseField(columnName = COL_SONGID, canBeNull = false)
	int songId;
	@DatabaseField(columnName = COL_TIMESTAMP, canBeNull = false)
	long timeStamp;
	
	@DatabaseField(columnName = "bck_int1")
	int bckInt1;
	@DatabaseField(columnName = "bck_int2")
	int bckInt2;
	@DatabaseField(columnName = "bck_str1")
	String bckStr1;
	@DatabaseField(columnName = "bck_str2")
	String bckStr2;
	
	public SongHistory() {
		super();
	}

	/**
	 * Only songId is taken from the song; owner and timeStamp stay 0 until their setters are
	 * called.
	 */
	public SongHistory(Song s) {
		super();
		songId = s.getSongId();
	}

	public static final String COL_OWNER = "owner";
	public static final String COL_SONGID = "songId";
	public static final String COL_TIMESTAMP = "timeStamp";
	
	public int getOwner() {
		return owner;
	}

	public void setOwner(int owner) {
		this.owner = owner;
	}

	public int getSongId() {
		return songId;
	}

	public void setSongId(int songId) {
		this.songId = songId;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
