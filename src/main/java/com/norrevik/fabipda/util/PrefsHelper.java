/*
 * Wraps one SharedPreferences file and a single Editor opened at construction. Getters read the
 * file directly. Putters write into the shared editor and commit at once when autoCommit is on;
 * otherwise the values wait, unseen by the getters, until commit is called. Only the boolean
 * constructor can turn autoCommit off. clearAll and removeKey always commit, which also saves any
 * puts still waiting in the editor.
 */
package com.norrevik.fabipda.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Wrapper for SharedPreferences with optional auto-commit behavior.
 */
public class PrefsHelper {

    private SharedPreferences prefs;
    /**
     * One editor is used for the object's whole lifetime, so edits from every putter pile up in it
     * until a commit.
     */
    private SharedPreferences.Editor editor;
    private boolean autoCommit = true;

    public void clearAll() {
        editor.clear();
        editor.commit();
    }

    public PrefsHelper(Context context, boolean isAutoCommit) {
        super();
        this.autoCommit = isAutoCommit;
        // The single-argument constructor opens the same "SharePref" file, so instances made
        // either way share values.
        this.prefs = context.getSharedPreferences("SharePref", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }

    public PrefsHelper(Context context) {
        super();
        this.prefs = context.getSharedPreferences("SharePref", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public PrefsHelper(Context context, String prefsName) {
        super();
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void commit() {
        // Writes synchronously on the calling thread, and the boolean success result is dropped.
        this.editor.commit();
    }

    public boolean hasKey(String key) {
        return this.prefs.contains(key);
    }

    public Map getAll() {
        return this.prefs.getAll();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return this.prefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return this.prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return this.prefs.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return this.prefs.getString(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        this.editor.putBoolean(key, value);
        if (this.autoCommit) {
            this.commit();
        }
    }

    public void putInt(String key, int value) {
        this.editor.putInt(key, value);
        if (this.autoCommit) {
            this.commit();
        }
    }

    public void putLong(String key, long value) {
        this.editor.putLong(key, value);
        if (this.autoCommit) {
            this.commit();
        }
    }

    public void putString(String key, String value) {
        this.editor.putString(key, value);
        if (this.autoCommit) {
            this.commit();
        }
    }

    /**
     * Commits even when autoCommit is off.
     */
    public void removeKey(String key) {
        editor.remove(key);
        editor.commit();
    }


    public void remove(String key) {
        removeKey(key);
    }

    /**
     * Only an int overload exists, so put always stores an int.
     */
    public void put(String key, int value) {
        putInt(key, value);
    }
}
