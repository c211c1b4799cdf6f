/*
 * Represents a single chat message stored through ORMLite. It carries the other user's identity,
 * the text, a direction flag, a timestamp and an optional attached song flattened into song
 * columns. The song part is filled either from a Song object or from a JSON song object, and
 * getSong rebuilds a Song from those columns. To pass between Android components it implements
 * Parcelable by writing and reading the whole object through Java serialization, so every instance
 * field, dbid included, crosses the parcel.
 */
package fm.xiami.curadio.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable()
public class ConversationPost implements Parcelable, Serializable {
	
	/**
	 * Fixed so serialized posts stay readable after compatible field changes; changing it makes
	 * readSerializable reject data written with the old value.
	 */
	private static final long serialVersionUID = 5339134354979494002L;
	/**
	 * Both directions go through Serializable: createFromParcel casts whatever readSerializable
	 * returns, so the parcel must have been written by writeToParcel below.
	 */
	public static final Parcelable.Creator<ConversationPost> CREATOR = new Parcelable.Creator<ConversationPost>() {

		@Override
		public ConversationPost[] newArray(int size) {
			return new ConversationPost[size];
		}

		@Override
		public ConversationPost createFromParcel(Parcel source) {
			return (ConversationPost) source.readSerializable();
		}
	};
	/**
	 * Column-name constants mirroring the annotations below, for naming columns in queries.
	 */
	public static final String COL_OWNER = "owner";
	public static final String COL_WITH_USER = "with_user";
	public static final String COL_WITH_USER_TEL = "withUserTel";
	public static final String COL_TIME = "post_time";

	@DatabaseField(generatedId = true, columnName = "_id")
	int dbid;

	@DatabaseField(columnName = COL_OWNER, canBeNull = false)
	int owner;

	/**
	 * The other user of the conversation: the receiver when sent by yourself, otherwise the sender.
	 */
	@DatabaseField(columnName = COL_WITH_USER, canBeNull = false, index = true)
	int withUser;
	/**
	 * withUserName, withUserAvatar and withUserTel are declared NOT NULL, so they must be set
	 * before the post is inserted, unlike the NET and WAP avatars.
	 */
	@DatabaseField(canBeNull = false)
	String withUserName;
	@DatabaseField(canBeNull = false)
	String withUserAvatar;
	@DatabaseField()
	String withUserAvatarNet;
	@DatabaseField()
	String withUserAvatarWap;
	@DatabaseField(canBeNull = false)
	String withUserTel;

	@DatabaseField()
	String content;
	/**
	 * Whether the post is send by yourself.
	 */
	@DatabaseField(canBeNull = false)
	boolean sendBySelf;
	/**
	 * Indexed so posts can be ordered or filtered by time.
	 */
	@DatabaseField(canBeNull = false, columnName = COL_TIME, index = true)
	long time;
	
	// Song Extras
	@DatabaseField()
	int songId = -1;
	@DatabaseField()
	String songName;
	@DatabaseField()
	String songArtistName;
	@DatabaseField()
	int songAlbumId;
	@DatabaseField()
	String songAlbumName;
	@DatabaseField()
	String songFile;
	@DatabaseField()
	String songFileWap;
	@DatabaseField()
	String songFileNet;
	@DatabaseField()
	String songCover;
	@DatabaseField()
	String songCoverNet;
	@DatabaseField()
	String songCoverWap;
	@DatabaseField()
	String songLrcNet;
	@DatabaseField()
	String songLrcWap;
	@DatabaseField()
	String songLrc;

	@DatabaseField(columnName = "bck_int1")
	int bckInt1;
	@DatabaseField(columnName = "bck_int2")
	int bckInt2;
	@DatabaseField(columnName = "bck_str1")
	String bckStr1;
	@DatabaseField(columnName = "bck_str2")
	String bckStr2;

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

	/**
	 * Send by myself.
	 * 
	 * @param receiver
	 */
	public void sendBySelf(int receiver) {
		this.withUser = receiver;
		this.sendBySelf = true;
	}

	/**
	 * Within this class, withUser and sendBySelf are set only as a pair, here and in sendBySelf.
	 * That is why withUser means the receiver when the flag is true and the sender when it is
	 * false.
	 */
	public void sendByFriend(int sender) {
		this.withUser = sender;
		this.sendBySelf = false;
	}

	public int getWithUser() {
		return withUser;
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

	public String getWithUserAvatarNet() {
		return withUserAvatarNet;
	}

	public void setWithUserAvatarNet(String withUserAvatarNet) {
		this.withUserAvatarNet = withUserAvatarNet;
	}

	public String getWithUserAvatarWap() {
		return withUserAvatarWap;
	}

	public void setWithUserAvatarWap(String withUserAvatarWap) {
		this.withUserAvatarWap = withUserAvatarWap;
	}

	public String getWithUserTel() {
		return withUserTel;
	}

	public void setWithUserTel(String withUserTel) {
		this.withUserTel = withUserTel;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isSendBySelf() {
		return sendBySelf;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getSongId() {
		return songId;
	}

	public void setSongId(int songId) {
		this.songId = songId;
	}

	public String getSongName() {
		return songName;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public String getSongArtistName() {
		return songArtistName;
	}

	public void setSongArtistName(String songArtistName) {
		this.songArtistName = songArtistName;
	}

	public int getSongAlbumId() {
		return songAlbumId;
	}

	public void setSongAlbumId(int songAlbumId) {
		this.songAlbumId = songAlbumId;
	}

	public String getSongAlbumName() {
		return songAlbumName;
	}

	public void setSongAlbumName(String songAlbumName) {
		this.songAlbumName = songAlbumName;
	}

	public String getSongFile() {
		return songFile;
	}

	public void setSongFile(String songFile) {
		this.songFile = songFile;
	}

	public String getSongFileWap() {
		return songFileWap;
	}

	public void setSongFileWap(String songFileWap) {
		this.songFileWap = songFileWap;
	}

	public String getSongFileNet() {
		return songFileNet;
	}

	public void setSongFileNet(String songFileNet) {
		this.songFileNet = songFileNet;
	}

	public String getSongCover() {
		return songCover;
	}

	public void setSongCover(String songCover) {
		this.songCover = songCover;
	}

	public String getSongCoverNet() {
		return songCoverNet;
	}

	public void setSongCoverNet(String songCoverNet) {
		this.songCoverNet = songCoverNet;
	}

	public String getSongCoverWap() {
		return songCoverWap;
	}

	public void setSongCoverWap(String songCoverWap) {
		this.songCoverWap = songCoverWap;
	}

	public String getSongLrcNet() {
		return songLrcNet;
	}

	public void setSongLrcNet(String songLrcNet) {
		this.songLrcNet = songLrcNet;
	}

	public String getSongLrcWap() {
		return songLrcWap;
	}

	public void setSongLrcWap(String songLrcWap) {
		this.songLrcWap = songLrcWap;
	}

	public String getSongLrc() {
		return songLrc;
	}

	public void setSongLrc(String songLrc) {
		this.songLrc = songLrc;
	}

	/**
	 * A null song leaves every song field as it was; otherwise all fourteen song fields are
	 * replaced by whatever the Song's getters return.
	 */
	public void setSong(Song song) {
		if (song != null) {
			this.songId = song.getSongId();
			this.songName = song.getSongName();
			this.songAlbumId = song.getAlbumId();
			this.songAlbumName = song.getAlbumName();
			this.songArtistName = song.getArtistName();
			this.songCover = song.getCover();
			this.songCoverNet = song.getCoverNet();
			this.songCoverWap = song.getCoverWap();
			this.songFile = song.getFile();
			this.songFileWap = song.getFileWap();
			this.songFileNet = song.getFileNet();
			this.songLrc = song.getLrc();
			this.songLrcNet = song.getLrcNet();
			this.songLrcWap = song.getLrcWap();
		}
	}

	/**
	 * Copies the song fields from a JSON song object.
	 * 
	 * @param jSong
	 */
	public void setSong(JSONObject jSong) {
		if (jSong != null) {
			// getInt and getString throw JSONException when a key is missing, and the catch only
			// prints it. Fields assigned before the missing key keep their new values, and the
			// rest keep their old ones. For example, without "album_id", songId and songName
			// change but the other twelve stay.
			try {
				this.songId = jSong.getInt("song_id");
				this.songName = jSong.getString("song_name");
				this.songAlbumId = jSong.getInt("album_id");
				this.songAlbumName = jSong.getString("album_name");
				this.songArtistName = jSong.getString("artist_name");
				this.songCover = jSong.getString("song_logo");
				this.songCoverNet = jSong.getString("song_logo_net");
				this.songCoverWap = jSong.getString("song_logo_wap");
				this.songFile = jSong.getString("song_location");
				this.songFileWap = jSong.getString("song_location_wap");
				this.songFileNet = jSong.getString("song_location_net");
				this.songLrc = jSong.getString("song_lrc");
				this.songLrcNet = jSong.getString("song_lrc_net");
				this.songLrcWap = jSong.getString("song_lrc_wap");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always returns a new Song, even when no song was attached, so a null check can't tell
	 * whether a song exists; songId is then -1 unless set otherwise.
	 */
	public Song getSong() {
		Song song = new Song();
		song.setSongId(songId);
		song.setSongName(songName);
		song.setAlbumId(songAlbumId);
		song.setAlbumName(songAlbumName);
		song.setArtistName(songArtistName);
		song.setCover(songCover);
		song.setCoverNet(songCoverNet);
		song.setCoverWap(songCoverWap);
		song.setFile(songFile);
		song.setFileNet(songFileNet);
		song.setFileWap(songFileWap);
		song.setLrc(songLrc);
		song.setLrcNet(songLrcNet);
		song.setLrcWap(songLrcWap);
		return song;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Ignores flags and writes the object through Java serialization, which createFromParcel
		// above reverses.
		dest.writeSerializable(this);
	}
}
