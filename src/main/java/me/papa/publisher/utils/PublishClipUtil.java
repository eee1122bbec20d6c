/*
 * Reads local audio from the device media store, either one track by id or one page of tracks.
 * Results are filtered to the listed MIME types and exclude files whose path contains a /Papa/
 * directory. Pages are keyed by id: tracks come highest id first, and the next page asks for ids
 * below the last one seen. ScanLocalMusicAsyncTask runs that paged scan off the main thread with a
 * page size of 20 and records whether more pages may exist.
 */
package me.papa.publisher.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.cache.PaAsyncTask;
import me.papa.model.MusicInfo;

public class PublishClipUtil {

    public static final String CLIPED_MUSIC = "_cliped_music";
    public static final String UPLOAD_MUSIC = "_upload_music";

    /**
     * Every query joins these with OR into one parenthesised LIKE clause; only MP3 is listed.
     */
    private static final String[] MIME_TYPES = {"audio/mpeg", //mp3
                                        	};

    public static class ScanLocalMusicAsyncTask extends PaAsyncTask<String, Void, List<MusicInfo>>{

        /**
         * Set true before each run and cleared when a page returns fewer than 20 tracks, so a full
         * page of exactly 20 still reports more even if none remain.
         */
        protected boolean hasMore;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            hasMore = true;
        }

        @Override
        protected List<MusicInfo> doInBackground(String... params) {
            // params[0] is the id of the last track already shown, or empty for the first page.
            String id = params[0];
            List<MusicInfo> agents = PublishClipUtil.startScanLocalMusic(MIME_TYPES,
                    id, String.valueOf(20));
            if(agents!=null && agents.size() < 20)
                hasMore = false;
            return agents;
        }
    }

    /**
     * 根据歌曲ID获取歌曲
     */
    public static MusicInfo scanLocalMusicById(String id) {
        // Returns null for an empty id, when no row matches, or when the query throws; otherwise
        // it builds a MusicInfo from the first matching row only.
        MusicInfo musicInfo = null;
        if(TextUtils.isEmpty(id))
            return musicInfo;

        Cursor cursor = null;
    	try {
			ContentResolver resolver = AppContext.getContext().getContentResolver();
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			StringBuilder where = new StringBuilder();
			where.append(MediaStore.Audio.Media._ID).append("=?").append(" AND ");
			if (MIME_TYPES.length > 0) {
				where.append(" (");
				where.append(MediaStore.Audio.Media.MIME_TYPE);
				where.append(" LIKE '" + MIME_TYPES[0] + "'");
				for (int i = 1, n = MIME_TYPES.length; i < n; i++) {
					where.append(" OR ");
					where.append(MediaStore.Audio.Media.MIME_TYPE);
					where.append(" LIKE '" + MIME_TYPES[i] + "'");
				}
				where.append(")");
			}

			// 过滤掉papa标记的歌曲
			where.append(" AND ").append(MediaStore.Audio.Media.DATA).append(" NOT LIKE '%/Papa/%' ");

        	// The id is bound as a selection argument, while the MIME and path conditions are
        	// written into the clause text.
        	cursor = resolver.query(uri, null, where.toString(), new String[]{id},null);
            while (cursor.moveToNext()) {

                String musicId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String musicPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                musicInfo = new MusicInfo(musicPath, title, artist, duration);
                musicInfo.setId(musicId);
                musicInfo.setLength(size);
                break;
            }
    	}catch (Exception e) {
    	    e.printStackTrace();
    	}finally{
    	    if(cursor != null)
    	        cursor.close();
    	}
        return musicInfo;
    }

    /**
     * 从SD卡中扫描出本地音乐（分页）
     */
    public static ArrayList<MusicInfo> startScanLocalMusic(String[] mimeTypes, String currentTop, String nextPageSize) {
    	Cursor cursor = null;

		ArrayList<MusicInfo> resultList = new ArrayList<MusicInfo>();
    	try {
			ContentResolver resolver = AppContext.getContext().getContentResolver();
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			StringBuilder where = new StringBuilder();
			String[] selectionArgs = null;
			// An empty currentTop means the first page; otherwise only ids below it are returned.
			// With a page size of 20 and ids 100 down to 1, the first call yields 100 to 81, and a
			// call with "81" yields 80 to 61.
			if (!TextUtils.isEmpty(currentTop)) {
				where.append(MediaStore.Audio.Media._ID).append("<?").append(" AND ");
				selectionArgs = new String[]{currentTop};
			}

			if (mimeTypes.length > 0) {
				where.append(" (");
				where.append(MediaStore.Audio.Media.MIME_TYPE);
				where.append(" LIKE '" + mimeTypes[0] + "'");
				for (int i = 1, n = mimeTypes.length; i < n; i++) {
					where.append(" OR ");
					where.append(MediaStore.Audio.Media.MIME_TYPE);
					where.append(" LIKE '" + mimeTypes[i] + "'");
				}
				where.append(")");
			}

			// 过滤掉papa标记的歌曲
			where.append(" AND ").append(MediaStore.Audio.Media.DATA).append(" NOT LIKE '%/Papa/%' ");


			// The LIMIT travels in the sort-order argument, giving "_id DESC LIMIT 20" for a page
			// size of "20"; an empty nextPageSize sends an empty order with no limit.
			StringBuilder order = new StringBuilder();
			if (!TextUtils.isEmpty(nextPageSize)) {
				order.append(MediaStore.Audio.Media._ID).append(" DESC").append(" LIMIT ").append(nextPageSize);
			}

        	cursor = resolver.query(uri, null, where.toString(), selectionArgs,order.toString());
            while (cursor.moveToNext()) {
                String musicId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String musicPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                MusicInfo info = new MusicInfo(musicPath, title, artist, duration);
                info.setId(musicId);
                info.setLength(size);
                resultList.add(info);
            }
    	}catch (Exception e) {
    	    // Any failure is printed and the rows read so far are returned, so callers get a list
    	    // that may be partial or empty but is never null.
    	    e.printStackTrace();
    	}finally{
    	    if(cursor != null)
    	        cursor.close();
    	}
        return resultList;

    }

}
