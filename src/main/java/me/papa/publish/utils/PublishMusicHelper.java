/*
 * Turns an audio file picked through an Intent into a MusicInfo by reading MediaStore, then
 * reports it to a MusicHelperListener. searchSystemMusic queries the picked URI first. If the row
 * has a short id, it reports onScanCompleted. If it only has a file path, it rescans that path and
 * queries the URI that comes back. If nothing is found, scanAndLoadMusic starts a CursorLoader
 * that matches the path, and MusicLoaderCallbacks finishes with onMusicChosen. The loading dialog
 * shown in scanAndLoadMusic is dismissed under the same loadingTag in onLoadFinished, and one
 * reused callbacks object holds the MusicInfo still being resolved.
 */
package me.papa.publish.utils;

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

public class PublishMusicHelper {
  private BaseFragment fragment;
  private String loadingTag;
  private MusicHelperListener listener;
  private Context context;
  /**
   * fillInfoFromCursor looks every column up by name, so any cursor passed to it must come from a
   * query using this projection or a superset of it.
   */
  private String[] projection = {
      MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM,
      MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
      MediaStore.Audio.Media.ALBUM_ID
  };
  /**
   * Created on the first scanAndLoadMusic call and reused after that, so a new call replaces the
   * MusicInfo still pending.
   */
  private MusicLoaderCallbacks loaderCallbacks;

  /**
   * Used only when Utils.hasKitkat() is true; the extra column supplies a fallback id when _ID is
   * missing.
   */
  private String[] projectionWithDocumentId = {
      MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM,
      MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
      MediaStore.Audio.Media.ALBUM_ID, "document_id"
  };

  public PublishMusicHelper(BaseFragment fragment, MusicHelperListener listener, String loadingTag) {
    this.fragment = fragment;
    // Read once here and used for media scanner calls, so the fragment must already be attached
    // when the helper is built.
    this.context = fragment.getActivity();
    this.listener = listener;
    this.loadingTag = loadingTag;
  }

  /**
   * Reads ALBUM_ART from the first row of the albums URI for this id; album id 7 queries
   * ".../audio/albums/7". It returns null for id -1, for an empty result or when the query throws.
   */
  private String loadAlbumArt(long album_id) {
    String album_art = null;
    Cursor cursor = null;
    if (album_id != -1) {
      final String[] proj = {
          MediaStore.Audio.Albums.ALBUM_ART
      };

      try {
        cursor = fragment.getActivity().getContentResolver().query(Uri.parse("content://media/external/audio/albums/"
            + Long.toString(album_id)), proj, null, null, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
          // A fresh cursor sits before the first row, so one step lands on row one.
          cursor.moveToNext();
          album_art = cursor.getString(0);
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return album_art;
  }

  /**
   * Queries by _ID only when name or path is still empty. When a row matches, it overwrites the
   * fields; when none does, info is left as it was.
   */
  private void fillInfoById(ContentResolver resolver, MusicInfo info) {
    if (TextUtils.isEmpty(info.getName()) || TextUtils.isEmpty(info.getPath())) {
      String selection = MediaStore.Audio.Media._ID + "=?";
      final String[] proj = {
          info.getId()
      };
      Cursor cursor = null;
      try {
        // A failed query is only printed, which leaves cursor null and skips the fill below.
        cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, proj, null);
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
        info.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
        fillInfoFromCursor(cursor, info);
      }
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Fallback after a scan: it fills from the id, lets a non-empty path derived from the URI
   * replace the stored one, then either shows the not-mp3 toast or passes info to onMusicChosen.
   */
  private void handlePickedUri(ContentResolver resolver, MusicInfo info, Uri uri) {
    fillInfoById(resolver, info);
    String path = FileUtils.getAudioPath(uri);
    if (!TextUtils.isEmpty(path)) {
      info.setPath(path);
    }
    if (!AudioUtil.isMp3File(info.getPath())) {
      Toaster.toastShort(R.string.file_not_mp3);
    } else if (listener != null) {
      listener.onMusicChosen(info);
    }
  }

  private void fillInfoFromCursor(Cursor cursor, MusicInfo music) {
    music.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
    music.setDuration(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
    music.setArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
    music.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
    // Size is read as an int, not a long.
    music.setSize(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)));
    // Each fill runs a second query through loadAlbumArt.
    music.setAlbumArt(loadAlbumArt(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID))));
  }

  /**
   * The scan runs asynchronously and the loader is started without waiting for it. So the path
   * lookup may find no row, and onLoadFinished then falls back to the file name.
   */
  private void scanAndLoadMusic(final Uri uri) {
    final MusicInfo info = new MusicInfo();
    final String path = FileUtils.getAudioPath(uri);
    info.setPath(FileUtils.getAudioPath(uri));
    MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"audio/mp3"}, null);
    if (loaderCallbacks == null) {
      loaderCallbacks = new MusicLoaderCallbacks();
    }
    loaderCallbacks.setMusic(info);
    try {
      // Dialog and loader failures are only printed. The dialog is closed later by matching
      // loadingTag.
      LoadingDialogFragment.newInstance(R.string.handling).showLoading(fragment.getFragmentManager(), loadingTag);
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      // Restarting drops any earlier loader with this id, so onCreateLoader rebuilds the selection
      // from the path just set.
      fragment.getLoaderManager().restartLoader(R.id.loader_id_find_music, null, loaderCallbacks);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * There are three outcomes: an early report through onScanCompleted, a rescan of a known path,
   * or a path lookup through the loader. A null intent or fragment does nothing, and a null data
   * URI shows the not-mp3 toast.
   */
  public void searchSystemMusic(Intent intent) {
    if (intent == null || fragment == null) {
      return;
    }
    final Uri selectedUri = intent.getData();
    if (selectedUri == null) {
      Toaster.toastShort(R.string.file_not_mp3);
      return;
    }
    final ContentResolver resolver = fragment.getActivity().getContentResolver();

    MusicInfo info = null;
    Cursor cursor = null;
    try {
      cursor = resolver.query(selectedUri,
          Utils.hasKitkat() ? projectionWithDocumentId : projection, null, null, null);
      // Only the first row is used.
      if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast() && cursor.moveToNext()) {
        info = new MusicInfo();
        String id = null;
        // A missing or null _ID reads as 0 and leaves the id null.
        int id_int = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        if (id_int != 0) {
          id = Integer.toString(id_int);
        }
        info.setId(id);
        fillInfoFromCursor(cursor, info);
        if (Utils.hasKitkat()) {
          String docId = cursor.getString(cursor.getColumnIndex("document_id"));
          if (TextUtils.isEmpty(info.getId()) && !TextUtils.isEmpty(docId)) {
            // For a document id such as "audio:42", the id becomes "42".
            info.setId(docId.split(":")[1]);
          }
        }
      }
    } catch (Throwable t) {
      // Any failure keeps info as far as it was built, or null if no row was read.
      t.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    // An id of at most 10 characters counts as found. For example, "42" is reported at once, while
    // an empty or longer id falls through to the path branch.
    if (info == null) {
      // 没查到，尝试update system library
      scanAndLoadMusic(selectedUri);
    } else if (!TextUtils.isEmpty(info.getId()) && info.getId().length() <= 10) {
      // 查到了，callback
      listener.onScanCompleted(info);
    } else if (!TextUtils.isEmpty(info.getPath())) {
      final MusicInfo pickedInfo = info;
      // Scanning the known path hands back the MediaStore URI for the file, or null if it could
      // not be indexed.
      MediaScannerConnection.scanFile(context, new String[]{info.getPath()}, new String[]{"audio/mp3"}, new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String path, Uri uri) {
          if (uri == null) {
            handlePickedUri(resolver, pickedInfo, uri);
          } else {
            MusicInfo info = null;
            Cursor cursor = null;
            try {
              // Here the plain projection is used, so there is no document_id fallback.
              cursor = resolver.query(uri, projection, null, null, null);
              if (cursor != null && !cursor.isClosed() && cursor.moveToNext()) {
                info = new MusicInfo();
                String id = null;
                int id_int = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                if (id_int != 0) {
                  id = Integer.toString(id_int);
                }
                info.setId(id);
                fillInfoFromCursor(cursor, info);
              }
            } catch (Exception e) {
              e.printStackTrace();
            } finally {
              if (cursor != null) {
                cursor.close();
              }
            }
            // A row with an id is reported through onScanCompleted. Otherwise the freshly read
            // info, or the picked one if no row came back, goes through handlePickedUri.
            if (info != null && !TextUtils.isEmpty(info.getId())) {
              // 查到了，callback
              listener.onScanCompleted(info);
            } else {
              // 没查到，使用picked的
              handlePickedUri(resolver, info != null ? info : pickedInfo, uri);
            }
          }
        }
      });
    } else {
      // 没查到，尝试update system library
      scanAndLoadMusic(selectedUri);
    }
  }

  /**
   * onMusicChosen receives info that passed the mp3 check. onScanCompleted receives a MusicInfo
   * whose MediaStore id was found directly.
   */
  public interface MusicHelperListener {
    public void onMusicChosen(MusicInfo info);

    public void onScanCompleted(Object obj);
  }

  private class MusicLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
    private MusicInfo music;
    /**
     * Set in onCreateLoader and cleared after each delivery, so results that arrive without a new
     * create are ignored.
     */
    private boolean loading;

    public void setMusic(MusicInfo music) {
      this.music = music;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
      loading = true;
      // Matches DATA exactly against music's path with single quotes doubled, so "it's.mp3"
      // becomes 'it''s.mp3'. setMusic must be called with a non-null path before the loader
      // starts.
      String selection = "((" + MediaStore.Audio.AudioColumns.DATA + " NOTNULL) AND (" + MediaStore.Audio.AudioColumns.DATA + " = '" + music.getPath().replaceAll("'", "''") + "' ))";
      return new CursorLoader(fragment.getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, final Cursor cursor) {
      if (fragment.getActivity() != null && loading) {
        // Destroys the loader after its first result so later content changes do not deliver
        // again.
        fragment.getActivity().getSupportLoaderManager().destroyLoader(cursorLoader.getId());
        if (cursor != null && !cursor.isClosed()) {
          if (!cursor.isAfterLast() && cursor.moveToNext()) {
            music.setId(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)));
            fillInfoFromCursor(cursor, music);
          } else {
            // With no matching row, the name is taken from the file name: "/sdcard/a/song.mp3"
            // gives indexes 10 and 14 and the name "song".
            String path = music.getPath();
            if (!TextUtils.isEmpty(path) && path.contains(".mp3")) {
              int index1 = path.lastIndexOf(File.separator) + 1;
              int index2 = path.lastIndexOf(".mp3");
              if (index1 > 0 && index1 < index2 && index2 < path.length()) {
                music.setName(path.substring(path.lastIndexOf(File.separator) + 1, path.lastIndexOf(".mp3")));
              }
            }
          }
          cursor.close();
          try {
            LoadingDialogFragment.dismissLoading(fragment.getFragmentManager(), loadingTag);
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (!AudioUtil.isMp3File(music.getPath())) {
            Toaster.toastShort(R.string.file_not_mp3);
          } else if (music.getDuration() > 900000L) {
            Toaster.toastShort(R.string.duration_too_long);
          } else if (listener != null) {
            listener.onMusicChosen(music);
          }
        }
      }
      loading = false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
  }


}
