/*
 * Turns the Uri returned by an audio picker into a MusicInfo and hands it to a
 * MusicHelperListener. resultChooseMusic first queries the Uri directly. A row with an id of at
 * most 10 characters goes straight to onScanCompleted. A row with only a path goes through the
 * media scanner and is queried again. When the Uri yields no row, the file is scanned and looked
 * up by path through a CursorLoader in MusicLoaderCallbacks. The fallback routes end in an mp3
 * check, and the loader route also rejects files over 15 minutes; each either shows a toast or
 * calls onMusicInfoChoosed. fillFromCursor and queryAlbumArt copy title, duration, artist, path
 * and album art from any cursor carrying the projection columns. A loading dialog tagged
 * loadingTag brackets the loader route.
 */
package me.papa.publisher.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import java.io.File;

import me.papa.R;
import me.papa.audio.utils.AudioUtil;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.model.MusicInfo;
import me.papa.utils.FileUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;

public class PublisherMusicHelper
{
    
    /**
     * Columns fillFromCursor reads. Any cursor passed to it must include TITLE, DURATION, ARTIST,
     * DATA and ALBUM_ID.
     */
    private String[] projection = { 
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION, 
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ALBUM_ID 
        };
    
    /**
     * Same columns plus the document provider's "document_id". It is requested only on KitKat and
     * later, where the picker can return a document Uri whose _ID is absent.
     */
    private String[] projectionWithDocId = { 
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION, 
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ALBUM_ID,
            "document_id"
        };

    private BaseFragment fragment;
    private String loadingTag;
    private Context context;
    private MusicHelperListener listener;
    /**
     * Created on first use in scanAndLoadMusic and then reused, so each new lookup replaces the
     * MusicInfo it works on.
     */
    private MusicLoaderCallbacks loaderCallbacks;
    
    
    public PublisherMusicHelper(BaseFragment fragment, MusicHelperListener listener, String loadingTag)
    {
        this.fragment = fragment;
        // Captured once at construction, so the fragment must already be attached to an activity
        // when this helper is built.
        this.context = fragment.getActivity();
        this.listener = listener;
        this.loadingTag = loadingTag;
    }

    private class MusicLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        private MusicInfo musicInfo;
        
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            // Matches the exact file path. Single quotes are doubled to escape the SQL literal, so
            // /sdcard/Rock'n.mp3 becomes '/sdcard/Rock''n.mp3'. setMusicInfo must have been called
            // before the loader is started.
            String selection = "((_data NOTNULL) AND (_data = '" +
                    musicInfo.getPath().replaceAll("'", "''") + "' ))";
            
            return new CursorLoader(fragment.getActivity(), 
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                    projection, 
                    selection, 
                    null,
                    null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // If the fragment is no longer attached, the result is dropped without touching the
            // dialog or the listener.
            if (fragment.getActivity() == null) {
                return;
            }
            
            // The loader is destroyed at once, so a later media-store change does not deliver a
            // new cursor and run this handler again for the same pick.
            fragment.getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
            
            if (data == null || data.isClosed()) {
                return;
            }
            
            // If a row was found, the media-store fields are copied over. Otherwise a name is
            // taken from the file name, for example "/sdcard/music/song.mp3" gives begin 14 and
            // end 18, so the name is "song". The guard needs a separator before the name and a
            // non-empty name, and the match is case-sensitive, so ".MP3" keeps the name unset.
            if (!data.isAfterLast() && data.moveToNext()) {
                musicInfo.setId(data.getString(data
                        .getColumnIndex(MediaStore.Audio.Media._ID)));
                fillFromCursor(data, musicInfo);
            } else {
                String path = musicInfo.getPath();
                
                if (!TextUtils.isEmpty(path)  && path.contains(".mp3")) {
                    int fileNameBegin   = path.lastIndexOf(File.separator) + 1;
                    int fileNameEnd     = path.lastIndexOf(".mp3");
                    
                    if (fileNameBegin > 0 && fileNameBegin < fileNameEnd && fileNameEnd < path.length()) {
                        musicInfo.setName(path.substring(
                                path.lastIndexOf(File.separator)+1,
                                path.lastIndexOf(".mp3")));
                    }
                }
            }

            data.close();
            
            try {
                LoadingDialogFragment.dismissLoading(fragment.getFragmentManager(), 
                        loadingTag);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Checks run in order: a non-mp3 path shows a toast first, then a duration over 15 *
            // 60 * 1000 = 900000 ms (15 minutes), and only a file passing both reaches the
            // listener.
            if (!AudioUtil.isMp3File(musicInfo.getPath())) {
                Toaster.toastShort(R.string.file_not_mp3);
            } else if (musicInfo.getDuration() > 15 * 60 * 1000) {
                Toaster.toastShort(R.string.duration_too_long);
            } else if (listener != null) {
                listener.onMusicInfoChoosed(musicInfo);
            }

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        public void setMusicInfo(MusicInfo musicInfo) {
            this.musicInfo = musicInfo;
        }
        
    }
    
    public interface MusicHelperListener {
        /**
         * Receives picks whose media-store id is already known; every call in this class passes a
         * MusicInfo. onMusicInfoChoosed receives files that passed the mp3 check.
         */
        void onScanCompleted(Object result);

        void onMusicInfoChoosed(MusicInfo musicInfo);
    }
    
    /**
     * Asks the media scanner to index the file's path, then starts the loader that looks the row
     * up by path. No scan callback is awaited, so if the row is not there yet when the query runs,
     * onLoadFinished takes the file-name branch. Only the path from data is used; the fresh
     * MusicInfo carries nothing else into the loader.
     */
    private void scanAndLoadMusic(Uri data, MusicInfo musicInfo) {// 通过URI拿到数据库信息
        
        MusicInfo tmp = new MusicInfo();
        String path = FileUtils.getAudioPath(data);

        tmp.setPath(FileUtils.getAudioPath(data));
        MediaScannerConnection.scanFile(context, 
                new String[] { path }, 
                new String[] { "audio/mp3" }, null);
        
        if (loaderCallbacks == null) {
            loaderCallbacks = new MusicLoaderCallbacks();
        }
        loaderCallbacks.setMusicInfo(tmp);
        
        try {
            LoadingDialogFragment.newInstance(R.string.handling).showLoading(
                    fragment.getFragmentManager(), loadingTag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // init loaders
        try {
            // restartLoader drops any earlier run with the same id, so only the most recent pick
            // reaches onLoadFinished.
            fragment.getLoaderManager().restartLoader(
                    R.id.loader_id_find_music, null, loaderCallbacks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Queries by id only when name or path is missing, and copies fields from the first matching
     * row.
     */
    private void fillMusicInfo(ContentResolver resolver, MusicInfo musicInfo) {
        if (TextUtils.isEmpty(musicInfo.getName())
                || TextUtils.isEmpty(musicInfo.getPath())) {

            String selectionClause = MediaStore.Audio.Media._ID + "=?";
            String[] selectionArgs = { musicInfo.getId() };
            Cursor audioInfoCursor = null;
            try {
                audioInfoCursor = resolver.query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection, 
                        selectionClause,
                        selectionArgs, 
                        null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (audioInfoCursor != null && !audioInfoCursor.isClosed()
                    && audioInfoCursor.moveToFirst()) {
                musicInfo.setId(audioInfoCursor.getString(audioInfoCursor
                        .getColumnIndex(MediaStore.Audio.Media._ID)));
                fillFromCursor(audioInfoCursor, musicInfo);
            }
            if (audioInfoCursor != null) {
                audioInfoCursor.close();
            }
        }
    }
    
    /**
     * The cursor must already be positioned on a row. Name, duration, artist, path and album art
     * are all overwritten, even with nulls.
     */
    private void fillFromCursor(final Cursor cursor, final MusicInfo musicInfo) {
        musicInfo.setName(cursor.getString(
                cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));

        musicInfo.setDuration(cursor.getLong(cursor
                .getColumnIndex(MediaStore.Audio.Media.DURATION)));

        musicInfo.setArtist(cursor.getString(cursor
                .getColumnIndex(MediaStore.Audio.Media.ARTIST)));

        musicInfo.setPath(cursor.getString(cursor
                .getColumnIndex(MediaStore.Audio.Media.DATA)));
        
        long albumid = cursor.getLong(cursor
                .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        musicInfo.setAlbumArt(queryAlbumArt(albumid));

    }

    private String queryAlbumArt(long albumId) {
        String albumart = null;
        Cursor albumCursor = null;
        try {
            if (albumId != -1) {
                String[] cols = new String[] { 
                        MediaStore.Audio.AlbumColumns.ALBUM_ART};
                Uri uri = Uri.parse("content://media/external/audio/albums/"
                        + Long.toString(albumId));
                try {
                    albumCursor = fragment.getActivity().getContentResolver()
                            .query(uri, cols, null, null, null);
                    if ((albumCursor != null) && (albumCursor.getCount() > 0)
                            && (albumCursor.getColumnCount() > 0)) {
                        albumCursor.moveToNext();
                        albumart = albumCursor.getString(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (albumCursor != null) {
                albumCursor.close();
            }
        }
        return albumart;
    }
    
    public void resultChooseMusic(Intent data, final String loadingTag) {
        if (data == null || fragment == null) {
            return;
        }
        
        Uri targetUri = data.getData();
        if (targetUri == null) {
            return;
        }
        
        final ContentResolver resolver = fragment.getActivity()
                .getContentResolver();
        MusicInfo musicInfo = null;
        Cursor audioInfoCursor = null;
        
        try {
            // On KitKat and later the projection with document_id is used, so a document Uri can
            // still yield an id.
            audioInfoCursor = resolver.query(targetUri,
                    Utils.hasKitkat() ? projectionWithDocId : projection,
                    null, null, null);
            
            if (audioInfoCursor != null && !audioInfoCursor.isClosed()
                            && !audioInfoCursor.isAfterLast()
                            && audioInfoCursor.moveToNext()) {

                musicInfo = new MusicInfo();
                // An id of 0 is treated as absent so that the document_id fallback below can
                // supply one.
                int idInt = audioInfoCursor.getInt(audioInfoCursor
                        .getColumnIndex(MediaStore.Audio.Media._ID));
                String id = (idInt == 0 ? null : Integer.toString(idInt));
                musicInfo.setId(id);
                
                fillFromCursor(audioInfoCursor, musicInfo);
                
                if (Utils.hasKitkat()) {
                    String documentId = audioInfoCursor.getString(audioInfoCursor
                        .getColumnIndex("document_id"));
                    if (TextUtils.isEmpty(musicInfo.getId())
                            && !TextUtils.isEmpty(documentId)) {
                        // Takes the part after the first colon, so "audio:1234" gives "1234". A
                        // document id without a colon throws, is caught below, and leaves
                        // musicInfo without an id.
                        musicInfo.setId(documentId.split(":")[1]);
                    }
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (audioInfoCursor != null) {
                audioInfoCursor.close();
            }
        }
        
        // The Uri gave no row, so the scan-and-loader route resolves the file by path.
        if (musicInfo == null) {
            scanAndLoadMusic(targetUri, musicInfo);
        } else {
            // An id of at most 10 characters counts as a usable media-store id and is passed on at
            // once. Without one, a known path is re-indexed first.
            if (!TextUtils.isEmpty(musicInfo.getId())
                    && musicInfo.getId().length() <= 10) {
                listener.onScanCompleted(musicInfo);
            } else if (!TextUtils.isEmpty(musicInfo.getPath())) {
                final MusicInfo chosenInfo = musicInfo;
                MediaScannerConnection.scanFile(context,
                        new String[] { chosenInfo.getPath() },
                        new String[] { "audio/mp3" },
                        new MediaScannerConnection.OnScanCompletedListener() {

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                MusicInfo musicInfo = null;
                                Cursor audioInfoCursor = null;
                                // A null Uri means the scan produced no media-store entry.
                                // processChosenMusic then works from the originally read info.
                                if (uri == null) {
                                    processChosenMusic(resolver,
                                            chosenInfo, uri);
                                } else {
                                    try {
                                        audioInfoCursor = resolver
                                                .query(uri,
                                                        projection, null,
                                                        null, null);
                                        if (audioInfoCursor != null
                                                && !audioInfoCursor
                                                        .isClosed()
                                                && audioInfoCursor
                                                        .moveToNext()) {

                                            musicInfo = new MusicInfo();
                                            int idInt = audioInfoCursor
                                                    .getInt(audioInfoCursor
                                                            .getColumnIndex(MediaStore.Audio.Media._ID));
                                            String id = (idInt == 0 ? null
                                                    : Integer
                                                            .toString(idInt));
                                            musicInfo.setId(id);
                                            fillFromCursor(
                                                    audioInfoCursor,
                                                    musicInfo);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (audioInfoCursor != null) {
                                            audioInfoCursor.close();
                                        }
                                    }

                                    // A fresh row with an id goes to onScanCompleted. Otherwise
                                    // processChosenMusic gets the re-queried info if it exists,
                                    // else the original.
                                    if (musicInfo != null
                                            && !TextUtils.isEmpty(musicInfo
                                                    .getId())) {
                                        PublisherMusicHelper.this.listener
                                                .onScanCompleted(musicInfo);
                                    } else {
                                        processChosenMusic(resolver,
                                                musicInfo != null ? musicInfo : chosenInfo,
                                                uri);
                                    }
                                    
                                }
                            }
                        });
            } else {
                // With neither id nor path, the loader route derives the path from targetUri
                // instead.
                scanAndLoadMusic(targetUri, null);
            }
        }
    }

    
    /**
     * Fills a missing name or path by id, then prefers the path resolved from uri when there is
     * one. Only the mp3 check applies here; there is no duration limit on this route.
     */
    private void processChosenMusic(ContentResolver resolver, MusicInfo musicInfo, Uri uri) {
        fillMusicInfo(resolver, musicInfo);
        
        String path = FileUtils.getAudioPath(uri);
        if (!TextUtils.isEmpty(path)) {
            musicInfo.setPath(path);
        }
        if (!AudioUtil.isMp3File(musicInfo.getPath())) {
            Toaster.toastShort(R.string.file_not_mp3);
        } else if (listener != null) {
            listener.onMusicInfoChoosed(musicInfo);
        }
        
    }
}
