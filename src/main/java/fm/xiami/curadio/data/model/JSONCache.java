/*
 * OrmLite entity for one cache row: an integer id stored in the cacheId column, the cached content
 * text, and a time value.
 */
package fm.xiami.curadio.data.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * 缓存行 以内容的hash为id time为过期时间(秒)
 */
public class JSONCache {
	@DatabaseField(id = true, columnName = "cacheId")
	int id;
	@DatabaseField
	String content;
	@DatabaseField
	long time;

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
