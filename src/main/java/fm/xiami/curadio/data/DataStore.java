/*
 * Wraps the app's SQLite database behind ORMLite DAOs and offers typed operations for a key/value
 * settings table, chat conversations and their posts, radio lists grouped by category, download
 * records, a JSON response cache with expiry, and play history, plus a phone contacts lookup.
 * Nearly every public method first calls ensureOpen, then builds a fresh DAO from mSource, so a
 * helper that was closed and rebuilt is picked up by the next call. Conversation posts flow in
 * through addPostsAndUpdateConversation, which creates missing conversations, stores new posts,
 * records the newest post time under the "lastTime" key and then updates each conversation's
 * summary and unread count. Radio lists are replaced wholesale per category by deleting the old
 * rows before inserting the new ones. Most reads return lists ordered for display, with
 * conversation pages capped at CONVERSATION_PAGE_LIMIT rows.
 */
package fm.xiami.curadio.data;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.ConnectionSource;

import fm.xiami.curadio.RadioApplication;
import fm.xiami.curadio.data.model.Conversation;
import fm.xiami.curadio.data.model.ConversationPost;
import fm.xiami.curadio.data.model.JSONCache;
import fm.xiami.curadio.data.model.KeyValue;
import fm.xiami.curadio.data.model.Radio;
import fm.xiami.curadio.data.model.Song;
import fm.xiami.curadio.data.model.SongHistory;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据提供者 封装获取数据的方法
 */
public class DataStore extends ContextWrapper {
	
	public static final String ACTION_CATEGORY_RADIOS = "fm.xiami.curadio.authority.categoryradios";
	public static final String ACTION_CONVERSATIONS = "fm.xiami.curadio.authority.conversations";
	public static final String ACTION_INDEX_RADIOS = "fm.xiami.curadio.authority.recommandAndTop100.radios";
	public static final String ACTION_MAIN_RADIOS = "fm.xiami.curadio.authority.Top100andPager.radios";
	public static final String AUTHORITY = "fm.xiami.curadio.authority";
	
	/**
	 * 会话分页数目
	 */
	public static long CONVERSATION_PAGE_LIMIT=15;
	
	/**
	 * Stored in the Radio "category" column; the category-radio update and read methods treat
	 * these five values plus Radio.CTG_HOT as one group.
	 */
	public static int RADIO_CATEGORY_STYLE=1; // 风格分类
	public static int RADIO_CATEGORY_ASTRO=2; // 星座分类
	public static int RADIO_CATEGORY_MOOD=3; // 心情分类
	public static int RADIO_CATEGORY_ARTIST=4; // 艺人
	public static int RADIO_CATEGORY_OLD=5; // 年代分类
	
	/**
	 * Replaced together with mSource in ensureOpen; the two must always refer to the same helper.
	 */
	DBHelper mDbHelper;
	ConnectionSource mSource;

	/**
	 * 建立数据提供者 必须传入android环境的getApplicationContext()
	 * 
	 * @param applicationContext
	 */
	public DataStore(Context applicationContext,DBHelper dbHelper) {
		// The context given here must be one whose getApplicationContext() is a RadioApplication,
		// because ensureOpen casts it to rebuild the helper.
		super(applicationContext);
		mDbHelper=dbHelper;
		mSource=dbHelper.getConnectionSource();
	}
	
	//关闭数据库
	public void close(){
		// Guarded so that calling close twice does nothing; any later method that calls ensureOpen
		// will create a new helper.
		if(mDbHelper.isOpen())
		mDbHelper.close();
	}
	
	public boolean isOpen(){
		return mDbHelper.isOpen();
	}

	//确保数据库是开着的 修复数据库可能会关闭的问题 		
	public void ensureOpen(){
		if(!mDbHelper.isOpen()){
			// A closed helper is not reopened; a new one is built and its connection source taken,
			// which is why methods create their DAOs after this call rather than caching them.
			mDbHelper=((RadioApplication)getApplicationContext()).createDbHelper();
			mSource=mDbHelper.getConnectionSource();
		}
	}
	//用户信息-----------------------------------------------------------------------
	
	public List<HashMap<String,String>> getContacts(){	
		String[] PHONE_PREFIX = new String[] { "130", "+86130", "131",
			"+86131", "132", "+86132", "155", "+86155", "156",
			"+86156" };
	
	// 查询条件为空 即返回全部联系人
	StringBuilder selection = new StringBuilder();

	// Rows come from the phone-number data table, so a contact with several numbers yields one map
	// per number, sorted by display name ascending.
	String[] columns = new String[] { Phone._ID, Phone.DISPLAY_NAME,
			Phone.NUMBER };
	Cursor c = getContentResolver().query(Phone.CONTENT_URI, columns,
			selection.toString(), null, Phone.DISPLAY_NAME + " asc");
	
	List<HashMap<String,String>> contacts=new ArrayList<HashMap<String,String>>();
	int displayNameIndex = c.getColumnIndex(Phone.DISPLAY_NAME);
	int phoneNumberIndex = c.getColumnIndex(Phone.NUMBER);
	while (c.moveToNext()) {
	// Each map is keyed by the provider's column names, so callers read values with
	// Phone.DISPLAY_NAME and Phone.NUMBER.
	HashMap<String,String> contact=new HashMap<String,String>();

	contact.put(Phone.DISPLAY_NAME, c.getString(displayNameIndex));
	contact.put(Phone.NUMBER, c.getString(phoneNumberIndex));
	contacts.add(contact);
	}	
	c.close();
	return contacts;
	}

		
	/**
	 * 设置键值
	 * @param key
	 * @param value
	 * @return
	 */
	public boolean setValue(String key,String value){
		ensureOpen();
		KeyValue kv=new KeyValue(key, value);
		try {
			Dao<KeyValue,Integer> dao=DaoManager.createDao(mSource, KeyValue.class);
			QueryBuilder<KeyValue,Integer> qb=dao.queryBuilder();
			// Upsert: the first row with this key is updated in place, otherwise a new row is
			// inserted, so at most one row per key is added by this method.
			KeyValue temp=dao.queryForFirst(qb.where().eq("key", key).prepare());
			if(temp==null){
				dao.create(kv);
			}
			else{
				temp.setValue(kv.getValue());
				dao.update(temp);
			}
			return true;
		} catch (SQLException e) {
			// Any SQLException is printed and reported only through the false return value.
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 从键值表中获取到一个值 如果不存在则返回默认值
	 * @param key
	 * @param defaultvalue
	 * @return
	 */
	public String getValue(String key,String defaultvalue){
		ensureOpen();
		try {
			Dao<KeyValue,Integer> dao=DaoManager.createDao(mSource, KeyValue.class);
			QueryBuilder<KeyValue,Integer> qb=dao.queryBuilder();
			qb.where().eq("key", key);
			KeyValue kv=dao.queryForFirst(qb.prepare());
			// When no row matches, kv is null and this line throws a NullPointerException, which
			// the broad catch turns into returning the caller's default.
			defaultvalue=kv.getValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return defaultvalue;
	}

	/**
	 * 从键值表中获取到一个值 如果不存在则抛出SQLException
	 * @param key
	 * @return
	 */
	public String getValue(String key) throws SQLException{
		ensureOpen();
		Dao<KeyValue,Integer> dao=DaoManager.createDao(mSource, KeyValue.class);
		QueryBuilder<KeyValue,Integer> qb=dao.queryBuilder();
		qb.where().eq("key", key);
		KeyValue kv=dao.queryForFirst(qb.prepare());
		// Unlike the two-argument overload, a missing key is signalled by an exception so callers
		// such as getProfile can fail as a whole.
		if(kv==null)
			throw new SQLException();
		return kv.getValue();
	}
	
	/**
	 * 获取用户配置信息
	 * 包括：
	 * userId,telephone,password,nickname 
	 * avatar avatarNet avatarWap activated
	 */
	public Map<String,String> getProfile () throws SQLException {
		Map<String,String> profile=new HashMap<String,String>();
		// Each lookup throws SQLException if its key is absent, so one missing key aborts the
		// method and no partial map is returned.
		profile.put("userId", getValue("userId"));
		profile.put("telephone", getValue("telephone"));
		profile.put("password", getValue("password"));
		profile.put("nickname", getValue("nickname"));
		profile.put("avatar", getValue("avatar"));
		profile.put("avatarNet", getValue("avatarNet"));
		profile.put("avatarWap", getValue("avatarWap"));
		profile.put("activated", getValue("activated"));
		

		return profile;
	}
	
	//会话---------------------------------------------------------------------------
	
	/**
	 * 加入一个会话
	 * @param cnvn 会话
	 * @return 加入成功返回true 已经存在这个会话返回false
	 */
	public boolean addConversation(Conversation cnvn) throws SQLException {
		ensureOpen();
		Dao<Conversation,Integer> dao=DaoManager.createDao(mSource, Conversation.class);
		QueryBuilder<Conversation,Integer> qb=dao.queryBuilder();
		// A conversation is identified by the pair of peer phone number and owner; duplicates for
		// that pair are refused rather than merged.
		qb.where().eq("withUserTel", cnvn.getWithUserTel()).and().eq("owner", cnvn.getOwner());
		boolean result=dao.queryForFirst(qb.prepare())==null;
		//若已经存在会话则返回失败
		if(!result)
			return false;
		dao.create(cnvn);
		return true;
	}

	/**
	 * 更新一个会话
	 * @param owner
	 * @param post 最新消息
	 * @param unread 是否增加未读数
	 * @return 更新成功返回true 会话不存在或消息更旧返回false
	 */
	public boolean updateConversation(int owner, ConversationPost post, boolean unread) throws SQLException {
		ensureOpen();
		Dao<Conversation,Integer> dao=DaoManager.createDao(mSource, Conversation.class);
		QueryBuilder<Conversation,Integer> qb=dao.queryBuilder();
		qb.where().eq("owner", owner).and().eq("withUserTel", post.getWithUserTel());
		Conversation cnvn=dao.queryForFirst(qb.prepare());
		// The post is applied only if it is at least as new as the stored last post; an equal time
		// also counts, so the same timestamp applied twice with unread true raises the unread
		// count twice.
		if(cnvn!=null && cnvn.getLastPostTime()<=post.getTime()){
			cnvn.setLastPost(post.getContent());
			cnvn.setLastPostTime(post.getTime());
			if (unread) {
				cnvn.setUnread(cnvn.getUnread() + 1);
			}
			dao.update(cnvn);
			return true;
		}
		return false;
	}

	/**
	 * 获取回话信息
	 * @param withUserTel
	 */
	public Conversation getConversationInfo(String withUserTel) throws SQLException {
		ensureOpen();
		Dao<Conversation,Integer> dao=DaoManager.createDao(mSource, Conversation.class);
		QueryBuilder<Conversation,Integer> qb=dao.queryBuilder();
		// Only the peer number is matched, not the owner, so if several owners have a conversation
		// with this number, the first row found is returned, or null when none exists.
		qb.where().eq("withUserTel", withUserTel);
		return dao.queryForFirst(qb.prepare());
	}

	
	/**
	 * 获取owner的会话 按最后消息时间从新到旧 最多一页
	 * @param owner 
	 */
	public List<Conversation> getConversations(int owner) throws SQLException {
		ensureOpen();
		Dao<Conversation,Integer> dao=DaoManager.createDao(mSource, Conversation.class);
		QueryBuilder<Conversation,Integer> qb=dao.queryBuilder();
		qb.where().eq("owner", owner);
		// Newest conversations first; there is no offset, so this always returns the first page of
		// up to CONVERSATION_PAGE_LIMIT rows.
		qb.orderBy("last_post_time", false);
		qb.limit(CONVERSATION_PAGE_LIMIT);
		return dao.query(qb.prepare());
	}
	/**
	 * 获取所有对话的withUserTel
	 * @param owner
	 * @return
	 * @throws SQLException
	 */
	private Set<String> getConversationUsers(int owner) throws SQLException{
		ensureOpen();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// Queries the conversations table directly through the readable SQLiteDatabase instead of
		// a DAO; the owner is bound as a string selection argument.
		Cursor cursor=db.query("conversations", new String[]{"withUserTel"}, "owner=?", new String[]{owner+""}, null, null, null);
		int colIndex=cursor.getColumnIndex("withUserTel");
		Set<String> users = new HashSet<String>();
		while(cursor.moveToNext()){
			users.add(cursor.getString(colIndex));
		}
		cursor.close();
		return users;
	}
	
	/**
	 * 批量加入ConversationPost
	 */
	public boolean addPostsAndUpdateConversation(List<ConversationPost> posts, int owner) throws SQLException{
		// Defaults to counting new posts as unread.
		return addPostsAndUpdateConversation(posts, owner, true);
	}
	
	
	/**
	 * 批量加入ConversationPost
	 * @throws SQLException 
	 */
	public boolean addPostsAndUpdateConversation(List<ConversationPost> posts, int owner, boolean unread) throws SQLException{
		ensureOpen();
		long lastTime = 0l;
		// Holds the peer numbers that already have a conversation; it is extended during the loop
		// so later posts for a just-created conversation take the existing-conversation branch.
		Set<String> users = getConversationUsers(owner);
		Dao<ConversationPost,Integer> dao=DaoManager.createDao(mSource, ConversationPost.class);
		// Per peer number, the newest new post in this batch; only these are applied to
		// conversations afterwards, so unread grows by at most one per peer per call.
		HashMap<String,ConversationPost> lastPosts = new HashMap<String, ConversationPost>();
		for(ConversationPost post: posts){
			// 若post不存在
			if(!isConversationPostExist(owner, post.getWithUserTel(), post.getTime())){
				if(users.contains(post.getWithUserTel())){ // 可在users中找到owner对应记录
					ConversationPost postLast = lastPosts.get(post.getWithUserTel());
					// Example: new posts for peer A at times 100 then 200 leave A mapped to the
					// post at 200; a later post at 150 would not replace it.
					if(postLast == null || post.getTime()>postLast.getTime()){
						lastPosts.put(post.getWithUserTel(), post);
					}
				}
				else{
					// The new conversation starts from this post's content and time with zero
					// unread; note it takes its owner from the post, while the existing-user set
					// was loaded for the owner argument.
					Conversation con = new Conversation(post.getOwner(),
							post.getWithUser(),
							post.getWithUserName(),
							post.getWithUserAvatar(),
							post.getWithUserAvatarNet(),
							post.getWithUserAvatarWap(),
							post.getWithUserTel(),
							post.getContent(),
							post.getTime(),
							0);
					addConversation(con);
					users.add(post.getWithUserTel());
					lastPosts.put(post.getWithUserTel(), post);
				}
				// lastTime ends as the largest time among posts actually inserted, or 0 if none
				// were new.
				if(post.getTime()>lastTime)
					lastTime = post.getTime();
				dao.create(post);
			}
		}
		//若有新纪录 存储 LastTime
		try{
			// A missing key reads as "0", so the first batch with any new post always stores its
			// time; with no new posts lastTime stays 0 and nothing is written.
			long prevLastTime = Long.parseLong(getValue("lastTime", "0"));
			if(prevLastTime<lastTime){
				setValue("lastTime",String.valueOf(lastTime) );
			}
		}
		catch(NumberFormatException ex){
			// An unparsable stored value is overwritten unconditionally, even with 0.
			setValue("lastTime",String.valueOf(lastTime) );
		}
		//更新会话
		Iterator<String> updatedUsers = lastPosts.keySet().iterator();
		while(updatedUsers.hasNext()){
			String userTel = updatedUsers.next();
			ConversationPost post = lastPosts.get(userTel);
			// Runs after all posts are inserted; for a conversation created in this call its
			// stored time equals the post time, so the update passes the time check and, with
			// unread true, sets unread to 1.
			updateConversation(owner, post, unread);
		}
		return true;
	}

	/**
	 * 从ConversationPost表中获取owner与withUserTel之间lastTime之后的回话记录
	 * @param owner
	 * @param withUserTel
	 * @return 按照时间从旧到新排序
	 */
	public List<ConversationPost> getConversationPostsAfter(int owner,String withUserTel,long lastTime) throws SQLException {
		ensureOpen();
		Dao<ConversationPost,Integer> dao=DaoManager.createDao(mSource, ConversationPost.class);
		QueryBuilder<ConversationPost,Integer> qb=dao.queryBuilder();
		qb.where().eq("owner", owner).and().eq("withUserTel", withUserTel).and().gt("post_time",lastTime);
		// Sorting newest first before the limit keeps the newest page, and the reverse below
		// restores oldest-to-newest; example: posts at times 1 to 30 with lastTime 10 give times
		// 16 to 30, so 11 to 15 are not in this result.
		qb.orderBy("post_time", false);
		qb.limit(CONVERSATION_PAGE_LIMIT);
		List<ConversationPost> results=dao.query(qb.prepare());
		Collections.reverse(results);
		return results;
	}
	/**
	 * 从ConversationPost表中获取owner与withUserTel之间的更早的回话记录
	 * @param owner
	 * @param withUserTel
	 * @return 按照时间从旧到新排序
	 */
	public List<ConversationPost> getConversationPostsBefore(int owner,String withUserTel,long beforeTime) throws SQLException {
		ensureOpen();
		
		// beforeTime is treated as milliseconds since the epoch for this debug log.
		Log.d("curadio", "get ConversationPosts before "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(beforeTime));

		Dao<ConversationPost,Integer> dao=DaoManager.createDao(mSource, ConversationPost.class);
		QueryBuilder<ConversationPost,Integer> qb=dao.queryBuilder();
		// The bound is strict, so a post exactly at beforeTime is excluded; passing the time of
		// the oldest shown post pages backwards without repeating it.
		qb.where().eq("owner", owner).and().eq("withUserTel", withUserTel).and().lt("post_time",beforeTime);
		qb.orderBy("post_time", false);
		qb.limit(CONVERSATION_PAGE_LIMIT);
		List<ConversationPost> results=dao.query(qb.prepare());
		// Example: posts at times 1 to 30 and beforeTime 16 select 15 down to 1, returned as 1 to
		// 15.
		Collections.reverse(results);
		return results;
	}
	/**
	 * 从ConversationPost表中获取owner与withUserTel之间的最近的回话记录
	 * @param owner
	 * @param withUserTel
	 * @return 按照时间从旧到新排序
	 */
	public List<ConversationPost> getConversationPosts(int owner,String withUserTel) throws SQLException {
		// The current clock is the upper bound, so posts stamped at or after this instant are left
		// out.
		long beforeTime = System.currentTimeMillis();
		return getConversationPostsBefore(owner,withUserTel, beforeTime);
	}
	
	/**
	 * 使conversation置为已读
	 * @param owner
	 * @param withUserTel
	 * @throws SQLException
	 */
	public void makeConversationRead(int owner, String withUserTel) throws SQLException{
		ensureOpen();
		Dao<Conversation,Integer> dao=DaoManager.createDao(mSource, Conversation.class);
		QueryBuilder<Conversation,Integer> qb=dao.queryBuilder();
		qb.where().eq("owner", owner).and().eq("withUserTel", withUserTel);
		Conversation cnvn=dao.queryForFirst(qb.prepare());
		if(cnvn!=null){
			// Clears the whole unread count; does nothing when the conversation does not exist.
			cnvn.setUnread(0);
			dao.update(cnvn);
		}
	}

	/**
	 * 获取一对会话的消息数量
	 * @param owner
	 * @param withUserTel
	 * @throws SQLException
	 */
	public int getConversationPostCount(int owner, String withUserTel) throws SQLException{
		ensureOpen();
		Dao<ConversationPost,Integer> dao=DaoManager.createDao(mSource, ConversationPost.class);
		QueryBuilder<ConversationPost,Integer> qb=dao.queryBuilder();
		qb.where().eq("owner",owner).and().eq("withUserTel", withUserTel);
		qb.setCountOf(true);
		// The library count is a long and is narrowed to int here.
		return (int) dao.countOf(qb.prepare());
	}
	
	/**
	 * 删除一个对话
	 * @param owner
	 * @param withUserTel
	 * @return 总是返回0
	 * @throws SQLException
	 */
	public int deleteConversation(int owner, String withUserTel) throws SQLException{
		ensureOpen();
		//删除会话
		Dao<Conversation,Integer> cDao = DaoManager.createDao(mSource,Conversation.class);
		DeleteBuilder<Conversation,Integer> cDb=cDao.deleteBuilder();
		cDb.where().eq("owner", owner).and().eq("withUserTel", withUserTel);
		// The conversation row is removed first, then its posts, as two separate deletes.
		cDao.delete(cDb.prepare());
		//删除消息
		Dao<ConversationPost,Integer> cpDao=DaoManager.createDao(mSource, ConversationPost.class);
		DeleteBuilder<ConversationPost,Integer> cpDb=cpDao.deleteBuilder();
		cpDb.where().eq("owner",owner).and().eq("withUserTel", withUserTel);
		cpDao.delete(cpDb.prepare());
		return 0;
	}
	
	
	/**
	 * Has no ensureOpen call of its own and relies on the caller having already made sure the
	 * helper is open.
	 */
	boolean isConversationPostExist(int owner, String withUserTel, long time) throws SQLException{
		Dao<ConversationPost,Integer> dao=DaoManager.createDao(mSource, ConversationPost.class);
		QueryBuilder<ConversationPost,Integer> qb=dao.queryBuilder();
		qb.where().eq("owner", owner).and().eq("withUserTel", withUserTel).and().eq("post_time",time);
		List<ConversationPost> results = dao.query(qb.prepare());
		return !results.isEmpty();
	}
	
	// 电台---------------------------------------------------------------------------
	/**
	 * 更新推荐电台
	 * @param radios 新的电台列表
	 * @return 成功与否
	 */
	public boolean updateRecommandRadios(List<Radio> radios) throws SQLException{
		ensureOpen();
		Dao<Radio,Integer> dao=DaoManager.createDao(mSource, Radio.class);
		// Replacement is delete-then-insert: every existing recommended row goes before the new
		// list is written.
		DeleteBuilder<Radio,Integer> db=dao.deleteBuilder();
		db.where().eq("category", Radio.CTG_RECOMMAND);
		dao.delete(db.prepare());
		for(Radio radio:radios){
			// The category is forced on each incoming radio, so callers need not set it.
			radio.setCategory(Radio.CTG_RECOMMAND);
			// Each insert is skipped while the connection source reports closed, and the method
			// still returns true in that case.
			if(mSource.isOpen())
			dao.create(radio);
		}
		return true;
	}
	/**
	 * 获取所有推荐电台
	 * @return
	 * @throws SQLException
	 */
	public List<Radio> getRecommandRadios() throws SQLException {
		ensureOpen();
		Dao<Radio,Integer> dao=DaoManager.createDao(mSource, Radio.class);
		QueryBuilder<Radio,Integer> qb=dao.queryBuilder();
		qb.where().eq("category", Radio.CTG_RECOMMAND);
		return dao.query(qb.prepare());
	}

	/**
	 * 更新top100电台
	 * @param radios 新的电台列表
	 * @return 成功与否
	 */
	public boolean updateTop100Radios(List<Radio> radios) throws SQLException{
		ensureOpen();
		Dao<Radio,Integer> dao=DaoManager.createDao(mSource, Radio.class);
		DeleteBuilder<Radio,Integer> db=dao.deleteBuilder();
		db.where().eq("category", Radio.CTG_TOP100);
		dao.delete(db.prepare());
		for(Radio radio:radios){
			// Same delete-then-insert replacement as the recommended list, using the top-100
			// category.
			radio.setCategory(Radio.CTG_TOP100);
			if(mSource.isOpen())
			dao.create(radio);
		}
		return true;
	}
	/**
	 * 获取所有top100
	 * @return top100电台
	 * @throws SQLException
	 */
	public List<Radio> getTop100Radios() throws SQLException {
		ensureOpen();
		Dao<Radio,Integer> dao=DaoManager.createDao(mSource, Radio.class);
		QueryBuilder<Radio,Integer> qb=dao.queryBuilder();
		qb.where().eq("category", Radio.CTG_TOP100);
		return dao.query(qb.prepare());
	}
	
	/**
	 * 更新种类电台
	 * @param radios 新的电台列表 
	 * @return 成功与否
	 */
	public boolean updateCategoryRadios(List<Radio> radios) throws SQLException{
		ensureOpen();
		Dao<Radio,Integer> dao=DaoManager.createDao(mSource, Radio.class);
		DeleteBuilder<Radio,Integer> db=dao.deleteBuilder();
		// Clears the hot category and all five RADIO_CATEGORY values at once.
		db.where().eq("category", Radio.CTG_HOT).or().eq("category", RADIO_CATEGORY_ARTIST).or().eq("category", RADIO_CATEGORY_MOOD).or().eq("category", RADIO_CATEGORY_OLD).or().eq("category", RADIO_CATEGORY_ASTRO).or().eq("category", RADIO_CATEGORY_STYLE);
		dao.delete(db.prepare());
		for(Radio radio:radios){
			// Unlike the other update methods, the category is not overwritten, so each radio must
			// already carry one of the six values to be read back by getAllCategoryRadios.
			if(mSource.isOpen())
			dao.create(radio);
		}
		return true;
	}
	/**
	 * 获取所有Category电台
	 * @return Category相关的电台
	 * @throws SQLException
	 */
	public Map<Integer,List<Radio>> getAllCategoryRadios() throws SQLException {
		ensureOpen();
		Map<Integer,List<Radio>> categories=new HashMap<Integer,List<Radio>>();
		// All six lists are created up front so the grouping loop below never gets null and
		// callers see an empty list for a category with no radios.
		categories.put(Radio.CTG_HOT,new ArrayList<Radio>());
		categories.put(RADIO_CATEGORY_ARTIST,new ArrayList<Radio>());
		categories.put(RADIO_CATEGORY_MOOD,new ArrayList<Radio>());
		categories.put(RADIO_CATEGORY_OLD,new ArrayList<Radio>());
		categories.put(RADIO_CATEGORY_ASTRO,new ArrayList<Radio>());
		categories.put(RADIO_CATEGORY_STYLE,new ArrayList<Radio>());
		Dao<Radio,Integer> dao=DaoManager.createDao(mSource, Radio.class);
		QueryBuilder<Radio,Integer> qb=dao.queryBuilder();
		qb.where().eq("category", Radio.CTG_HOT).or().eq("category", RADIO_CATEGORY_ARTIST).or().eq("category", RADIO_CATEGORY_MOOD).or().eq("category", RADIO_CATEGORY_OLD).or().eq("category", RADIO_CATEGORY_ASTRO).or().eq("category", RADIO_CATEGORY_STYLE);
		List<Radio> radios=dao.query(qb.prepare());
		for(Radio radio:radios){
			// The query only returns rows in these six categories, so every radio lands in one of
			// the prepared lists.
			categories.get(radio.getCategory()).add(radio);
		}
		return categories;
	}

	/**
	 * Pager电台
	 * @param radios 新的电台列表
	 * @return 成功与否
	 */
	public boolean updatePagerRadios(List<Radio> radios) throws SQLException{
		ensureOpen();
		Dao<Radio,Integer> dao=DaoManager.createDao(mSource, Radio.class);
		DeleteBuilder<Radio,Integer> db=dao.deleteBuilder();
		// Same delete-then-insert replacement as the other lists, using the pager category.
		db.where().eq("category", Radio.CTG_PAGER);
		dao.delete(db.prepare());
		for(Radio radio:radios){
			radio.setCategory(Radio.CTG_PAGER);
			if(mSource.isOpen())
			dao.create(radio);
		}
		return true;
	}
	/**
	 * 获取所有pager
	 * @return pager电台
	 * @throws SQLException
	 */
	public List<Radio> getPagerRadios() throws SQLException {
		ensureOpen();
		Dao<Radio,Integer> dao=DaoManager.createDao(mSource, Radio.class);
		QueryBuilder<Radio,Integer> qb=dao.queryBuilder();
		qb.where().eq("category", Radio.CTG_PAGER);
		return dao.query(qb.prepare());
	}

	/**
	 * 搜索艺人电台
	 * @param query 搜索模式
	 * @return 艺人列表
	 */
	public List<Radio> searchArtistRadio(String query){
		return null;//TODO
	}

	// 本地下载管理-----------------------------------------------------------------------
	
	/**
	 * 加入下载记录(批量)
	 * @param songs
	 * @return
	 * @throws SQLException
	 */
	public boolean addDownloadSongs(List<Song> songs) throws SQLException{
		DaoManager.createDao(mSource, Song.class);
		// Each song goes through addDownloadSong, which calls ensureOpen and inserts without
		// checking for an existing record.
		for(Song s:songs)
			addDownloadSong(s);
		return true;
	}
	
	/**
	 * 加入下载单条记录
	 * @param song
	 * @return
	 * @throws SQLException
	 */
	public boolean addDownloadSong(Song song) throws SQLException{
		ensureOpen();
		Dao<Song,Integer> dao=DaoManager.createDao(mSource, Song.class);
		dao.create(song);
		return true;
		
	}
	
	/**
	 * 保存下载信息
	 * @param song
	 * @return
	 * @throws SQLException
	 */
	public boolean updateDownloadStatus(Song song)throws SQLException{
		ensureOpen();
		Dao<Song,Integer> dao=DaoManager.createDao(mSource, Song.class);
		// Rows are matched by the song's id, so true means at least one row was changed.
		return dao.update(song)>0;		
	}
	
	/**
	 * 获取未完成的下载
	 * @param owner
	 * @return
	 * @throws SQLException
	 */
	public List<Song> getUndownloadSongs(int owner) throws SQLException{
		ensureOpen();
		Dao<Song,Integer> dao=DaoManager.createDao(mSource, Song.class);
		QueryBuilder<Song,Integer> qb=dao.queryBuilder();
		qb.where().eq("owner", owner).and().eq("downloadStatus", Song.DOWNLOAD_STATUS_WAIT);
		return dao.query(qb.prepare());
	}
	
	/**
	 * 下载失败的记录重新加入队列
	 * @param song
	 * @param owner
	 * @return false when the song has no failed row
	 * @throws SQLException
	 */
	public boolean requeueFailedDownload(Song song, int owner) throws SQLException{
		ensureOpen();
		Dao<Song,Integer> dao=DaoManager.createDao(mSource, Song.class);
		// Only a row currently in the failed state is moved back to waiting for this song and
		// owner, so waiting or finished records are left untouched; all four values are bound as
		// strings.
		return dao.updateRaw("UPDATE download_songs SET downloadStatus = ? WHERE songId = ? AND owner = ? AND downloadStatus = ?",
				String.valueOf(Song.DOWNLOAD_STATUS_WAIT), String.valueOf(song.getSongId()), String.valueOf(owner),
				String.valueOf(Song.DOWNLOAD_STATUS_FAILED))>0;
	}
	
	/**
	 * 获取已下载的歌曲 游标
	 * @param owner
	 * @return
	 * @throws SQLException
	 */
	public Cursor getDownloadSongsCursor(int owner)throws SQLException{
	ensureOpen();
	// The query is compiled directly on the Android connection so a raw Cursor can be returned;
	// the caller owns it and is responsible for closing it.
	AndroidDatabaseConnection adc=(AndroidDatabaseConnection) mSource.getReadWriteConnection();	
	Dao<Song,Integer> dao=DaoManager.createDao(mSource, Song.class);
	QueryBuilder<Song,Integer> qb=dao.queryBuilder();
	qb.where().eq("owner", owner);
	// Records are ordered by firstLetter ascending.
	qb.orderBy("firstLetter", true);
	
	AndroidCompiledStatement acs=(AndroidCompiledStatement) adc.compileStatement(qb.prepareStatementString(),StatementBuilder.StatementType.SELECT,null);
	return acs.getCursor();
	}
	
	/**
	 * 删除一条下载记录 **不影响本地文件
	 * @param song
	 * @return
	 * @throws SQLException
	 */
	public boolean deleteDownloadSong(Song song) throws SQLException{
		ensureOpen();
		Dao<Song,Integer> dao=DaoManager.createDao(mSource, Song.class);
		// Removes only the database row, matched by the song's id.
		return dao.delete(song)>0;
	}
	
	/**
	 * 运行后台模式前检测下载是否已经存在 
	 * @param song
	 * @param owner
	 * @return
	 * @throws SQLException
	 */
	public boolean isDownloadExist(Song song, int owner) throws SQLException{
		ensureOpen();
		Dao<Song,Integer> dao=DaoManager.createDao(mSource, Song.class);
		QueryBuilder<Song,Integer> qb=dao.queryBuilder();
		qb.where().eq("songId", song.getSongId()).and().eq("owner", owner);
		// Matches on song id and owner whatever the download status, so waiting, failed and
		// finished records all count.
		return !dao.query(qb.prepare()).isEmpty();
	}
	
	
	// 缓存-----------------------------------------------------------------------
	
	/**
	 * 设置缓存
	 * @param hash
	 * @param content
	 * @param cacheTimeSec
	 */
	public void setCache(int hash, String content, int cacheTimeSec){
		ensureOpen();
		try {
			Dao<JSONCache,Integer> dao=DaoManager.createDao(mSource, JSONCache.class);
			JSONCache jc=new JSONCache();
			jc.setId(hash);
			jc.setContent(content);
			// Expiry is stored as an absolute time in epoch seconds; example: at 1000 s with
			// cacheTimeSec 300 the entry is valid until 1300.
			jc.setTime(System.currentTimeMillis()/1000+cacheTimeSec);
			// A plain insert, not an upsert; any SQLException is printed and swallowed, so a
			// failed write is silent to the caller.
			dao.create(jc);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取缓存
	 * @param hash
	 * @return
	 */
	public String getCache(int hash){
		ensureOpen();
		try {
			Dao<JSONCache,Integer> dao=DaoManager.createDao(mSource, JSONCache.class);
			QueryBuilder<JSONCache,Integer> qb=dao.queryBuilder();
			qb.where().eq("cacheId",hash);
			List<JSONCache> result=dao.query(qb.prepare());
			if(result.size()>0){
				JSONCache jc=result.get(0);
				String content=jc.getContent();
				long timeout=jc.getTime();
				// The comparison is strict: with an expiry of 1300, a read at 1299 returns the
				// content and a read at 1300 deletes the row and returns null.
				if(timeout>System.currentTimeMillis()/1000){
					return content;
				}else{
					Log.d("curadio","timeout:"+timeout+" "+System.currentTimeMillis()/1000);
					dao.delete(jc);
				}
			}else{
				Log.d("curadio","not exist:"+hash);
			}
		} catch(IllegalStateException e){
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Null covers three cases: no row, an expired row, or an error.
		return null;
	}
	
	/**
	 * 增加最近播放
	 * @param song
	 * @param owner
	 */
	public void addSongHistory(Song song,int owner){
		ensureOpen();
		SongHistory sh=new SongHistory();
		sh.setSongId(song.getSongId());
		sh.setOwner(owner);
		// The timestamp is in seconds, matching the cache expiry unit.
		sh.setTimeStamp(System.currentTimeMillis()/1000);
		try {
			Dao<SongHistory,Integer> dao=DaoManager.createDao(mSource, SongHistory.class);
			dao.create(sh);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 同步播放器中的缓存数据
	 */
	public SongHistory getSongHistoryForAsync(int owner){
		ensureOpen();
		try {
			Dao<SongHistory,Integer> dao=DaoManager.createDao(mSource, SongHistory.class);
			QueryBuilder<SongHistory, Integer> qb=dao.queryBuilder();
			qb.where().eq("owner", owner);
			// Ascending order makes queryForFirst return the oldest history entry for the owner,
			// or null when there is none or a query fails.
			qb.orderBy("timeStamp", true);
			return dao.queryForFirst(qb.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}	
	
	/**
	 * 从数据库中删除 songhistory记录
	 * @param sh
	 */
	public void deleteSongHistory(SongHistory sh){
		ensureOpen();
		try {
			Dao<SongHistory,Integer> dao=DaoManager.createDao(mSource, SongHistory.class);
			// Deletion is by the entry's id, so the object should be one read from the table, such
			// as the one returned by getSongHistoryForAsync.
			dao.delete(sh);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
