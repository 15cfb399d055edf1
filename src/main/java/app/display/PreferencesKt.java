/*
 * Wraps SharedPreferences in typed getters and setters whose keys are plain strings or string
 * resource ids resolved through ResourceHelper, and stores objects as JSON through Gson type
 * tokens. Preference instances are read from the cache that PreferencesManager fills, and the
 * cache must already hold the requested name, so the manager has to open those preferences first.
 * The methods that take a SharedPreferences open an editor and commit synchronously, returning
 * whether the write succeeded. The methods that take an Editor only add a change that the caller
 * must commit. The methods at the end forward to these under the names Java callers use.
 */
package app.display;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.annotation.StringRes;

import com.dorderio.core.util.HelpersKt;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class PreferencesKt {

    /**
     * Ignores both arguments and returns the cached default preferences, which the manager keeps
     * under the null key.
     */
    public static final SharedPreferences getDefaultPreferences(String preferencesName, int index) {
        return getPreferencesByName(null);
    }

    public static final SharedPreferences getPreferencesByName(String name) {
        PreferencesManager preferencesManager = PreferencesManager.INSTANCE;
        Object sharedPrefObject;
        // The read locks the PreferencesManager instance, the same monitor its synchronized
        // openPreferences holds while writing this map, so a lookup never overlaps a cache fill.
        synchronized (preferencesManager) {
            sharedPrefObject = PreferencesManager.preferencesByName.get(name);
        }
        // Nothing is opened here. If the manager has not cached this name yet, e.g. before
        // preloadTargets ran, the check throws instead of returning null.
        Intrinsics.checkNotNull(sharedPrefObject);
        return (SharedPreferences) sharedPrefObject;
    }

    public static final String getStringRes(SharedPreferences $this$stringRes, @StringRes int res, String defaultResult) {
        Intrinsics.checkNotNullParameter($this$stringRes, "<this>");
        Intrinsics.checkNotNullParameter(defaultResult, "defaultValue");
        // The resource id is resolved to its string, which is the real key; a missing key returns
        // defaultResult.
        String string = $this$stringRes.getString(ResourceHelper.getString(res), defaultResult);
        Intrinsics.checkNotNull(string);
        return string;
    }

    public static final boolean putStringRes(SharedPreferences $this$putStringRes, @StringRes int res, String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        return putString2($this$putStringRes, ResourceHelper.getString(res), value);
    }

    public static final boolean putLongRes(SharedPreferences $this$putLongRes, @StringRes int res, long value) {
        return putLong2($this$putLongRes, ResourceHelper.getString(res), value);
    }

    // Bit 2 of mask selects the default value 0 instead of the given one.
    public static final int getIntRes(SharedPreferences $this$intRes, int res, int i, int mask) {
        // E.g. i = 5 with mask 0 reads with default 5, while mask 2 or mask 3 reads with default
        // 0, because only the bit of value 2 is tested.
        int defaultValue = (mask & 2) != 0 ? 0 : i;
        return $this$intRes.getInt(ResourceHelper.getString(res), defaultValue);
    }

    // Bit 2 of mask selects the default value 0 instead of the given one.
    public static final long getLongRes(SharedPreferences $this$longRes, int res, long i, int mask) {
        // Same mask rule as getIntRes, e.g. mask 2 with i = 9 gives default 0L.
        long defaultValue = (mask & 2) != 0 ? 0L : i;
        return $this$longRes.getLong(ResourceHelper.getString(res), defaultValue);
    }

    public static final boolean getBoolean(SharedPreferences $this$boolean, String key) {
        Intrinsics.checkNotNullParameter($this$boolean, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        // A missing key reads as false, just as getInt and getLong below read it as 0.
        return $this$boolean.getBoolean(key, false);
    }

    public static final int getInt(SharedPreferences $this$int, String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return $this$int.getInt(key, 0);
    }

    public static final long getLong(SharedPreferences $this$long, String key) {
        Intrinsics.checkNotNullParameter($this$long, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        return $this$long.getLong(key, 0);
    }

    public static final double getDouble(SharedPreferences $this$double, String key, double defaultResult) {
        String stored = $this$double.getString(key, null);
        // Doubles are stored as strings by putDouble2, so a stored "2.5" reads back as 2.5. A
        // missing key returns defaultResult, and stored text that is not a number makes
        // parseDouble throw NumberFormatException.
        return stored != null ? Double.parseDouble(stored) : defaultResult;
    }

    public static final String getString(SharedPreferences $this$string, String key) {
        Intrinsics.checkNotNullParameter($this$string, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        // A missing key reads as the empty string.
        String string = $this$string.getString(key, "");
        Intrinsics.checkNotNull(string);
        return string;
    }

    public static final Set<String> getStringSet(SharedPreferences $this$stringSet, String key) {
        Intrinsics.checkNotNullParameter($this$stringSet, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        // A missing key yields a new empty HashSet.
        Set<String> stringSet = $this$stringSet.getStringSet(key, new HashSet<>());
        Intrinsics.checkNotNull(stringSet);
        return stringSet;
    }

    public static final <T> T getObject(SharedPreferences $this$getObject, String key, TypeToken<T> listType) {
        Intrinsics.checkNotNullParameter($this$getObject, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        // A missing key is read as the text "[]", an empty JSON array, so decoding always starts
        // from a non-null string.
        String jsonArray = $this$getObject.getString(key, "[]");
        Intrinsics.checkNotNull(jsonArray);
        Object result = HelpersKt.fromJsonWithType(jsonArray, listType);
        // When decoding gives null, the same token decodes "[]" instead and that value is
        // returned; the check throws if even that is null.
        if (result == null) {
            Object result2 = HelpersKt.fromJsonWithType("[]", listType);
            Intrinsics.checkNotNull(result2);
            return (T) result2;
        }
        return (T) result;
    }

    public static SharedPreferences.Editor getEditor$default(String preferencesName, int index) {
        // Ignores both arguments and returns a new editor on the cached default preferences;
        // nothing is written until it is committed.
        return edit2(getPreferencesByName(null));
    }

    public static final boolean removePreference(SharedPreferences $this$removePreference, String key) {
        Intrinsics.checkNotNullParameter($this$removePreference, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        return edit2($this$removePreference).remove(key).commit();
    }

    public static final boolean putBoolean2(SharedPreferences $this$putBoolean2, String key, boolean value) {
        Intrinsics.checkNotNullParameter($this$putBoolean2, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        return edit2($this$putBoolean2).putBoolean(key, value).commit();
    }

    public static final boolean putInt2(SharedPreferences $this$putInt2, String key, int value) {
        Intrinsics.checkNotNullParameter($this$putInt2, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        return edit2($this$putInt2).putInt(key, value).commit();
    }

    public static final boolean putLong2(SharedPreferences $this$putLong2, String key, long value) {
        Intrinsics.checkNotNullParameter($this$putLong2, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        return edit2($this$putLong2).putLong(key, value).commit();
    }

    public static final SharedPreferences.Editor putDouble2(SharedPreferences.Editor $this$putDouble2, String key, double value) {
        // String.valueOf keeps the value as text, e.g. 0.1 becomes "0.1", which getDouble parses
        // back. The change is only added to the editor, so the caller must commit it.
        SharedPreferences.Editor putString = $this$putDouble2.putString(key, String.valueOf(value));
        Intrinsics.checkNotNullExpressionValue(putString, "putString(key, value.toString())");
        return putString;
    }

    public static final boolean putString2(SharedPreferences $this$putString2, String key, String value) {
        Intrinsics.checkNotNullParameter($this$putString2, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        return edit2($this$putString2).putString(key, value).commit();
    }

    public static final boolean putStringSet2(SharedPreferences $this$putStringSet2, String key, Set<String> value) {
        Intrinsics.checkNotNullParameter($this$putStringSet2, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        return edit2($this$putStringSet2).putStringSet(key, value).commit();
    }

    @SuppressLint({"CommitPrefEdits"})
    public static final SharedPreferences.Editor edit2(SharedPreferences $this$edit2) {
        Intrinsics.checkNotNullParameter($this$edit2, "<this>");
        SharedPreferences.Editor edit = $this$edit2.edit();
        Intrinsics.checkNotNullExpressionValue(edit, "edit()");
        return edit;
    }

    // The type token and mask are ignored; the value is always stored in its plain serialized form.
    public static final boolean putObjectDefault(SharedPreferences preferences, String key, Object value, TypeToken type, int index) {
        // Commits synchronously, and a null value removes the key instead of storing anything, as
        // putSerialized does without a token.
        return putObject(preferences, key, value, null);
    }

    public static final <T> boolean putObject(SharedPreferences $this$putObjectSync, String key, T value, TypeToken<T> listType) {
        Intrinsics.checkNotNullParameter($this$putObjectSync, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        // The serialized form is written and committed at once; see putSerialized for null values
        // and a missing token.
        return putSerialized(edit2($this$putObjectSync), key, value, listType).commit();
    }

    // The type token and mask are ignored; the value is always stored in its plain serialized form.
    public static SharedPreferences.Editor putSerialized$default(SharedPreferences.Editor editor, String key, Object value, TypeToken token, int index) {
        return putSerialized(editor, key, value, null);
    }

    public static final <T> SharedPreferences.Editor putSerialized(SharedPreferences.Editor $this$putSerialized, String key, T value, TypeToken<T> listType) {
        Intrinsics.checkNotNullParameter($this$putSerialized, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        // With a type token the value is always serialized through it, null included. Without one,
        // a non-null value is serialized without type information and a null value deletes the
        // key, e.g. putObject(prefs, "k", null, null) leaves no entry under "k".
        if (listType != null) {
            SharedPreferences.Editor putString = $this$putSerialized.putString(key, HelpersKt.toJsonWithType(value, listType));
            Intrinsics.checkNotNullExpressionValue(putString, "putString(key, value.serialize(listType))");
            return putString;
        } else if (value != null) {
            SharedPreferences.Editor putString2 = $this$putSerialized.putString(key, HelpersKt.toJsonString(value));
            Intrinsics.checkNotNullExpressionValue(putString2, "putString(key, value.serialized)");
            return putString2;
        } else {
            SharedPreferences.Editor remove = $this$putSerialized.remove(key);
            Intrinsics.checkNotNullExpressionValue(remove, "remove(key)");
            return remove;
        }
    }

    // The forms the Java callers use.

    public static SharedPreferences getPreferences(String preferencesName, int index) {
        // Both arguments are ignored here too, as in getDefaultPreferences, and the same holds for
        // getSharedPrefs.
        return getDefaultPreferences(preferencesName, index);
    }

    public static SharedPreferences getSharedPrefs(String preferencesName, int index) {
        return getDefaultPreferences(preferencesName, index);
    }

    public static SharedPreferences.Editor edit(SharedPreferences preferences) {
        return edit2(preferences);
    }

    public static <T> T getList(SharedPreferences preferences, String key, TypeToken<T> listType) {
        return getObject(preferences, key, listType);
    }

    public static <T> SharedPreferences.Editor putList(SharedPreferences.Editor editor, String key, T list, TypeToken<T> listType) {
        // Only adds the change to the editor; the caller commits it.
        return putSerialized(editor, key, list, listType);
    }

    public static SharedPreferences.Editor putObject(SharedPreferences.Editor editor, String key, Object value, TypeToken token, int index) {
        // The token and index are handed on, but putSerialized$default drops them. So the value is
        // serialized without a token, and a null value removes the key.
        return putSerialized$default(editor, key, value, token, index);
    }

    public static String getStringValue(SharedPreferences preferences, String key) {
        return getString(preferences, key);
    }

    public static int getIntValue(SharedPreferences preferences, String key) {
        return getInt(preferences, key);
    }

    public static boolean removeKey(SharedPreferences preferences, String key) {
        return removePreference(preferences, key);
    }

    /**
     * Same as removeKey; both commit the removal synchronously.
     */
    public static boolean remove(SharedPreferences preferences, String key) {
        return removePreference(preferences, key);
    }

    public static boolean putString(SharedPreferences preferences, String key, String value) {
        return putString2(preferences, key, value);
    }

    public static boolean putBoolean(SharedPreferences preferences, String key, boolean value) {
        return putBoolean2(preferences, key, value);
    }

    public static boolean putLong(SharedPreferences preferences, String key, long value) {
        return putLong2(preferences, key, value);
    }
}
