/*
 * OrmLite open helper that creates the table for each class in TABLES. It does this both when the
 * database is first created and when its version changes.
 */
package fm.xiami.curadio.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fm.xiami.curadio.data.model.Conversation;
import fm.xiami.curadio.data.model.ConversationPost;
import fm.xiami.curadio.data.model.JSONCache;
import fm.xiami.curadio.data.model.KeyValue;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.data.model.SongHistory;

import java.sql.SQLException;

/**
 * 数据库帮助类 建立DataStore所用的表
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Each entity class listed here gets a table. An entity left off this list never has its table
	 * created.
	 */
	static final Class<?>[] TABLES = { KeyValue.class, Conversation.class, ConversationPost.class,
			Radio.class, Song.class, SongHistory.class, JSONCache.class };

	public DBHelper(Context context, String databaseName, int databaseVersion) {
		super(context, databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTableIfNotExists(connectionSource, table);
			}
		} catch (SQLException e) {
			Log.e("curadio", "create tables failed", e);
			// The error is rethrown unchecked because onCreate cannot throw SQLException, so
			// opening the database fails instead of continuing without the table.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// An upgrade only creates tables that do not exist yet. Existing tables keep their old
		// columns, because nothing is altered or dropped.
		onCreate(database, connectionSource);
	}
}
