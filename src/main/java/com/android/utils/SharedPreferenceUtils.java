/*
 * Wraps the private preference file "MyPreferences" in one process-wide instance. Reads go
 * straight to SharedPreferences. Writes go through a single shared Editor and are committed
 * synchronously, so the value is on disk when the setter returns. Lists are kept as
 * comma-terminated strings. Day and year markers are kept as formatted date strings and compared
 * with the current date.
 */
package com.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SharedPreferenceUtils {
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mSharedPreferencesEditor;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SharedPreferenceUtils mSharedPreferenceUtils;

    /**
     * One Editor is created here and reused by every setter, so all writes share the same
     * pending-change buffer.
     */
    private SharedPreferenceUtils(Context context) {
        mSharedPreferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        mSharedPreferencesEditor = mSharedPreferences.edit();
    }

    /**
     * Synchronized so that two threads making the first call still create only one instance. The
     * application context is stored so the singleton never holds an Activity.
     */
    public static synchronized SharedPreferenceUtils getInstance(Context context) {
        if (mSharedPreferenceUtils == null)
            mSharedPreferenceUtils = new SharedPreferenceUtils(context.getApplicationContext());
        return mSharedPreferenceUtils;
    }

    public List<String> getList(String key) {
        // A missing key yields "", and splitting it gives [""], which the loop filters out.
        // String.split drops trailing empty strings, so "a,b," gives [a, b]. Inner empty items are
        // skipped, so "a,,b" also gives [a, b].
        String[] split = mSharedPreferences.getString(key, "").split(",");
        List<String> list = new ArrayList<>();
        for (String item : split) {
            if (!"".equals(item))
                list.add(item);
        }
        return list;
    }

    /**
     * Skips an item that is already present, then rewrites the whole list with a comma after each
     * item, e.g. [a, b] plus c is stored as "a,b,c,". Items must not contain commas, because
     * getList splits on them.
     */
    void addToList(String key, String newItem) {
        List<String> list = getList(key);
        if (!list.contains(newItem))
            list.add(newItem);
        StringBuilder builder = new StringBuilder();
        for (String item : list) {
            builder.append(item).append(",");
        }
        mSharedPreferencesEditor.putString(key, builder.toString());
        mSharedPreferencesEditor.commit();
    }

    public void setValue(String key, String value) {
        mSharedPreferencesEditor.putString(key, value);
        // commit() blocks until the write is on disk, so calling it on the main thread costs disk
        // I/O.
        mSharedPreferencesEditor.commit();
    }

    public void setValue(String key, int value) {
        mSharedPreferencesEditor.putInt(key, value);
        mSharedPreferencesEditor.commit();
    }

    /**
     * Stored as text (2.5 becomes "2.5"), so it must be read back with getStringValue and parsed;
     * getIntValue and getLongValue cannot read it.
     */
    public void setValue(String key, double value) {
        setValue(key, Double.toString(value));
    }

    public void setValue(String key, long value) {
        mSharedPreferencesEditor.putLong(key, value);
        mSharedPreferencesEditor.commit();
    }

    public void setValue(String key, boolean value) {
        mSharedPreferencesEditor.putBoolean(key, value);
        mSharedPreferencesEditor.commit();
    }

    public String getStringValue(String key, String default_value) {
        return mSharedPreferences.getString(key, default_value);
    }

    public int getIntValue(String key, int default_value) {
        return mSharedPreferences.getInt(key, default_value);
    }

    public long getLongValue(String key, long default_value) {
        return mSharedPreferences.getLong(key, default_value);
    }

    /**
     * As with the other getters, SharedPreferences throws ClassCastException if the key holds a
     * value of another type.
     */
    public boolean getBoolanValue(String key, boolean default_value) {
        return mSharedPreferences.getBoolean(key, default_value);
    }

    public void removeKey(String key) {
        if (mSharedPreferencesEditor != null) {
            mSharedPreferencesEditor.remove(key);
            mSharedPreferencesEditor.commit();
        }
    }

    public void clear() {
        mSharedPreferencesEditor.clear().commit();
    }

    /**
     * Returns true when today's "ddMMyyyy" string differs from the stored one. The default "0"
     * never matches a formatted date, so the result is true until updateFirstOpenInDay has been
     * called today.
     */
    public boolean isFirstOpenInDay() {
        SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy", new Locale("ES"));
        Date date = new Date();
        String currentDay = df.format(date);
        String lastOpenDay = getStringValue("date_first_open_in_day", "0");
        return !currentDay.equals(lastOpenDay);
    }

    /**
     * Stores today's "ddMMyyyy" string so that isFirstOpenInDay returns false for the rest of the
     * day.
     */
    public void updateFirstOpenInDay() {
        SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy", new Locale("ES"));
        Date date = new Date();
        String showDate = df.format(date);
        setValue("date_first_open_in_day", showDate);
    }

    public void removeFirstOpenInDay(){
        removeKey("date_first_open_in_day");
    }

    /**
     * Works like isFirstOpenInDay, but compares only the four-digit year, so the result becomes
     * true again once the year changes.
     */
    public boolean isFirstOpenInCurrentYear() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy", new Locale("ES"));
        Date date = new Date();
        String currentDay = df.format(date);
        String lastOpenDay = getStringValue("date_first_open_in_year", "0");
        return !currentDay.equals(lastOpenDay);
    }

    public void updateFirstOpenInCurrentYear() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy", new Locale("ES"));
        Date date = new Date();
        String showDate = df.format(date);
        setValue("date_first_open_in_year", showDate);
    }
}
