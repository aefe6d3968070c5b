/*
 * Provides a base for typed settings stores kept in SharedPreferences. Subclasses supply the
 * preferences, the defaults, and a whole-object save and restore; this class adds typed get and
 * set helpers for string, int, long, float and boolean keys. Each single-value setter commits its
 * own editor at once unless a transaction is open. Between beginTransaction and endTransaction
 * those setters write nothing, and endTransaction leaves persistence to saveToSharedPrefs. The
 * Object overloads dispatch on runtime type to the typed helpers, so every write ends in an
 * editor-taking setter.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelio.Meldelio;

public abstract class ConfigBase {

    public static final boolean DEBUG = true;
    public static final String SP_NAME = "CONFIG";

    /**
     * A single flag, not a counter: a second beginTransaction adds nothing, and the first
     * endTransaction closes the transaction.
     */
    private boolean mInTransaction = false;
    private final Context mContext;
    /**
     * The abstract setDefaultConfig and restoreFromSharedPrefs run inside the superclass
     * constructor, so the overrides execute before the subclass's field initializers and
     * constructor body and must not depend on state those set up.
     */
    protected ConfigBase() {
        mContext = AppContextProvider.getContext();
        setDefaultConfig();
        restoreFromSharedPrefs();
    }

    protected Context getContext() {
        Meldelio.evaluateEvent(this, "getContext", null);
        return mContext;
    }
    protected abstract void setDefaultConfig();
    protected abstract SharedPreferences getPreferences();
    protected abstract void saveToSharedPrefs();
    protected abstract void restoreFromSharedPrefs();

    public void beginTransaction() {
        Meldelio.evaluateEvent(this, "beginTransaction", null);
        mInTransaction = true;
    }

    /**
     * Without a matching beginTransaction this does nothing. The flag is cleared before
     * saveToSharedPrefs, so set calls made during the save take the immediate-commit path instead
     * of being skipped.
     */
    public void endTransaction() {
        Meldelio.evaluateEvent(this, "endTransaction", null);
        if (mInTransaction) {
            mInTransaction = false;
            saveToSharedPrefs();
        }
    }

    protected String getString(String keyId, String defValue) {
        Meldelio.evaluateEvent(this, "getString", new Object[]{keyId, defValue});
        return getPreferences().getString(keyId, defValue);
    }

    /**
     * Outside a transaction the value is committed synchronously through a fresh editor, and the
     * boolean result of commit is ignored. Inside a transaction nothing is written here, so the
     * value reaches storage only if saveToSharedPrefs writes it.
     */
    protected void set(String keyName, String value) {
        Meldelio.evaluateEvent(this, "set", new Object[]{keyName, value});
        if (!mInTransaction) {
            SharedPreferences.Editor ed = getPreferences().edit();
            set(keyName, value, ed).commit();
        }
    }

    /**
     * Adds the put to the caller's editor and returns it for chaining. A null key is logged and
     * the editor comes back unchanged, so the caller's commit still applies any other pending
     * edits.
     */
    protected SharedPreferences.Editor set(String keyName, String value, SharedPreferences.Editor ed) {
        Meldelio.evaluateEvent(this, "set", new Object[]{keyName, value, ed});
        if (keyName != null) {
            ed = ed.putString(keyName, value);
        } else {
            Log.error(getClass(), "Can't putString with key name: null, value: " + value);
        }
        return ed;
    }

    /**
     * Package-private, unlike getString, so subclasses outside this package read ints through
     * get(String, Object).
     */
    int getInteger(String keyId, int defValue) {
        Meldelio.evaluateEvent(this, "getInteger", new Object[]{keyId, new Integer(defValue)});
        return getPreferences().getInt(keyId, defValue);
    }

    protected void set(String keyName, int value) {
        Meldelio.evaluateEvent(this, "set", new Object[]{keyName, new Integer(value)});
        if (!mInTransaction) {
            SharedPreferences.Editor ed = getPreferences().edit();
            set(keyName, value, ed).commit();
        }
    }

    SharedPreferences.Editor set(String keyName, int value, SharedPreferences.Editor ed) {
        Meldelio.evaluateEvent(this, "set", new Object[]{keyName, new Integer(value), ed});
        if (keyName != null) {
            ed = ed.putInt(keyName, value);
        } else {
            Log.error(getClass(), "Can't putInt with key name: null, value: " + value);
        }
        return ed;
    }

    /**
     * Widens the stored float to double, so a key saved as 0.1f reads back as about 0.1000000015
     * rather than 0.1.
     */
    double getFloat(String keyId, float defValue) {
        Meldelio.evaluateEvent(this, "getFloat", new Object[]{keyId, new Float(defValue)});
        return (double)getPreferences().getFloat(keyId, defValue);
    }

    protected void set(String keyName, float value) {
        Meldelio.evaluateEvent(this, "set", new Object[]{keyName, new Float(value)});
        if (!mInTransaction) {
            SharedPreferences.Editor ed = getPreferences().edit();
            set(keyName, value, ed).commit();
        }
    }

    SharedPreferences.Editor set(String keyName, float value, SharedPreferences.Editor ed) {
        Meldelio.evaluateEvent(this, "set", new Object[]{keyName, new Float(value), ed});
        if (keyName != null) {
            ed = ed.putFloat(keyName, value);
        } else {
            Log.error(getClass(), "Can't putFloat with key name: null, value: " + value);
        }
        return ed;

    }

    long getLong(String keyId, long defValue) {
        Meldelio.evaluateEvent(this, "getLong", new Object[]{keyId, new Long(defValue)});
        return getPreferences().getLong(keyId, defValue);
    }

    protected void set(String keyName, long value) {
        Meldelio.evaluateEvent(this, "set", new Object[]{keyName, new Long(value)});
        if (!mInTransaction) {
            SharedPreferences.Editor ed = getPreferences().edit();
            set(keyName, value, ed).commit();
        }
    }

    SharedPreferences.Editor set(String keyName, long value, SharedPreferences.Editor ed) {
        Meldelio.evaluateEvent(this, "set", new Object[]{keyName, new Long(value), ed});
        if (keyName != null) {
            ed = ed.putLong(keyName, value);
        } else {
            Log.error(getClass(), "Can't putLong with key name: null, value: " + value);
        }
        return ed;
    }

    boolean getBoolean(String keyId, boolean defValue) {
        Meldelio.evaluateEvent(this, "getBoolean", new Object[]{keyId, new Boolean(defValue)});
        return getPreferences().getBoolean(keyId, defValue);
    }

    protected void set(String keyName, boolean value) {
        Meldelio.evaluateEvent(this, "set", new Object[]{keyName, new Boolean(value)});
        if (!mInTransaction) {
            SharedPreferences.Editor ed = getPreferences().edit();
            set(keyName, value, ed).commit();
        }
    }

    SharedPreferences.Editor set(String keyName, boolean value, SharedPreferences.Editor ed) {
        Meldelio.evaluateEvent(this, "set", new Object[]{keyName, new Boolean(value), ed});
        if (keyName != null) {
            ed = ed.putBoolean(keyName, value);
        } else {
            Log.error(getClass(), "Can't putLong with key name: null, value: " + value);
        }
        return ed;
    }

    /**
     * Picks the reader by the runtime type of defValue, so the default must have the type the key
     * was written with; SharedPreferences throws ClassCastException on a mismatch. Integer, Long
     * and Boolean defaults return the same boxed type, while Float and Double defaults both return
     * a Double widened from the stored float. A null defValue matches no branch and fails with
     * NullPointerException at getClass.
     */
    protected Object get(String keyName, Object defValue) {
        Meldelio.evaluateEvent(this, "get", new Object[]{keyName, defValue});
        if (defValue instanceof String) {
            return getString(keyName, (String)defValue);
        } else if (defValue instanceof Integer) {
            return getInteger(keyName, (Integer)defValue);
        } else if (defValue instanceof Long) {
            return getLong(keyName, (Long)defValue);
        } else if (defValue instanceof Float) {
            return getFloat(keyName, (Float)defValue);
        } else if (defValue instanceof Double) {
            return getFloat(keyName, ((Double)defValue).floatValue());
        } else if (defValue instanceof Boolean) {
            return getBoolean(keyName, (Boolean)defValue);
        } else {
            throw new IllegalArgumentException("Unsupported config type: " + defValue.getClass().getName());
        }
    }

    protected void set(String keyName, Object value) {
        Meldelio.evaluateEvent(this, "set", new Object[]{keyName, value});
        if (!mInTransaction) {
            SharedPreferences.Editor ed = getPreferences().edit();
            set(keyName, value, ed).commit();
        }
    }

    /**
     * Double is narrowed to float, so 1.1 is stored as 1.1f and read back through getFloat as
     * about 1.1000000238. A null value fails every instanceof test and throws NullPointerException
     * at getClass.
     */
    protected SharedPreferences.Editor set(String keyName, Object value, SharedPreferences.Editor ed) {
        Meldelio.evaluateEvent(this, "set", new Object[]{keyName, value, ed});
        // Unbox explicitly so the primitive overloads are chosen instead of this one
        if (value instanceof String) {
            return set(keyName, (String) value, ed);
        } else if (value instanceof Integer) {
            return set(keyName, ((Integer)value).intValue(), ed);
        } else if (value instanceof Float) {
            return set(keyName, ((Float)value).floatValue(), ed);
        } else if (value instanceof Double) {
            return set(keyName, ((Double)value).floatValue(), ed);
        } else if (value instanceof Long) {
            return set(keyName, ((Long)value).longValue(), ed);
        } else if (value instanceof Boolean) {
            return set(keyName, ((Boolean)value).booleanValue(), ed);
        } else {
            throw new IllegalArgumentException("Unsupported config type: " + value.getClass().getName());
        }
    }
}
