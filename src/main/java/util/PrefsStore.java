/*
 * Keeps each key in one of two private preference files: one for plain strings, one for Base64 of
 * serialized objects. Every write removes the key from the other file, so through these methods a
 * key holds one kind at a time. A single shared instance is rebuilt whenever a different
 * application context is passed in. Writes use apply(), so a read right after sees the new value
 * in memory while the disk write finishes later.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The SDK's persistent key store, kept in the app's shared preferences: strings as they are,
 * Serializable objects as Base64 of their serialized form. A missing key reads as null.
 */
public class PrefsStore {

    private static final String STRINGS = "ms_prefs_store";
    private static final String OBJECTS = "ms_prefs_store_objects";

    private static PrefsStore instance;

    private final Context appContext;
    private final SharedPreferences strings;
    private final SharedPreferences objects;

    private PrefsStore(Context appContext) {
        this.appContext = appContext;
        this.strings = appContext.getSharedPreferences(STRINGS, Context.MODE_PRIVATE);
        this.objects = appContext.getSharedPreferences(OBJECTS, Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance(Context context) {
        // The application context is kept instead of an activity whenever one is available, so the
        // static instance does not hold on to a screen.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The comparison is by identity, so a store made for another Application object is
        // replaced rather than reused.
        if (instance == null || instance.appContext != appContext) {
            instance = new PrefsStore(appContext);
        }
        return instance;
    }

    public static PrefsStore get(Context context) {
        return getInstance(context);
    }

    public void put(String key, String value) {
        strings.edit().putString(key, value).apply();
        // Clears any object stored under the same key, so getAsObject does not return a stale
        // value.
        objects.edit().remove(key).apply();
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void put(String key, Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream's buffer before the bytes are read out.
            out.close();
            objects.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
            strings.edit().remove(key).apply();
        } catch (Exception e) {
            Logger.error("PrefsStore", e.getMessage());
        }
    }

    public String getAsString(String key) {
        return strings.getString(key, null);
    }

    public String getString(String key) {
        return getAsString(key);
    }

    public Object getAsObject(String key) {
        String encoded = objects.getString(key, null);
        if (encoded == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.DEFAULT)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.error("PrefsStore", e.getMessage());
            return null;
        }
    }

    public Object getObject(String key) {
        return getAsObject(key);
    }

    public Object get(String key) {
        return getAsObject(key);
    }

    public void remove(String key) {
        strings.edit().remove(key).apply();
        objects.edit().remove(key).apply();
    }
}
