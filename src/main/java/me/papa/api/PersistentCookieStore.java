/*
 * Keeps cookies in an in-memory BasicCookieStore that answers every read, and mirrors each change
 * into a private preferences file that the constructor reads back to rebuild the store. The three
 * writers, addCookie, clearExpired and clear, update memory and the file together under the
 * instance lock. getInstance returns the registered store, or a fallback made on first use.
 */
package me.papa.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import ch.boye.httpclientandroidlib.client.CookieStore;
import ch.boye.httpclientandroidlib.cookie.Cookie;
import ch.boye.httpclientandroidlib.impl.client.BasicCookieStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;

/**
 * The API client's cookie store, kept in its own SharedPreferences file so that the session
 * cookie (AuthHelper.saveTokenCookie) survives a restart. Each cookie is stored serialized under
 * "name|domain|path".
 */
public class PersistentCookieStore implements CookieStore {

    public static final String SERVICE_NAME = "me.papa.api.PersistentCookieStore";

    private static final String PREFS_NAME = "CookiePrefsFile";

    /**
     * Made only when no registered service is found; later calls get the same instance.
     */
    private static PersistentCookieStore fallback;

    private final BasicCookieStore store = new BasicCookieStore();

    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Cookie cookie = decode(String.valueOf(entry.getValue()));
            // A value that fails to deserialize decodes to null and is skipped, so one bad entry
            // does not stop the rest from loading.
            if (cookie != null) {
                store.addCookie(cookie);
            }
        }
        // Drops cookies that expired while the app was not running, from memory and from the file.
        clearExpired(new Date());
    }

    /**
     * The instance PapaApplication registers; without one, a store of its own is made once.
     */
    public static synchronized PersistentCookieStore getInstance() {
        Context context = AppContext.getContext();
        Object service = context.getApplicationContext().getSystemService(SERVICE_NAME);
        if (service instanceof PersistentCookieStore) {
            return (PersistentCookieStore) service;
        }
        if (fallback == null) {
            fallback = new PersistentCookieStore(context);
        }
        return fallback;
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        store.addCookie(cookie);
        String key = key(cookie);
        // A server deletes a cookie by sending it already expired: BasicCookieStore removes the
        // matching cookie instead of adding it, and here its saved entry is removed rather than
        // rewritten.
        if (cookie.isExpired(new Date())) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, encode(cookie)).apply();
        }
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean cleared = false;
        SharedPreferences.Editor editor = prefs.edit();
        // The expired keys are collected before store.clearExpired runs, since afterwards those
        // cookies are no longer listed; one editor applies all removals at once.
        for (Cookie cookie : store.getCookies()) {
            if (cookie.isExpired(date)) {
                editor.remove(key(cookie));
                cleared = true;
            }
        }
        editor.apply();
        return store.clearExpired(date) || cleared;
    }

    @Override
    public synchronized void clear() {
        store.clear();
        prefs.edit().clear().apply();
    }

    private static String key(Cookie cookie) {
        // Name "sid", domain "d" and path "/" give "sid|d|/", so the same name on another path is
        // kept under its own entry.
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    private static String encode(Cookie cookie) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(cookie);
            out.close();
            // NO_WRAP keeps the serialized bytes as one unbroken string value.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            // A cookie that cannot be serialized makes addCookie throw.
            throw new IllegalStateException(e);
        }
    }

    private static Cookie decode(String data) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            return (Cookie) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
