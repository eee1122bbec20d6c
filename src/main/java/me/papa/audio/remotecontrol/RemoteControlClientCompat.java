/*
 * Each instance wraps one platform RemoteControlClient built from the media button PendingIntent.
 * State, transport flags and metadata calls go straight through to it, and editMetadata wraps the
 * platform editor so that its changes are applied together.
 */
package me.papa.audio.remotecontrol;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock-screen remote control of the playing post: playback state, transport buttons and
 * metadata. RemoteControlHelper registers the platform client it wraps with the AudioManager.
 */
public class RemoteControlClientCompat {

    private final RemoteControlClient client;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        client = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * Looks the platform class up by name through the given loader and throws
     * ClassNotFoundException when it isn't there.
     */
    public static Class getActualRemoteControlClientClass(ClassLoader classLoader) throws ClassNotFoundException {
        return classLoader.loadClass("android.media.RemoteControlClient");
    }

    /**
     * The wrapped platform client, typed Object, for the registration with AudioManager.
     */
    public Object getActualRemoteControlClientObject() {
        return client;
    }

    public void setPlaybackState(int state) {
        client.setPlaybackState(state);
    }

    public void setTransportControlFlags(int flags) {
        client.setTransportControlFlags(flags);
    }

    /**
     * With startEmpty true the editor starts from no metadata rather than the current values;
     * putString and putBitmap return the editor so calls can be chained before apply.
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(client.editMetadata(startEmpty));
    }

    /**
     * Metadata changes of the remote control, applied together by apply().
     */
    public static class MetadataEditorCompat {

        private final RemoteControlClient.MetadataEditor editor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            editor.putBitmap(key, bitmap);
            return this;
        }

        public void clear() {
            editor.clear();
        }

        public void apply() {
            editor.apply();
        }
    }
}
