/*
 * Base for stores backed by SharedPreferences. A subclass names its private preferences file, and
 * the protected put helpers each write one key with a blocking commit and log the key, value and
 * commit result. getList reads a stored JSON string back into a list of the given Type using the
 * shared Gson instance.
 */
package ols.microsoft.com.shiftr.ratings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

import ols.microsoft.com.shiftr.R;

public abstract class BasePreferences {
    protected Gson gson;
    protected SharedPreferences preferences;

    /**
     * getClass() returns the concrete subclass, so the tag reads "class " followed by that
     * subclass's fully qualified name.
     */
    protected String tag = getClass().toString();

    private final boolean piiLoggingAllowed;

    public BasePreferences(final Context context) {
        this.piiLoggingAllowed = context.getResources().getBoolean(R.bool.allow_logging_personally_identifiable_information);
        // getPreferencesName runs on the subclass before that subclass's own fields are
        // initialized, so it has to return a value that does not depend on them.
        this.preferences = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        this.gson = new Gson();
    }

    abstract public String getPreferencesName();

    protected void putString(final String key, final String value) {
        // PII is passed as false, so string writes made through putString are never logged.
        this.putStringWithLogging(key, value, false);
    }

    protected void putStringWithLogging(final String key, final String value, final boolean isPII) {
        final SharedPreferences.Editor edit = this.preferences.edit();
        edit.putString(key, value);
        // commit writes synchronously and returns whether it succeeded; the result is used only
        // for the log line.
        final boolean result = edit.commit();
        // A PII value is logged only when the call marks it as PII and the resource flag allows
        // it.
        if (isPII && piiLoggingAllowed) {
            Logger.logVerbose(tag, "Putting into Preferences " + key + " : " + value + "\t has result: " + result);
        }
    }

    protected void putBoolean(final String key, final boolean value) {
        final SharedPreferences.Editor edit = this.preferences.edit();
        edit.putBoolean(key, value);
        final boolean result = edit.commit();
        // Non-string values are always logged, subject only to Logger being enabled.
        Logger.logVerbose(tag, "Putting into Preferences " + key + " : " + value + "\t has result: " + result);
    }

    protected void putFloat(final String key, final float value) {
        final SharedPreferences.Editor edit = this.preferences.edit();
        edit.putFloat(key, value);
        final boolean result = edit.commit();
        Logger.logVerbose(tag, "Putting into Preferences " + key + " : " + value + "\t has result: " + result);
    }

    protected void putLong(final String key, final long value) {
        final SharedPreferences.Editor edit = this.preferences.edit();
        edit.putLong(key, value);
        final boolean result = edit.commit();
        Logger.logVerbose(tag, "Putting into Preferences " + key + " : " + value + "\t has result: " + result);
    }

    protected void putInt(final String key, final int value) {
        final SharedPreferences.Editor edit = this.preferences.edit();
        edit.putInt(key, value);
        final boolean result = edit.commit();
        Logger.logVerbose(tag, "Putting into Preferences " + key + " : " + value + "\t has result: " + result);
    }

    @SuppressWarnings("rawtypes")
    protected List getList(final String key, final Type t) {
        // A missing key yields null, and Gson returns null for null JSON, so callers get null
        // rather than an empty list.
        final String list = this.preferences.getString(key, null);
        return this.gson.fromJson(list, t);
    }
}
