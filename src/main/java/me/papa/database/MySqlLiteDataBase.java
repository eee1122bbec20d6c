/*
 * Keeps the app's offline audio records in one SQLite table that holds four kinds of rows, told
 * apart by the user_id column. Plain download rows carry the signed-in user's id, while play
 * history, play list and stay-tuned rows carry that id behind a prefix. A lazily built singleton
 * opens the database through the nested helper, and most public query and write methods first call
 * isEnable, which needs an open database and a non-empty user id. Rows become model objects
 * through cursorToAudioInfo or cursorToPostInfo, with the audio kept as a JSON string, and posts
 * saved by insert or insertDownload also get a JSON cache file. Writes that change rows, read
 * flags or download state call whichever listeners are registered.
 */
package me.papa.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.audio.AudioProgressStore;
import me.papa.audio.AudioUtils;
import me.papa.enumeration.FeedType;
import me.papa.enumeration.OfflineState;
import me.papa.model.AudioInfo;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.StayTunedStoreInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.service.CustomObjectMapper;
import me.papa.store.FeedStore;
import me.papa.thirdparty.pinyin4j.PinyinHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;

public class MySqlLiteDataBase {

	/**
	 * 未读
	 */
	public static final int READ_STATUS_UNREAD = 0;
	/**
	 * 已读
	 */
	public static final int READ_STATUS_READED = 1;

	/**
	 * 标记播放过一部分
	 */
	public static final int READ_STATUS_HARF_READ = 2;

	/**
	 * 追听结束
	 */
	public static final int STANY_TUNED_END = 1;
	/**
	 * 追听未开始
	 */
	public static final int STANY_TUNED_START = 0;
	
	/**
	 * Built on first call to getInstance and set back to null by close, so the next getInstance
	 * call builds a fresh instance that reopens the database.
	 */
	private static MySqlLiteDataBase instance;

	/**
	 * Most play-history rows kept per user; trimPlayHistory deletes any rows older than the newest
	 * recentLimit.
	 */
	private static int recentLimit = 100;
	/**
	 * Most stay-tuned rows kept per user, enforced by trimStayTuned in the same way as
	 * recentLimit.
	 */
	private static int stayTunedLimit = 1000;
	/**
	 * Rows per page of listPage; OfflineFragment asks for more only after a full page.
	 */
	private static int offlinePageSize = 20;

	public interface DataChange {
		public void onDataChanged();
	}

	public interface DownloadStateChangeListener {
		public void onChange();
	}

	public interface UnReadColumnCountChangeListener {
		public void onUnReadCountChanged();
	}

	/**
	 * Key for the user_id column. While it is null or empty, isEnable returns false, so nearly
	 * every query returns its empty value (null, 0 or false) until setUserId gives it a value.
	 */
	private String userId;

	String TAG = "MySqlLiteDataBase";

	private Context context = null;

	/**
	 * One table serves every row kind. For stay-tuned rows, file_size holds the audio length in
	 * milliseconds, time holds the playback position and state holds STANY_TUNED_START or
	 * STANY_TUNED_END. For play-history and play-list rows, time holds the post's create time.
	 * order_id holds the sort key from getPinyinSortKey, and read holds one of the READ_STATUS
	 * values.
	 */
	private final String createOfflineTableSql = "CREATE TABLE IF NOT EXISTS tab_audio_offline_dowload (_id INTEGER PRIMARY KEY,"
			+ "audio_id text," + "user_id text," + "audio_info_content text,"
			+ "downloaded_size INTEGER DEFAULT 0,"
			+ "order_id INTEGER DEFAULT 0," + "file_size INTEGER DEFAULT 0,"
			+ "name text," + "post_id text," + "post_image text,"
			+ "time INTEGER,"
			+ "read INTEGER DEFAULT 0,"
			+ "state INTEGER DEFAULT 0,"
			+ "caption text,"
			+ "custom_user_id text,"
			+ "custom_user_image text,"
			+ "album_id text,"
			+ "album_name text,"
			+ "extra_col text,"
			+ "extra_col_2 text)";

	private final String createAlbumTableSql = "CREATE TABLE IF NOT EXISTS db_table_album (_id INTEGER PRIMARY KEY,"
		+ "user_id text," + "album_id text," + "image_mini text," + "image_large text,"
		+ "favor_state INTEGER DEFAULT 0,"
		+ "like_count INTEGER DEFAULT 0,"
		+ "summary text,"
		+ "create_time text,"
		+ "post_count INTEGER DEFAULT 0,"
		+ "title text,"
		+ "add_first INTEGER DEFAULT 0,"
		+ "extra_col text,"
		+ "extra_col_2 text)";
	
	/**
	 * Created together with the other two tables by the helper's onCreate.
	 */
	private final String createAlbumPlayStateSql = "CREATE TABLE IF NOT EXISTS tab_album_play_state (_id INTEGER PRIMARY KEY,"
		+ "album_id text," + "post_id text)";
	
	private SQLiteDatabase database = null;
	
	private SQLiteHelper dbHelper = null;
	
	/**
	 * isEnable refuses all work while this is false.
	 */
	private boolean available = true;

	private DataChange dataChange;

	/**
	 * Read from Preferences in the constructor and changed by setOrderBy; it picks DESC or ASC in
	 * buildOrderClause and queryListUser.
	 */
	private boolean orderByTimeDesc = true;
	
	/**
	 * When true, buildOrderClause sorts offline rows by _id (arrival order); when false, it sorts
	 * by the author-name key in order_id and then by time.
	 */
	private boolean tabOrderTime = false;
	
	private UnReadColumnCountChangeListener unReadListener;

	private DownloadStateChangeListener downloadStateListener;

	/**
	 * Opens or creates the database file at schema version 4, and the surrounding class holds a
	 * single instance of this helper in dbHelper.
	 */
	class SQLiteHelper extends SQLiteOpenHelper {

		SQLiteHelper(Context context) {
			super(context, "audio_download.db", null, 4);
		}

		/**
		 * Every statement uses CREATE TABLE IF NOT EXISTS, so calling this again on an existing
		 * database adds only the tables that are missing.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createOfflineTableSql);
			db.execSQL(createAlbumTableSql);
			db.execSQL(createAlbumPlayStateSql);
		}

		/**
		 * Tables are dropped only when newVersion is below oldVersion. The closing onCreate call
		 * then recreates any table that is absent, and leaves existing tables and their rows
		 * untouched.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (newVersion < oldVersion) {
				db.execSQL("DROP TABLE IF EXISTS tab_audio_dowload");
				db.execSQL("DROP TABLE IF EXISTS db_table_album");
				db.execSQL("DROP TABLE IF EXISTS tab_audio_offline_dowload");
			}
			onCreate(db);
		}
	}

	/**
	 * Returns the sort key stored in order_id. A null or blank name gives 0. Otherwise the first
	 * character of the lower-cased name is used. If PinyinHelper returns readings for that
	 * character, the key is the first code point of the first reading; if it returns null, the key
	 * is the character's own code. For example, "Bob" gives 'b', which is 98, when no reading
	 * comes back. Names then sort together by their initial letter.
	 */
	private int getPinyinSortKey(String s) {
		int color = 0;
		if (TextUtils.isEmpty(StringUtils.trim(s))) {
			color = 0;
		} else {
			color = s.toLowerCase(Locale.getDefault()).charAt(0);
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray((char) color);
			if (pinyins != null) {
				color = pinyins[0].codePointAt(0);
			}
		}
		return color;
	}

	/**
	 * With tabOrderTime false and orderByTimeDesc true, this gives "order_id ASC,time  DESC": rows
	 * are grouped by author-name key, with the newest first inside each group. With tabOrderTime
	 * true, it gives "_id  DESC".
	 */
	private String buildOrderClause() {
		String orderInfo = "";
		if (tabOrderTime) {//按照来的时间排序
			orderInfo = "_id " + (orderByTimeDesc ? " DESC" : "  ASC");
		} else {//按照人名首字母排序
			orderInfo = "order_id ASC,time " + (orderByTimeDesc ? " DESC" : "  ASC");
		}

		return orderInfo;
	}

	/**
	 * Returns up to num of this user's rows by the given author, with no ORDER BY, so SQLite
	 * decides which rows come first. Returns null when the database is disabled, the query fails
	 * or nothing matches. queryListUser calls it with num 1 to get one sample row per author.
	 */
	private synchronized ArrayList<AudioOfflineInfo> queryListByCustomUser(String customUserId,
																		   int num) {
		ArrayList<AudioOfflineInfo> list = null;
		if (!isEnable())
			return list;
		Cursor cursor = null;
		try {
			cursor = database.query(false, "tab_audio_offline_dowload", null,
					"user_id=? and custom_user_id=?", new String[] { userId,
							customUserId }, null, null, null, "" + num);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (cursor != null && cursor.getCount() > 0) {
			list = new ArrayList<AudioOfflineInfo>();
			cursor.moveToFirst();
			do {

				AudioOfflineInfo info = cursorToAudioInfo(cursor);
				list.add(info);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return list;
	}

	/**
	 * Maps one row at the cursor's current position; the caller positions and closes the cursor.
	 * read becomes true only for the value 1, so READ_STATUS_HARF_READ (2) maps to false, the same
	 * as unread. The audio stays as its raw JSON string. getColumnIndexOrThrow throws if a column
	 * is missing from the cursor, so callers must query every column.
	 */
	private synchronized AudioOfflineInfo cursorToAudioInfo(Cursor cursor) {
		String audioInfoContentStr = cursor.getString(cursor
				.getColumnIndexOrThrow("audio_info_content"));
		long fileSize = cursor.getLong(cursor
				.getColumnIndexOrThrow("file_size"));
		long downSize = cursor.getLong(cursor
				.getColumnIndexOrThrow("downloaded_size"));
		long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));

		String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		String caption = cursor
				.getString(cursor.getColumnIndexOrThrow("caption"));
		String postId = cursor.getString(cursor
				.getColumnIndexOrThrow("post_id"));
		String image = cursor.getString(cursor
				.getColumnIndexOrThrow("post_image"));
		int stateValue = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
		int readVale = cursor.getInt(cursor.getColumnIndexOrThrow("read"));
		String customUserId = cursor.getString(cursor
				.getColumnIndexOrThrow("custom_user_id"));
		String customUserImage = cursor.getString(cursor
				.getColumnIndexOrThrow("custom_user_image"));

		AudioOfflineInfo info = new AudioOfflineInfo();
		info.setAuthorAvatar(customUserImage);
		info.setRed(readVale == 1);
		info.setAuthorId(customUserId);
		info.setCaption(caption);
		info.setDownloadedSize(downSize);
		info.setFileSize(fileSize);
		info.setAudio(audioInfoContentStr);
		info.setTime(time);
		info.setName(name);
		info.setPostId(postId);
		info.setPostImage(image);
		info.setState(stateValue);
		info.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));

		return info;
	}

	/**
	 * Writes the feed as JSON to the cache file named by getPostFileName, deleting any existing
	 * file first so the new content is not written over old bytes. Failures are printed and not
	 * rethrown, so a failed write leaves no file or a partial one while the database row stays.
	 */
	private void saveFeedJson(final ObjectMapper om, final FeedInfo info) {
		File file = new File(AudioUtils.getOfflineJsonDir().getPath(), getPostFileName(info.getPost().getId()));
		FileOutputStream fileOutputStream = null;
		try {
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			fileOutputStream = new FileOutputStream(file);
			om.writeValue(fileOutputStream, info);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The prefix keeps history rows out of every query that matches user_id=userId, such as
	 * counts, unread totals and download lists.
	 */
	private String getPlayHistoryUserId() {
		return "history_" + userId;
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance. The application context
	 * is used, so the instance does not keep any activity alive.
	 */
	public static synchronized MySqlLiteDataBase getInstance() {

		if (instance == null) {
			instance = new MySqlLiteDataBase(AppContext.getContext());
		}

		return instance;
	}

	/**
	 * Builds a PostInfo from a row. The single post_image value fills both the large and the mini
	 * image, and name and custom_user_id become the author. If the audio JSON fails to parse, the
	 * exception is printed and the post is returned with no audio.
	 */
	private synchronized PostInfo cursorToPostInfo(Cursor cursor) {
		String audioInfoContentStr = cursor.getString(cursor
				.getColumnIndexOrThrow("audio_info_content"));
		String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		String caption = cursor
				.getString(cursor.getColumnIndexOrThrow("caption"));
		String postId = cursor.getString(cursor
				.getColumnIndexOrThrow("post_id"));
		String image = cursor.getString(cursor
				.getColumnIndexOrThrow("post_image"));
		String customUserId = cursor.getString(cursor
				.getColumnIndexOrThrow("custom_user_id"));
		long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));

		PostInfo info = new PostInfo();
		UserInfo user = new UserInfo();
		user.setId(customUserId);
		user.setName(name);
		info.setAuthor(user);
		info.setImageLarge(image);
		info.setImageMini(image);
		info.setCaption(caption);
		info.setId(postId);
		info.setCreateTime(time);
		// Rows with empty audio JSON return a post whose audio stays null.
		if (!TextUtils.isEmpty(audioInfoContentStr)) {
			JsonFactory jsonFactory = new JsonFactory();
			JsonParser jp = null;
			AudioInfo audioInfo = null;
			try {
				jp = jsonFactory.createJsonParser(audioInfoContentStr);
				audioInfo = AudioInfo.fromJsonParser(jp);
				audioInfo.setPostAudio(true);
				info.setAudio(audioInfo);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (jp != null) {
					try {
						jp.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return info;
	}

	/**
	 * Trims the play history to the newest recentLimit rows, using _id as the age order.
	 */
	private void trimPlayHistory() {
		if(isEnable()) {
			// Newest first, capped at recentLimit, so the last row in the cursor is the oldest one
			// to keep.
			Cursor cursor = database.query(false,"tab_audio_offline_dowload",new String[]{"_id"},"user_id=?",new String[]{getPlayHistoryUserId()},null,null,"_id  DESC","" + recentLimit);
			int id = -1;
			// Only a full page means older rows may exist. For example, with 150 history rows and
			// a limit of 100, the cursor holds the 100 newest, the last of which has the
			// 100th-highest _id, and every row below it is deleted. With 99 rows, id stays -1 and
			// nothing is deleted.
			if(cursor != null && cursor.getCount() >= recentLimit) {
				cursor.moveToLast();
				id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
			}
			if(cursor != null) {
				cursor.close();
			}
			// The delete keeps the row at id itself, so exactly recentLimit rows remain.
			if(id >= 0) {
				try {
					database.delete("tab_audio_offline_dowload","user_id=? and _id<?",new String[]{getPlayHistoryUserId(),""+id});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Namespace for play-list rows; deletePlayList and queryAllPlayList match only this value.
	 */
	private String getPlayListUserId() {
		return "playlist_" + userId;
	}

	/**
	 * Namespace for stay-tuned rows, kept apart from download counts in the same way as the
	 * history prefix.
	 */
	private String getStayTunedUserId() {
		return "stany_tuned_" + userId;
	}
	/**
	 * Same trimming scheme as trimPlayHistory with stayTunedLimit, but the whole step, including
	 * the query, sits inside one try so that any failure is printed and ignored.
	 */
	private void trimStayTuned() {
		if(isEnable()) {
			try{
				Cursor cursor = database.query(false,"tab_audio_offline_dowload",new String[]{"_id"},"user_id=?",new String[]{getStayTunedUserId()},null,null,"_id  DESC","" + stayTunedLimit);
				int id = -1;
				if(cursor != null && cursor.getCount() >= stayTunedLimit) {
					cursor.moveToLast();
					id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
				}
				if(cursor != null) {
					cursor.close();
				}
				if(id >= 0) {
					database.delete("tab_audio_offline_dowload","user_id=? and _id<?",new String[]{getStayTunedUserId(),""+id});
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Private so that getInstance builds the only instance. It reads both sort flags from
	 * Preferences and, if someone is signed in, takes that user's id. The database is opened here,
	 * and a failed open leaves database null, so isEnable returns false.
	 */
	private MySqlLiteDataBase(
			Context context) {
		this.context = context;
		UserInfo currentUser = AuthHelper.getInstance().getCurrentUser();
		orderByTimeDesc = Preferences.getInstance().getOrderByTimeDesc();
		tabOrderTime = Preferences.getInstance().getOfflineTabByTime();

		// With no signed-in user, userId stays null and the instance stays disabled until
		// setUserId is called.
		if(currentUser != null)
			setUserId(currentUser.getId());
		if(open()) {

		}
	}
	
	/**
	 * Scans this user's unread rows and marks an audio as read once AudioProgressStore shows it
	 * played to within half a second of its end, or when the stored progress is negative. Rows
	 * whose JSON is empty or fails to parse are left unread. Each mark goes through
	 * updateToReadedByAudioId, which also tells the unread listener.
	 */
	public synchronized void checkUnread() {
		if(isEnable()) {
			try {
				Cursor cursor = database.query("tab_audio_offline_dowload",new String[]{"audio_id","audio_info_content"},"user_id=? and read=0",new String[]{userId},null,null,null);
				if(cursor != null &&  cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						String audioId = cursor.getString(cursor.getColumnIndex("audio_id"));
						String audioInfoContentStr = cursor.getString(cursor
								.getColumnIndex("audio_info_content"));
						if (!TextUtils.isEmpty(audioInfoContentStr)) {
							JsonFactory jsonFactory = new JsonFactory();
							JsonParser jp = null;
							AudioInfo audioInfo = null;
							try {
								jp = jsonFactory.createJsonParser(audioInfoContentStr);
								audioInfo = AudioInfo.fromJsonParser(jp);
								long progress = AudioProgressStore.getInstance().getProgress(audioId);
								// The length is in seconds and the progress in milliseconds. For
								// example, a 60-second audio gives 60000 - 500 = 59500, so a
								// progress of 59500 or more counts as finished.
								long dura = (long) (audioInfo.getLength() * 1000L - 500L);//提前半秒
								// A progress of 0 never counts as finished, while any negative
								// progress does.
								if((progress > 0 && progress >= dura) || progress < 0) {
									updateToReadedByAudioId(audioId);
								}
							} catch (JsonParseException e) {
								e.printStackTrace();
							}catch (Exception e) {
								e.printStackTrace();
							}
							finally {
								if (jp != null) {
									try {
										jp.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							
						}
					} while (cursor.moveToNext());
				}
				
				if(cursor != null) {
					cursor.close();
				}
			}catch(Exception e) {
				
			}
		}
	}

	/**
	 * Deletes every row of every user and kind, including history, play-list and stay-tuned rows.
	 */
	public void clear() {
		if(isEnable()) {
			try {
				database.delete("tab_audio_offline_dowload",null,null);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes only this user's plain download rows. The prefixed history, play-list and stay-tuned
	 * rows stay, because their user_id differs.
	 */
	public void clearCurrentUser() {
		if(isEnable()) {
			try {
				database.delete("tab_audio_offline_dowload","user_id=?  ",new String[]{userId});
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the whole history of the current user only.
	 */
	public void clearPlayHistory(){
		if(isEnable()) {
			try {
				database.delete("tab_audio_offline_dowload","user_id=?",new String[]{getPlayHistoryUserId()});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After close, the static instance is null, so the next getInstance call builds a new object
	 * and reopens. Callers that still hold this object have a null database, and isEnable returns
	 * false for them.
	 */
	public synchronized void close() {
		try {
			database.close();
			dbHelper.close();
			database = null;
			dbHelper = null;
			instance = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same delete as clearCurrentUser, but it returns whether any row was removed and catches
	 * Throwable.
	 */
	public synchronized boolean deleteAllOffline() {
		if(!isEnable())
			return false;
		boolean cancelUpdate = false;
		try {
			cancelUpdate = database.delete("tab_audio_offline_dowload","user_id=?  ",new String[]{userId}) > 0;
		}catch(Throwable e) {
			e.printStackTrace();
		}
		return cancelUpdate;
	}

	/**
	 * Returns true when at least one of this user's rows by the given author was deleted.
	 */
	public synchronized boolean deleteAllOfflineByUser(String customUserId) {
		boolean cancelUpdate = false;
		if(!isEnable())
			return cancelUpdate;
		try {
			cancelUpdate = database.delete("tab_audio_offline_dowload","user_id=?  and custom_user_id=?",new String[]{userId,customUserId}) > 0;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return cancelUpdate;
	}

	/**
	 * The cached JSON file is removed in every case. With deleteDb false, the method returns true
	 * without touching the database, even when the database is disabled. With deleteDb true, it
	 * deletes this user's row for the post and tells the unread listener whether or not a row was
	 * deleted.
	 */
	public synchronized boolean deleteDataById(String postId,boolean deleteDb) {
		File file = new File(AudioUtils.getOfflineJsonDir().getPath(), getPostFileName(postId));
		if (file != null && file.exists()) {
			file.delete();
		}
		if (deleteDb){
			if (!isEnable())
				return false;
			try {
				boolean ret = database.delete("tab_audio_offline_dowload","user_id=? and post_id=?",new String[]{userId,""+postId}) > 0;
				if(unReadListener != null) {
					unReadListener.onUnReadCountChanged();
				}
				return ret;
			}catch(Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * Removes one audio from the history. insertPlayHistory calls this first, so a replayed audio
	 * is reinserted with a new, larger _id and moves to the top. The unread listener is told even
	 * when nothing was deleted.
	 */
	public boolean deletePlayHistoryByAudioId(String audioId) {
		if(isEnable() && !TextUtils.isEmpty(audioId)) {
			try {
				boolean ret = database.delete("tab_audio_offline_dowload", "user_id=? and audio_id=?",new String[]{getPlayHistoryUserId(),""+audioId}) > 0;
				if(unReadListener != null) {
					unReadListener.onUnReadCountChanged();
				}
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Same as deletePlayHistoryByAudioId but matches the post id; an empty id returns false
	 * without a query.
	 */
	public boolean deletePlayHistoryByPostId(String postId) {
		if(isEnable() && !TextUtils.isEmpty(postId)) {
			try{
				boolean ret = database.delete("tab_audio_offline_dowload", "user_id=? and post_id=?",new String[]{getPlayHistoryUserId(),""+postId}) > 0;
				if(unReadListener != null) {
					unReadListener.onUnReadCountChanged();
				}
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Empties the current user's play list and reports whether any row was deleted.
	 */
	public boolean deletePlayList() {
		if(isEnable()) {
			try {
				return database.delete("tab_audio_offline_dowload", "user_id=?  ",new String[]{getPlayListUserId()}) > 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Deletes every stay-tuned row for one author. insertStanyTuned calls this first, so each
	 * author keeps at most one such row.
	 */
	public boolean deleteStanyTunedByUserId(String customUserId) {
		if(isEnable() && !TextUtils.isEmpty(customUserId)) {
			int ret = 0;
			try {
				ret = database.delete("tab_audio_offline_dowload","user_id=? and custom_user_id=?",new String[]{getStayTunedUserId(),customUserId});
			}catch (Exception e) {
				e.printStackTrace();
			}
			return ret > 0;
		}
		return false;
	}

	/**
	 * Returns all of this user's plain download rows in SQLite's default order. The result is null
	 * rather than empty when the database is disabled, nothing matches or the query throws.
	 */
	public synchronized ArrayList<AudioOfflineInfo> getAllDownLoad() {
		if(!isEnable()) {
			return null;
		}
		ArrayList<AudioOfflineInfo> list = null;
		try {
			Cursor cursor = database.query(
					MySqlLiteDataBase.this.userId == null ? "tab_audio_offline_dowload"
							: "tab_audio_offline_dowload", null, "user_id=?",
					new String[] { userId },
					null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<AudioOfflineInfo>();
				cursor.moveToFirst();
				do {
					AudioOfflineInfo info = cursorToAudioInfo(cursor);
					list.add(info);
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
		}catch(Exception e) {
			list = null;
		}
		return list;
	}

	/**
	 * Same as getAllDownLoad, limited to one author's rows.
	 */
	public synchronized ArrayList<AudioOfflineInfo> getAllDownLoadByUser(
			String customUserId) {
		if(!isEnable())
			return null;
		ArrayList<AudioOfflineInfo> list = null;
		try {
			Cursor cursor = database.query(
					MySqlLiteDataBase.this.userId == null ? "tab_audio_offline_dowload"
							: "tab_audio_offline_dowload",
					null,
					"user_id=? and custom_user_id=?",
					new String[] { userId,
							customUserId },
					null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<AudioOfflineInfo>();
				cursor.moveToFirst();
				do {
					AudioOfflineInfo info = cursorToAudioInfo(cursor);
					list.add(info);
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			list = null;
		}
		return list;
	}

	/**
	 * Counts this user's rows that match both the author and the audio id; a failed query gives 0.
	 */
	public int getContionUserPost(String customUserId, String audioId) {
		if(!isEnable())
			return 0;
		int num = 0;
		try {
			Cursor cursor = database.query(
					MySqlLiteDataBase.this.userId == null ? "tab_audio_offline_dowload"
							: "tab_audio_offline_dowload", new String[] { "_id" }, "user_id=? and custom_user_id=? and audio_id=?",
					new String[] { userId,
							customUserId, audioId }, null, null, null);
			if (cursor == null)
				return 0;
			num = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}

	/**
	 * Number of this user's plain rows holding the given audio; hasContain uses it to stop
	 * duplicate inserts.
	 */
	public synchronized int getCount(String audioId) {
		if(!isEnable())
			return 0;

		int num = 0;
		try {
			Cursor cursor = database.query("tab_audio_offline_dowload",new String[]{"audio_id"},"user_id=? and audio_id=?",new String[]{userId,audioId},null,null,null);
			if(cursor == null)
				return 0;
			num = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}

	/**
	 * Picks the next rows to download: up to num of this user's rows whose state is below PAUSE's
	 * value, oldest time first. num becomes the LIMIT text, so, for example, 3 returns at most
	 * three rows. The result is null when none match or the query throws.
	 */
	public synchronized ArrayList<AudioOfflineInfo> getNextNeedDownLoad(int num) {
		if(!isEnable())
			return null;
		ArrayList<AudioOfflineInfo> list = null;
		try {
			Cursor cursor = database
					.query(MySqlLiteDataBase.this.userId == null ? "tab_audio_offline_dowload"
									: "tab_audio_offline_dowload", null,
							"user_id=? and state<? ",
							new String[] { userId,
									OfflineState.PAUSE.getValue()+""}, null,
							null, "time  ASC", String.valueOf(num));
			if (cursor != null && cursor.getCount() > 0) {
				list = new ArrayList<AudioOfflineInfo>();
				cursor.moveToFirst();
				do {
					list.add(cursorToAudioInfo(cursor));
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			list = null;
		}
		return list;
	}

	/**
	 * Counts this user's plain rows of any state; hasOfflineData and hasDownloads rely on it.
	 */
	public int getOfflineCount() {
		if(!isEnable())
			return 0;

		int num = 0;

		try{
			Cursor cursor = database.query("tab_audio_offline_dowload",new String[]{"_id"},"user_id=?",new String[]{userId},null,null,null);
			if(cursor == null)
				return 0;
			num = cursor.getCount();
			cursor.close();
		}catch(Exception e) {
			e.printStackTrace();
			num = 0;
		}

		return num;
	}

	public boolean getOrderByTimeDesc() {
		return orderByTimeDesc;
	}

	public boolean getTabOrderTime() {
		return tabOrderTime;
	}

	/**
	 * Counts rows in the current user's history namespace; with trimming in place this stays at or
	 * below recentLimit.
	 */
	public int getPlayHistoryCount() {
		if(!isEnable())
			return 0;

		int num = 0;

		try{
			Cursor cursor = database.query("tab_audio_offline_dowload",new String[]{"audio_id"},"user_id=?",new String[]{getPlayHistoryUserId()},null,null,null);
			if(cursor == null)
				return 0;
			num = cursor.getCount();
			cursor.close();
		}catch(Exception e) {
			e.printStackTrace();
		}

		return num;
	}

	/**
	 * The file name joins the user id and the post id with nothing in between. For example, user
	 * "7" and post "12" give "cache_712". The same name is used by saveFeedJson, getPostInfo and
	 * deleteDataById.
	 */
	public String getPostFileName(String postId){
		String fileName = "cache_"+userId + postId;
		return fileName;
	}

	/**
	 * Reads back the feed that saveFeedJson cached for a post, and returns null when the file is
	 * absent or fails to parse. No isEnable check is made, so this works even while the database
	 * is disabled.
	 */
	public synchronized FeedInfo getPostInfo(String postId) {
		JsonFactory jsonFactory = new JsonFactory();
		JsonParser jp = null;
		FeedInfo feedInfo = null;
		BufferedInputStream in = null;
		FileInputStream fileInputStream = null;
		try {
			File file = new File(AudioUtils.getOfflineJsonDir().getPath(), getPostFileName(postId));
			if (file != null && file.exists()) {
				fileInputStream = new FileInputStream(file);
				in = new BufferedInputStream(fileInputStream, 8192);
				jp = jsonFactory.createJsonParser(in);
				feedInfo = FeedInfo.fromJsonParser(jp);
				// The cached object's type is forced to a post feed, whatever type was written.
				feedInfo.setType(FeedType.Post.getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return feedInfo;
	}

	/**
	 * Returns the stay-tuned state for one author: current is the stored playback position from
	 * the time column, and duration is the length in milliseconds from file_size. It does not call
	 * isEnable. A null database or a failed query is caught and gives null, as does the absence of
	 * a row.
	 */
	public StayTunedStoreInfo getStandyTuned(String customUserId) {
		Cursor cursor = null;
		try {
			cursor = database.query("tab_audio_offline_dowload",null,"user_id=? and custom_user_id=?",new String[]{getStayTunedUserId(),customUserId},null,null,null);
			if(cursor == null)
				return null;
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		StayTunedStoreInfo info = null;
		// At most one row is expected, since insertStanyTuned deletes earlier rows for the author;
		// only the first is read.
		if(cursor.getCount() > 0 && cursor.moveToFirst()) {
			long size = cursor.getLong(cursor.getColumnIndexOrThrow("file_size"));
			long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
			int state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
			String postId = cursor.getString(cursor.getColumnIndexOrThrow("post_id"));
			String audioId = cursor.getString(cursor.getColumnIndexOrThrow("audio_id"));
			info = new StayTunedStoreInfo();
			info.setAudioId(audioId);
			info.setCurrent(time);
			info.setDuration(size);
			info.setPostId(postId);
			info.setState(state);
			info.setUserId(customUserId);
		}
		cursor.close();
		return info;
	}

	/**
	 * Counts this user's plain rows whose read value is READ_STATUS_UNREAD. Half-read rows (2) are
	 * not counted.
	 */
	public synchronized int getUnReadCount() {
		if(!isEnable())
			return 0;
		int num = 0;
		try {
			Cursor cursor = database
					.query(MySqlLiteDataBase.this.userId == null ? "tab_audio_offline_dowload"
									: "tab_audio_offline_dowload",
							new String[] { "audio_id" },
							"user_id=? and read=?",
							new String[] { userId, ""
									+ READ_STATUS_UNREAD }, null,
							null, null);
			if (cursor != null && cursor.getCount() > 0) {
				num = cursor.getCount();
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return num;
	}

	/**
	 * Total number of this user's rows by one author, shown as the per-author count in
	 * queryListUser.
	 */
	public synchronized int getUserCount(String customUserId) {
		if(!isEnable())
			return 0;
		int num = 0;
		try {
			Cursor cursor = database.query(
					MySqlLiteDataBase.this.userId == null ? "tab_audio_offline_dowload"
							: "tab_audio_offline_dowload", new String[] { "_id" }, "user_id=? and custom_user_id=?",
					new String[] { userId,
							customUserId }, null, null, null);
			if (cursor == null)
				return 0;
			num = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}

	/**
	 * Unread rows for one author, used alongside getUserCount in queryListUser's per-author
	 * summaries.
	 */
	public synchronized int getUserUnReadCount(String customId) {
		if(!isEnable())
			return 0;
		int num = 0;
		try {
			Cursor cursor = database.query(
					MySqlLiteDataBase.this.userId == null ? "tab_audio_offline_dowload"
							: "tab_audio_offline_dowload",
					new String[] { "_id" },
					"user_id=? and custom_user_id=?  and read=?",
					new String[] { userId, customId,
							"" + READ_STATUS_UNREAD }, null, null, null);
			if (cursor == null)
				return 0;
			num = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
	}

	/**
	 * The isEnable check is repeated inside getCount, so this check only returns early.
	 */
	public boolean hasContain(String audioId) {
		if(!isEnable())
			return false;

		return getCount(audioId) > 0;
	}



	/**
	 * True while any of this user's rows has a state below PAUSE's value, the same condition that
	 * getNextNeedDownLoad selects.
	 */
	public boolean hasDownLoadingTask() {
		if(!isEnable())
			return false;
		boolean hasTask = false;
		try {
			Cursor cursor = database.query("tab_audio_offline_dowload",new String[]{"_id"},"user_id=?  and state<?",new String[]{userId,"" + OfflineState.PAUSE.getValue()},null,null,null);
			if(cursor != null) {
				hasTask = cursor.getCount() > 0;
				cursor.close();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return hasTask;
	}

	public boolean hasOfflineData() {
		int offLineCount = getOfflineCount();
		return offLineCount > 0;
	}


	/**
	 * Saves a post as an offline row, with state left at its column default of 0. It returns false
	 * for a null post, a missing or zero-length audio, or an audio id already stored for this
	 * user. The author must be non-null, because its name and id are read before the try. After
	 * the insert, the audio's progress is reset, the listeners are told and the feed JSON is
	 * cached.
	 */
	public synchronized boolean insert(PostInfo info) {
		if(!isEnable())
			return false;
		if (info == null || info.getAudio() == null
				|| info.getAudio().getLength() <= 0)
			return false;
		// Deduplicates by audio id within the current user's plain rows only; history or
		// stay-tuned rows for the same audio do not block the insert.
		if (hasContain(info.getAudio().getId()))
			return false;
		ObjectMapper om = CustomObjectMapper.getInstance();
		ContentValues contentValues = new ContentValues();
		contentValues.put("audio_id", info.getAudio().getId());
		contentValues.put("name", info.getAuthor().getName());
		contentValues.put("caption", info.getCaption());
		contentValues.put("time", info.getCreateTime());
		contentValues.put("post_id", info.getId());
		contentValues.put("post_image", info.getImageLarge());
		contentValues.put("user_id", userId);
		contentValues.put("custom_user_id", info.getAuthor().getId());
		contentValues.put("custom_user_image", info.getAuthor().avatarSmall());

		long ret = -1;
		try {
			// Computed from the author name so that buildOrderClause can group rows by initial.
			int num = getPinyinSortKey(info.getAuthor().getName());
			contentValues.put("order_id", num);
			contentValues.put("audio_info_content",om.writeValueAsString(info.getAudio()));
			ret = database.insert("tab_audio_offline_dowload", null,
					contentValues);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (ret > 0) {
			if (dataChange != null)
				dataChange.onDataChanged();
		}
		// These steps, including saving the feed JSON, run even when ret is not positive; they are
		// skipped only if the insert code threw.
		info.getAudio().setPosition(0);
		AudioProgressStore.getInstance().add(info.getAudio());
		if(unReadListener != null) {
			unReadListener.onUnReadCountChanged();
		}
		// The feed built from the post is cached on disk so that getPostInfo can rebuild it
		// offline.
		FeedInfo feedInfo = FeedStore.getInstance().create(info);
		saveFeedJson(om, feedInfo);
		return ret > 0;
	}

	/**
	 * Same as insert, except that the row starts in the PROGRESSING state, so it is marked as
	 * being downloaded right away.
	 */
	public synchronized boolean insertDownload(PostInfo info) {
		if(!isEnable())
			return false;
		if (info == null || info.getAudio() == null
				|| info.getAudio().getLength() <= 0)
			return false;
		if (hasContain(info.getAudio().getId()))
			return false;
		ObjectMapper om = CustomObjectMapper.getInstance();
		ContentValues contentValues = new ContentValues();
		contentValues.put("audio_id", info.getAudio().getId());
		contentValues.put("name", info.getAuthor().getName());
		contentValues.put("caption", info.getCaption());
		contentValues.put("time", info.getCreateTime());
		contentValues.put("post_id", info.getId());
		contentValues.put("post_image", info.getImageLarge());
		contentValues.put("user_id", userId);
		contentValues.put("custom_user_id", info.getAuthor().getId());
		contentValues.put("custom_user_image", info.getAuthor().avatarSmall());
		// The only difference from insert: the row is written as already in progress, not left at
		// the column default.
		contentValues.put("state", OfflineState.PROGRESSING.getValue());

		long ret = -1;
		try {
			int num = getPinyinSortKey(info.getAuthor().getName());
			contentValues.put("order_id", num);
			contentValues.put("audio_info_content",om.writeValueAsString(info.getAudio()));
			ret = database.insert("tab_audio_offline_dowload", null,
					contentValues);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (ret > 0) {
			if (dataChange != null)
				dataChange.onDataChanged();
		}
		info.getAudio().setPosition(0);
		AudioProgressStore.getInstance().add(info.getAudio());
		if(unReadListener != null) {
			unReadListener.onUnReadCountChanged();
		}
		FeedInfo feedInfo = FeedStore.getInstance().create(info);
		saveFeedJson(om, feedInfo);
		return ret > 0;
	}

	/**
	 * Records a played post at the top of the history. Posts without playable audio are ignored.
	 * Any earlier entry for the same audio is deleted first, and the history is trimmed to
	 * recentLimit afterwards. Any exception, including a null author, is caught and gives false.
	 */
	public boolean insertPlayHistory(PostInfo info) {
		try {
			if(isEnable() && info != null && info.getAudio() != null && info.getAudio().getLength() > 0) {
				// Deleting first keeps one row per audio and gives the replayed entry a new,
				// highest _id, so queryPlayHistory lists it first.
				deletePlayHistoryByAudioId(info.getAudio().getId());
				ObjectMapper om = CustomObjectMapper.getInstance();
				ContentValues contentValues = new ContentValues();
				contentValues.put("audio_id", info.getAudio().getId());
				contentValues.put("caption", info.getCaption());
				contentValues.put("name", info.getAuthor().getName());
				contentValues.put("time", info.getCreateTime());
				contentValues.put("post_id", info.getId());
				contentValues.put("post_image", info.getImageLarge());
				contentValues.put("user_id", getPlayHistoryUserId());
				contentValues.put("audio_info_content",om.writeValueAsString(info.getAudio()));
				long ret = 0;
				try {
					ret = database.insert("tab_audio_offline_dowload", null,
							contentValues);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Trimming runs even when the insert failed, and it only deletes rows beyond the
				// newest recentLimit.
				trimPlayHistory();
				return ret > 0;
			}

		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Appends to the play list without any duplicate check, so adding the same post twice stores
	 * two rows. A null author throws a NullPointerException here, outside the try.
	 */
	public boolean insertPlayList(PostInfo info) {
		if(isEnable() && info != null && info.getAudio() != null && info.getAudio().getLength() > 0) {
			ObjectMapper om = CustomObjectMapper.getInstance();
			ContentValues contentValues = new ContentValues();
			contentValues.put("audio_id", info.getAudio().getId());
			contentValues.put("caption", info.getCaption());
			contentValues.put("name", info.getAuthor().getName());
			contentValues.put("time", info.getCreateTime());
			contentValues.put("post_id", info.getId());
			contentValues.put("post_image", info.getImageLarge());
			contentValues.put("user_id", getPlayListUserId());
			long ret = 0;
			try {
				contentValues.put("audio_info_content",om.writeValueAsString(info.getAudio()));
				ret = database.insert("tab_audio_offline_dowload", null,
						contentValues);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret > 0;
		}
		return false;
	}

	/**
	 * Starts tracking one author's post for stay-tuned listening. Any earlier row for that author
	 * is removed first, and the new row starts with position 0 and state STANY_TUNED_START. The
	 * local userId is the author's id, not the field.
	 */
	public boolean insertStanyTuned(PostInfo info) {
		if(isEnable() && info  != null && info.getAudio() != null && info.getAudio().getLength() > 0) {
			String userId = null;
			if(info.getAuthor() != null) {
				userId = info.getAuthor().getId();
			}
			if(!TextUtils.isEmpty(userId)) {
				// When the author id is empty, no earlier row is removed, and the new row is
				// stored with that empty or null custom_user_id.
				deleteStanyTunedByUserId(userId);
			}
			ContentValues contentValues = new ContentValues();
			contentValues.put("audio_id", info.getAudio().getId());
			// The length is in seconds and stored in milliseconds. For example, a 90-second audio
			// stores 90000, which getStandyTuned returns as the duration.
			contentValues.put("file_size",info.getAudio().getLength()*1000L);
			contentValues.put("state",STANY_TUNED_START);
			contentValues.put("post_id", info.getId());
			contentValues.put("time",0);
			contentValues.put("custom_user_id",userId);
			contentValues.put("user_id", getStayTunedUserId());
			long res = 0;
			try {
				res = database.insert("tab_audio_offline_dowload",null,contentValues);
				trimStayTuned();
			}catch(Exception e) {
				e.printStackTrace();
			}
			return res > 0;
		}
		return false;
	}

	/**
	 * Stores the playback position, in the caller's units, in the time column of the author's
	 * stay-tuned row. The userId parameter is the author id. It returns false when no such row
	 * exists.
	 */
	public boolean interruptStayTuned(String userId,long current) {
		if(isEnable() && !TextUtils.isEmpty(userId)) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("time",current);
			int ret = 0;
			try{
				ret = database.update("tab_audio_offline_dowload",contentValues,"user_id=? and custom_user_id=?", new String[]{getStayTunedUserId(),userId});
			}catch(Exception e) {
				e.printStackTrace();
			}
			return ret > 0;
		}
		return false;
	}

	/**
	 * True when the given author already has a stay-tuned row for the current user.
	 */
	public boolean isContainStanyTunedByUserId(String userId) {
		if(isEnable() && !TextUtils.isEmpty(userId)) {
			Cursor cursor = null;
			try {
				cursor = database.query("tab_audio_offline_dowload",new String[]{"user_id","custom_user_id"},"user_id=? and custom_user_id=?",new String[]{getStayTunedUserId(),userId},null,null,null);
			}catch(Exception e) {
				e.printStackTrace();
				return false;
			}
			int count = 0;
			if(cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
			return count > 0;
		}
		return false;
	}

	/**
	 * True only when this user's row for the audio is in the DONE state; a row still downloading
	 * or paused gives false.
	 */
	public boolean isDownloaded(String audioId) {
		if(!isEnable())
			return false;
		boolean downloaded = false;
		try {
			Cursor cursor = database.query("tab_audio_offline_dowload",new String[]{"_id"},"user_id=?  and state=? and audio_id=?",
					new String[] { userId,OfflineState.DONE.getValue()+"",audioId},null,null,null);
			if(cursor != null) {
				downloaded = cursor.getCount() > 0;
				cursor.close();
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return downloaded;
	}

	/**
	 * The gate for almost every operation: it needs a database object, a non-empty user id and
	 * available set. If the database was closed, it tries to reopen it once through open and gives
	 * up if the result is still not open.
	 */
	public boolean isEnable() {
		if(database == null || TextUtils.isEmpty(userId) || !available) {
			return false;
		}
		try {
			// A database closed by other code is reopened here, not by the individual query
			// methods.
			if(!database.isOpen()) {
				open();
				if(database == null) {
					return false;
				}
				if (!database.isOpen()) {
					return false;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * getWritableDatabase creates the file or runs onCreate or onUpgrade as needed. A failure is
	 * printed, leaves database unchanged and returns false.
	 */
	public synchronized boolean open() {
		try {
			if (dbHelper == null)
				dbHelper = new SQLiteHelper(context);
			database = dbHelper.getWritableDatabase();
			// Called explicitly after getWritableDatabase, which runs onOpen itself.
			dbHelper.onOpen(database);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * True when a row for this audio exists under any user_id other than the current user's four
	 * namespaces, which means another account's offline or related row refers to the same audio.
	 */
	public  boolean otherUsersHaveTheAudio(String audioId) {
		if(!isEnable())
			return false;
		boolean ret = false;
		try{
			Cursor cursor = database.query("tab_audio_offline_dowload",null,"user_id !=? and user_id !=? and user_id !=? and user_id !=? and audio_id =?",new String[]{userId,getStayTunedUserId(),getPlayHistoryUserId(),getPlayListUserId(),audioId},null,null,null);
			ret = cursor != null && cursor.getCount() > 0;
			if(cursor != null) {
				cursor.close();
			}
		}catch(Throwable e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * userOrderId is used as a starting offset into this user's rows, sorted by buildOrderClause.
	 * Rows before that position are skipped, and every row after it is returned. For example, 10
	 * rows and userOrderId 3 give seven posts. When the offset is not below the row count, the
	 * result is null.
	 */
	public ArrayList<PostInfo> queryAllOfflineList(int userOrderId) {
		if(!isEnable())
			return null;
		Cursor cursor = null;
		ArrayList<PostInfo> list = null;
		try {
			cursor = database.query(false, "tab_audio_offline_dowload", null,
					"user_id=?",
					new String[] { userId }, null, null,
					buildOrderClause(), null);
		} catch (Throwable e) {
			e.printStackTrace();
			if (cursor != null)
				cursor.close();
			return null;
		}
		// The count must exceed the offset, or moveToPosition would land past the end.
		if (cursor != null && cursor.getCount() > userOrderId) {
			list = new ArrayList<PostInfo>();
			cursor.moveToFirst();
			cursor.moveToPosition(userOrderId);
			do {

				PostInfo info = cursorToPostInfo(cursor);
				list.add(info);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return list;
	}

	/**
	 * Play-list rows sorted by author name, then newest first within a name. The result is null
	 * when the list is empty.
	 */
	public List<PostInfo> queryAllPlayList() {
		if(! isEnable())
			return null;
		Cursor cursor = null;
		List<PostInfo> list = null;
		try {
			cursor = database.query(false,"tab_audio_offline_dowload",null,"user_id=?",new String[]{getPlayListUserId()},null,null,"name  ASC,_id  DESC",null);
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		if(cursor != null && cursor.getCount() > 0) {
			list = new ArrayList<PostInfo>();
			cursor.moveToFirst();
			do{
				PostInfo info = cursorToPostInfo(cursor);
				list.add(info);
			}while(cursor.moveToNext());
		}

		if(cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * First of this user's plain rows for the audio, or null when there is none, the database is
	 * disabled or the query throws.
	 */
	public synchronized AudioOfflineInfo queryByAudioId(String audioId) {
		if(!isEnable())
			return null;
		AudioOfflineInfo info = null;
		try {
			Cursor cursor = database
					.query(MySqlLiteDataBase.this.userId == null ? "tab_audio_offline_dowload"
									: "tab_audio_offline_dowload", null, "user_id=? and audio_id=?",
							new String[] { userId, audioId },
							null, null, null);
			if (cursor != null && cursor.getCount() > 0
					&& cursor.moveToFirst()) {
				info = cursorToAudioInfo(cursor);
			}
			if (cursor != null)
				cursor.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Same lookup as queryByAudioId, matched by post id instead.
	 */
	public synchronized AudioOfflineInfo queryByPostId(String postId) {

		if(!isEnable())
			return null;
		AudioOfflineInfo info = null;
		try {
			Cursor cursor = database
					.query(MySqlLiteDataBase.this.userId == null ? "tab_audio_offline_dowload"
									: "tab_audio_offline_dowload", null, "user_id=? and post_id=?",
							new String[] { userId, postId },
							null, null, null);
			if (cursor != null && cursor.getCount() > 0
					&& cursor.moveToFirst()) {
				info = cursorToAudioInfo(cursor);
			}
			if (cursor != null)
				cursor.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Adds up downloaded_size over all of this user's plain rows, in whatever unit the downloader
	 * stores. For example, rows with 100 and 250 give 350. The total is 0 when the database is
	 * disabled or has no rows.
	 */
	public synchronized long queryDownloadedAudioSize() {

		if(!isEnable())
			return 0;

		long totalLen = 0;
		try {
			Cursor cursor = database.query(MySqlLiteDataBase.this.userId == null ? "tab_audio_offline_dowload"
									: "tab_audio_offline_dowload",
							new String[] { "downloaded_size" },
							"user_id=? ",
							new String[] { userId}, null,
							null, null);
			if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					totalLen += cursor.getLong(cursor.getColumnIndexOrThrow("downloaded_size"));
				} while(cursor.moveToNext());
			}
			if(cursor != null)
				cursor.close();
		}catch(Throwable e) {
			e.printStackTrace();
		}

		return totalLen;
	}

	/**
	 * Builds one page from two passes: first the rows not yet finished (state below DONE) in _id
	 * order, then the finished rows (state DONE) in the chosen order. Each pass fetches start +
	 * num rows and keeps those from position start. With start 20 and num 20, each pass asks for
	 * 40 rows and keeps rows 20 to 39, so a page can hold up to 40 entries. userId1, when set,
	 * limits both passes to that author.
	 */
	public synchronized ArrayList<AudioOfflineInfo> queryList(String userId1,int start,int num,boolean timeDesc) {
		if(!isEnable())
			return null;
		ArrayList<AudioOfflineInfo> list = new ArrayList<AudioOfflineInfo>();
		Cursor cursor = null;
		try {
			int state = OfflineState.DONE.getValue();

			String c = TextUtils.isEmpty(userId1) ? ""
					: " and custom_user_id=?";
			String[] values = null;

			if (TextUtils.isEmpty(userId1)) {
				values = new String[] { state + "", userId};
			} else {
				values = new String[] { state + "", userId,
						userId1 };
			}
			// The LIMIT covers the skipped rows too, because SQLite returns rows from the
			// beginning and the cursor then skips the first start rows.
			String limit = String.valueOf(start + num);

			cursor = database.query(false, "tab_audio_offline_dowload",
					null, "state <?  and user_id=? " + c, values, null,
					null, "_id asc",
					limit);
		}catch(Exception e) {
			e.printStackTrace();
		}
		if ( cursor != null && cursor.getCount() > start) {
			
			// An unfinished pass with no more than start rows adds nothing, and the finished pass
			// still runs.
			cursor.moveToFirst();
			cursor.moveToPosition(start);
			do {
				list.add(cursorToAudioInfo(cursor));
			} while (cursor.moveToNext());

		}
		if(cursor != null)
			cursor.close();

		// The second pass reuses the same skip-and-limit scheme, applied to finished rows only.
		try {
			int state = OfflineState.DONE.getValue();

			String c = TextUtils.isEmpty(userId1) ? ""
					: " and custom_user_id=?";
			// Without an author filter, finished rows follow the tab's sort setting. With one,
			// they sort by time, as timeDesc asks.
			String order = TextUtils.isEmpty(userId1) ? buildOrderClause()
					: "time  " + (timeDesc ? "desc" : "asc");
			String[] values = null;

			if (TextUtils.isEmpty(userId1)) {
				values = new String[] { state + "",userId};
			} else {
				values = new String[] { state + "", userId,
						userId1 };
			}

			String limit = String.valueOf(start + num);
			cursor = database.query(false, "tab_audio_offline_dowload", null,
					"state=?  and user_id=? " + c, values, null, null, order, limit);
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
		if (cursor != null && cursor.getCount() > start) {
			cursor.moveToFirst();
			cursor.moveToPosition(start);

			do {

				list.add(cursorToAudioInfo(cursor));
			} while (cursor.moveToNext());
		}

		if (cursor != null)
			cursor.close();

		return list;
	}
	
	/**
	 * Builds one summary entry per author: it reads up to num of this user's rows in _id order
	 * and, from position start, collects each distinct author id in the order it first appears.
	 * For example, rows by A, A, B, A, C with start 0 give A, B, C. Each summary copies the name
	 * and images from one sample row and adds that author's unread and total counts. The result is
	 * null when the cursor has no more than start rows.
	 */
	public synchronized ArrayList<AudioOfflineInfo> queryListUser(int start,int num) {
		if(!isEnable())
			return null;
		ArrayList<AudioOfflineInfo> list = null;
		Cursor cursor = null;
		
		// Same direction flag as buildOrderClause, but the rows are always ordered by _id here.
		String order = "_id " + ((orderByTimeDesc) ? "DESC" : "ASC");
		try {
			cursor = database.query(false, "tab_audio_offline_dowload",new String[]{"_id","user_id","custom_user_id"},
					"user_id=? ",
					new String[] { userId }, null, null, order,
					+ num + "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList<String> userIdList = new ArrayList<String>();
		if (cursor != null && cursor.getCount() > 0) {
			// Nothing lies past the requested offset, so the page is empty and null is returned.
			if(cursor.getCount() <= start) {
				cursor.close();
				return null;
			}
			cursor.moveToFirst();
			cursor.moveToPosition(start);
			
			do {
				// List.contains keeps the first appearance of each author, which preserves the row
				// order of the summaries.
				String customUserId = cursor.getString(cursor.getColumnIndexOrThrow("custom_user_id"));;
				if(!userIdList.contains(customUserId))
					userIdList.add(customUserId);
			} while (cursor.moveToNext());
		}
		
		if(cursor != null)
			cursor.close();
		
		if(!CollectionUtils.isEmpty(userIdList)) {
			list = new ArrayList<AudioOfflineInfo>();
			for(String s : userIdList) {
				// One sample row is enough, because only the author's name and images are copied
				// from it.
				ArrayList<AudioOfflineInfo> customUserList = queryListByCustomUser(s,1);
				
				int countUnRead = getUserUnReadCount(s);
				int offlineCountNum = getUserCount(s);
				
				
				if (!CollectionUtils.isEmpty(customUserList)) {
					AudioOfflineInfo sourceInfo = customUserList.get(0);
					
					AudioOfflineInfo userInfo = new AudioOfflineInfo();
					userInfo.setName(sourceInfo.getName());
					userInfo.setPostImage(sourceInfo.getPostImage());
					userInfo.setAuthorId(sourceInfo.getAuthorId());
					userInfo.setAuthorAvatar(sourceInfo.getAuthorAvatar());
					userInfo.setUnReadCount(countUnRead);
					userInfo.setOfflineNum(offlineCountNum);
					
					list.add(userInfo);
				}
			}	
		}
		
		return list;
	}

	/**
	 * Pages the history newest first, returning up to limit rows with _id below lastId; the caller
	 * passes the last _id it got to fetch the next page. The result is null when no rows remain.
	 */
	public synchronized ArrayList<AudioOfflineInfo> queryPlayHistory(String lastId,int limit) {
		if(!isEnable())
			return null;
		ArrayList<AudioOfflineInfo> list = null;
		Cursor cursor = null;
		try {
			// A null lastId starts from the newest entry, since Integer.MAX_VALUE is above any _id
			// used here.
			if(lastId == null) {
				lastId = ""+Integer.MAX_VALUE;
			}
			cursor = database.query(false,"tab_audio_offline_dowload",null,"user_id=? and _id<?",new String[]{getPlayHistoryUserId(),lastId},null,null,"_id  DESC",""+limit);
		}catch(Exception e) {
			e.printStackTrace();
			return list;
		}
		if(cursor != null && cursor.getCount() > 0) {
			list = new ArrayList<AudioOfflineInfo>();
			cursor.moveToFirst();
			do{
				AudioOfflineInfo info = cursorToAudioInfo(cursor);
				list.add(info);
			}while(cursor.moveToNext());
		}

		if(cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * The same two-pass paging as queryList, returning PostInfo objects in a PostList instead of
	 * AudioOfflineInfo. The result is empty but non-null when nothing matches.
	 */
	public synchronized PostList queryPlayList(String userId1,int start,int num,boolean timeDesc) {
		if(!isEnable())
			return null;
		PostList postList = new PostList();
		Cursor cursor = null;
		try {
			int state = OfflineState.DONE.getValue();

			String c = TextUtils.isEmpty(userId1) ? ""
					: " and custom_user_id=?";
			String[] values = null;

			if (TextUtils.isEmpty(userId1)) {
				values = new String[] { state + "", userId};
			} else {
				values = new String[] { state + "", userId,
						userId1 };
			}
			String limit = String.valueOf(start + num);

			cursor = database.query(false, "tab_audio_offline_dowload",
					null, "state <?  and user_id=? " + c, values, null,
					null, "_id asc",
					limit);
		}catch(Exception e) {
			e.printStackTrace();
		}
		if ( cursor != null && cursor.getCount() > start) {

			cursor.moveToFirst();
			cursor.moveToPosition(start);
			do {
				postList.add(cursorToPostInfo(cursor));
			} while (cursor.moveToNext());

		}
		if(cursor != null)
			cursor.close();

		// Second pass: finished rows, ordered like the second pass of queryList.
		try {
			int state = OfflineState.DONE.getValue();

			String c = TextUtils.isEmpty(userId1) ? ""
					: " and custom_user_id=?";
			String order = TextUtils.isEmpty(userId1) ? buildOrderClause()
					: "time  " + (timeDesc ? "desc" : "asc");
			String[] values = null;

			if (TextUtils.isEmpty(userId1)) {
				values = new String[] { state + "",userId};
			} else {
				values = new String[] { state + "", userId,
						userId1 };
			}

			String limit = String.valueOf(start + num);
			cursor = database.query(false, "tab_audio_offline_dowload", null,
					"state=?  and user_id=? " + c, values, null, null, order, limit);
		} catch (Exception e) {
			e.printStackTrace();
			cursor = null;
		}
		if (cursor != null && cursor.getCount() > start) {
			cursor.moveToFirst();
			cursor.moveToPosition(start);

			do {

				postList.add(cursorToPostInfo(cursor));
			} while (cursor.moveToNext());
		}

		if (cursor != null)
			cursor.close();

		return postList;
	}

	/**
	 * One query over this user's rows of every state. The order comes from buildOrderClause or,
	 * with an author filter, from time, as timeDesc asks. It fetches start + num rows and returns
	 * those from position start. The result is null when there are no rows or not more than start
	 * of them.
	 */
	public synchronized ArrayList<PostInfo> queryPlayPostList(String userId1,int start,int num,boolean timeDesc) {
		if(!isEnable())
			return null;
		ArrayList<PostInfo> list = null;
		Cursor cursor = null;
		
		try {
			cursor = database.query(false, "tab_audio_offline_dowload",null,
					"user_id=? " + (TextUtils.isEmpty(userId1) ? "" : " and custom_user_id=?"),
					TextUtils.isEmpty(userId1) ? new String[]{userId} : new String[]{userId,userId1}, null, null,TextUtils.isEmpty(userId1) ? buildOrderClause() : "time  " + (timeDesc ? "desc" : "asc"),
					""+(start + num));
		}catch(Exception e) {
			e.printStackTrace();
		}
		if (cursor != null && cursor.getCount() > 0) {
			// Leaves with null when the offset is at or past the last fetched row.
			if(cursor.getCount() <= start) {
				cursor.close();
				return null;
			}
			list = new ArrayList<PostInfo>();
			cursor.moveToFirst();
			cursor.moveToPosition(start);
			do {
				list.add(cursorToPostInfo(cursor));
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return list;
	}

	/**
	 * Only one listener is kept; it is told after each successful insert or insertDownload.
	 */
	public void setDataChange(DataChange dataChange) {
		this.dataChange = dataChange;
	}

	/**
	 * 设置下载中的元素的排序规则
	 * @param isDesc 是否降序
	 */
	public void setOrderBy(boolean isDesc) {
		// The new flag is also saved to Preferences, so the next instance starts with it.
		orderByTimeDesc = isDesc;
		Preferences.getInstance().saveOrderByTimeDesc(isDesc);
	}

	/**
	 * The choice is saved to Preferences and used by buildOrderClause from the next query on.
	 */
	public void setTabOrderTime(boolean isOrderByTime) {
		this.tabOrderTime = isOrderByTime;
		Preferences.getInstance().saveOfflineTabByTime(isOrderByTime);
	}

	public void setUnReadColumnCountChangeListener(UnReadColumnCountChangeListener l) {
		unReadListener = l;
	}

	/**
	 * Told after each download state written by update, updateAllToPause and updateAllToWait.
	 */
	public void setOnOfflineStateChangeListener(DownloadStateChangeListener l) {
		downloadStateListener = l;
	}

	private void notifyDownloadStateChanged() {
		if (downloadStateListener != null) {
			downloadStateListener.onChange();
		}
	}

	/**
	 * Switches every later query to another user's rows. An empty value disables the instance
	 * through isEnable.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Writes the sizes and state from info into this user's row with the same post id. The
	 * download-state listener is told only when a row actually changed. A null info or a disabled
	 * database returns false.
	 */
	public synchronized boolean update(AudioOfflineInfo info) {
		if(!isEnable())
			return false;
		if (info == null)
			return false;
		ContentValues cv = new ContentValues();
		cv.put("file_size", info.getFileSize());
		cv.put("downloaded_size", info.getDownloadedSize());
		int state = info.getState();
		cv.put("state", state);
		boolean cancelUpdate = false;
		try {
			// Rows are matched by post id rather than audio id, so getPostId must be set on info.
			cancelUpdate = database.update("tab_audio_offline_dowload", cv,
					"user_id=? and post_id=?", new String[] { userId,info.getPostId()+""}) > 0;
		}catch(Exception e) {
			e.printStackTrace();
		}
		if (cancelUpdate) {
			notifyDownloadStateChanged();
		}
		return cancelUpdate;
	}

	/**
	 * Moves every active row of this user, those with a state below PAUSE's value, to PAUSE. The
	 * listener is told even when no row changed.
	 */
	public synchronized void updateAllToPause() {

		if(!isEnable())
			return;
		ContentValues cv = new ContentValues();
		cv.put("state", OfflineState.PAUSE.getValue());

		try {
			database.update("tab_audio_offline_dowload", cv, "user_id=? and state<?",
					new String[] { userId,
							OfflineState.PAUSE.getValue()+""});
		}catch(Exception e) {
			e.printStackTrace();
		}
		notifyDownloadStateChanged();
	}

	/**
	 * Moves every row of this user with a state below WAIT's value to WAIT, leaving rows at or
	 * above WAIT as they are. The listener is told after the update in every case except a
	 * disabled database.
	 */
	public synchronized void updateAllToWait() {

		if(!isEnable())
			return;
		ContentValues cv = new ContentValues();
		cv.put("state", OfflineState.WAIT.getValue());

		try {
			database.update("tab_audio_offline_dowload", cv, "user_id=? and state<?",
					new String[] { userId,
							OfflineState.WAIT.getValue()+""});
		}catch(Exception e) {
			e.printStackTrace();
		}
		notifyDownloadStateChanged();
	}

	/**
	 * Marks the author's stay-tuned row as finished. The userId parameter is the author id. It
	 * returns false when no row matched.
	 */
	public boolean updateStanyTunedCompleteByUserId(String userId){
		if(isEnable()) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("state",STANY_TUNED_END);
			int ret = 0;
			try{
				ret = database.update("tab_audio_offline_dowload",contentValues,"user_id=? and custom_user_id=?", new String[]{getStayTunedUserId(),userId});
			}catch(Exception e) {
				e.printStackTrace();
			}
			return ret > 0;
		}
		return false;
	}
	/**
	 * Marks every row of this user that holds the audio as read, then tells the unread listener
	 * even if no row matched. If the update throws, it returns false without telling the listener.
	 */
	public synchronized boolean updateToReadedByAudioId(String audioId) {
		if( !isEnable() || TextUtils.isEmpty(audioId)) {
			return false;
		}
		ContentValues cv = new ContentValues();
		cv.put("read", READ_STATUS_READED);
		boolean update = false;

		try {
			update = database.update("tab_audio_offline_dowload", cv, "audio_id=? and user_id =?",
					new String[] { audioId, userId}) > 0;
		}catch(Exception e) {
			e.printStackTrace();
			return update;
		}

		if(unReadListener != null) {
			unReadListener.onUnReadCountChanged();
		}

		return update;
	}

	/**
	 * The offline pages and AudioOfflineDownTask pass a context; the instance is built on the
	 * application context either way.
	 */
	public static MySqlLiteDataBase getInstance(Context context) {
		return getInstance();
	}

	/**
	 * Alias for queryByAudioId.
	 */
	public AudioOfflineInfo findByAudioId(String audioId) {
		return queryByAudioId(audioId);
	}

	/**
	 * Alias for queryByAudioId.
	 */
	public AudioOfflineInfo query(String audioId) {
		return queryByAudioId(audioId);
	}

	/**
	 * Alias for update, with the same post-id matching and listener behaviour.
	 */
	public boolean updateDownloadInfo(AudioOfflineInfo info) {
		return update(info);
	}

	/**
	 * Saves the feed's post as a download; a null feed returns false without touching the
	 * database.
	 */
	public boolean insertDownload(FeedInfo info) {
		return info != null && insertDownload(info.getPost());
	}

	/**
	 * Alias for hasOfflineData.
	 */
	public boolean hasDownloads() {
		return hasOfflineData();
	}

	/**
	 * Alias for interruptStayTuned.
	 */
	public boolean interruptStanyTuned(String userId, long current) {
		return interruptStayTuned(userId, current);
	}

	/**
	 * One page of this user's offline rows in arrival order, after the row whose _id is lastId (a
	 * null lastId gives the first page). Null when there are no more.
	 */
	public synchronized ArrayList<AudioOfflineInfo> listPage(String lastId) {
		if(!isEnable())
			return null;
		ArrayList<AudioOfflineInfo> list = null;
		Cursor cursor = null;
		try {
			// A null lastId becomes "0", which starts from the first row. The caller passes the
			// last _id it received to continue, so, for example, "40" returns up to
			// offlinePageSize rows with _id above 40.
			cursor = database.query(false,"tab_audio_offline_dowload",null,"user_id=? and _id>?",new String[]{userId,lastId == null ? "0" : lastId},null,null,"_id  ASC","" + offlinePageSize);
		}catch(Exception e) {
			e.printStackTrace();
			return list;
		}
		if(cursor != null && cursor.getCount() > 0) {
			list = new ArrayList<AudioOfflineInfo>();
			cursor.moveToFirst();
			do{
				list.add(cursorToAudioInfo(cursor));
			}while(cursor.moveToNext());
		}
		if(cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * For a downloaded audio whose file is gone: its row goes back to PAUSE with nothing
	 * downloaded, so it no longer counts as downloaded and can be fetched again.
	 */
	public synchronized boolean updateDownloadedAudio(String audioId) {
		if(!isEnable() || TextUtils.isEmpty(audioId))
			return false;
		ContentValues cv = new ContentValues();
		// Both the state and the size are reset, so isDownloaded returns false for this audio
		// afterwards. The download-state listener is told only if a row matched.
		cv.put("state", OfflineState.PAUSE.getValue());
		cv.put("downloaded_size", 0);
		boolean updated = false;
		try {
			updated = database.update("tab_audio_offline_dowload", cv, "user_id=? and audio_id=?",
					new String[] { userId, audioId }) > 0;
		}catch(Exception e) {
			e.printStackTrace();
		}
		if (updated) {
			notifyDownloadStateChanged();
		}
		return updated;
	}
}
