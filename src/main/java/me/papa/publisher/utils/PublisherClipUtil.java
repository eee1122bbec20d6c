/*
 * Looks up mp3 entries in the device's external audio media store, leaves out files whose path
 * contains "/Papa/", and turns each matching row into a MusicInfo. One method fetches a single
 * entry by id, and the other pages through entries newest id first. Both build the same kind of
 * selection: an id condition, then an OR group of MIME_TYPE LIKE tests, then the DATA NOT LIKE
 * '%/Papa/%' filter. The nested async task drives the paging 20 rows at a time, passing the last
 * id seen as the paging cursor. Failures are printed and swallowed, so callers get null or a
 * partial or empty list instead of an exception.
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

public class PublisherClipUtil {
    
    /**
     * Patterns matched with LIKE against MIME_TYPE. With only this one entry, the OR loop adds
     * nothing and the group reads (mime_type LIKE 'audio/mpeg').
     */
    private static final String[] MIME_TYPES = {"audio/mpeg"};
    public static final String CLIPED_MUSIC = "_cliped_music";
    public static final String UPLOAD_MUSIC = "_upload_music";
    
    /**
     * Looks up a local mp3 by its media store id, skipping files inside the app's own Papa folder.
     */
    public static MusicInfo scanLocalMusicById(String id) {
        MusicInfo musicInfo = null;
        StringBuilder selectionBuffer = new StringBuilder();
        Cursor cursor = null;
        try {
            // An empty or null id returns before any query runs. The finally block still runs but
            // has no cursor to close.
            if (TextUtils.isEmpty(id)) {
                return null;
            }

            ContentResolver contentResolver = AppContext.getContext().getContentResolver();
            Uri targetUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            
            // The id is bound through the selection arguments instead of being concatenated, and
            // the trailing AND joins it to the mime-type group built next.
            selectionBuffer.append(MediaStore.Audio.Media._ID).append("=?")
                    .append(" AND ");
            
            int count = MIME_TYPES.length;
            if (count > 0) {
                selectionBuffer
                        .append(" (")
                        .append(MediaStore.Audio.Media.MIME_TYPE)
                        .append(" LIKE '" + MIME_TYPES[0] + "'");
                for (int i=1; i < count; i++) {
                    selectionBuffer.append(" OR ")
                            .append(MediaStore.Audio.Media.MIME_TYPE)
                            .append(" LIKE '" + MIME_TYPES[i] + "'");
                }
                selectionBuffer.append(")");
            }

            // For one mime type the full selection is "_id=? AND  (mime_type LIKE 'audio/mpeg')
            // AND _data NOT LIKE '%/Papa/%' " with the argument array holding only id.
            selectionBuffer
                    .append(" AND " + MediaStore.Audio.Media.DATA)
                    .append(" NOT LIKE '%/Papa/%' ");
            
            
            // A null projection returns every column, which is why TITLE and SIZE can be looked up
            // below. A null cursor makes moveToNext throw, the catch handles it, and the method
            // returns null.
            cursor = contentResolver.query(targetUri, null, selectionBuffer
                    .toString(), new String[] { id }, null);
            
            // Only the first matching row is read; with no match musicInfo stays null.
            if (cursor.moveToNext()) {
                String _id = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String path = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String authorName = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                long duration = cursor.getLong(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String name = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.TITLE));
                int size = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Audio.Media.SIZE));

                musicInfo = new MusicInfo(path, name, authorName, duration);
                musicInfo.setId(_id);
                musicInfo.setLength(size);
            }
        } catch (Exception e) {
            // A missing required column (getColumnIndexOrThrow) or a failed query ends up here,
            // and the method returns whatever musicInfo was set to before the failure.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return musicInfo;
    }
    
    /**
     * Lists local music of the given mime types, skipping files inside the app's own Papa folder.
     * A non-empty lastId only returns entries with a smaller id; a non-empty limit sorts by id
     * descending and caps the number of entries.
     */
    public static ArrayList<MusicInfo> startScanLocalMusic(
            String[] mimeTypes, String lastId, String limit) {
        ArrayList<MusicInfo> localMusics = new ArrayList<MusicInfo>();
        ContentResolver contentResolver = AppContext.getContext().getContentResolver();
        Uri targetUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            StringBuilder selectionBuffer = new StringBuilder();
            String[] selectionArgs = null;

            // lastId works as a paging cursor: only rows with a smaller _id than the last one
            // already shown are returned. An empty lastId omits the condition, so the selection
            // starts directly with the mime group.
            if (!TextUtils.isEmpty(lastId)) {
                selectionBuffer
                        .append(MediaStore.Audio.Media._ID)
                        .append("<?")
                        .append(" AND ");
                selectionArgs = new String[] { lastId };
            }
            
            // A null mimeTypes throws here, inside the try, so the caller gets an empty list.
            int count = mimeTypes.length;
            if (count > 0) {
                selectionBuffer
                        .append(" (")
                        .append(MediaStore.Audio.Media.MIME_TYPE)
                        .append(" LIKE '" + mimeTypes[0] + "'");
                for (int i=1; i < count; i++) {
                    selectionBuffer.append(" OR ")
                            .append(MediaStore.Audio.Media.MIME_TYPE)
                            .append(" LIKE '" + mimeTypes[i] + "'");
                }
                selectionBuffer.append(")");
            }

            // With lastId "500" and {"audio/mpeg"} this gives "_id<? AND  (mime_type LIKE
            // 'audio/mpeg') AND _data NOT LIKE '%/Papa/%' " with arguments {"500"}.
            selectionBuffer
                    .append(" AND " + MediaStore.Audio.Media.DATA)
                    .append(" NOT LIKE '%/Papa/%' ");
            //排序
            StringBuilder sortbuffer = new StringBuilder();
            // LIMIT rides on the sort order string, so limit "20" sends "_id DESC LIMIT 20". An
            // empty limit sends an empty sort order and applies no cap.
            if (!TextUtils.isEmpty(limit)) {
                sortbuffer.append(MediaStore.Audio.Media._ID)
                        .append(" DESC")
                        .append(" LIMIT ")
                        .append(limit);
            }
            cursor = contentResolver.query(targetUri, null, selectionBuffer
                    .toString(), selectionArgs, sortbuffer.toString());
            // Rows are appended in cursor order, so with a limit the list runs from the highest id
            // down. An exception partway through keeps the entries already added.
            for (; cursor.moveToNext();) {
                String id = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String path = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String authorName = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                long duration = cursor.getLong(cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String name = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Audio.Media.TITLE)); // TITLE
                int size = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Audio.Media.SIZE));

                MusicInfo musicInfo = new MusicInfo(path, name, authorName,
                        duration);
                musicInfo.setId(id);
                musicInfo.setLength(size);
                localMusics.add(musicInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The list is never null, only empty, when nothing matched or the query failed.
        return localMusics;
    }
    
    /**
     * Pages local mp3s 20 per run, and hasMore tells the caller whether to ask for another page.
     * For 45 songs the runs return 20, 20 and 5, and only the third clears hasMore. When the total
     * is an exact multiple of 20, one more run returns an empty list before hasMore turns false.
     */
    public static class ScanLocalMusicAsyncTask extends PaAsyncTask<String, Void, List<MusicInfo>> {
        protected boolean hasMore;
        @Override
        protected List<MusicInfo> doInBackground(String... params) {
            // params needs at least one element. Its value may be null or empty for the first
            // page, since startScanLocalMusic then skips the id condition.
            String id = params[0];
            List<MusicInfo> listImage =  PublisherClipUtil.startScanLocalMusic(MIME_TYPES, id,
                    String.valueOf(20));
            if (listImage != null) {
                if (listImage.size() < 20) {
                    hasMore = false;
                }
            }
            return listImage;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before doInBackground runs, so it only turns false when a short page comes back.
            hasMore = true;
        }
    }
}
