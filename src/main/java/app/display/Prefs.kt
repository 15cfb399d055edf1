package app.display

import android.content.SharedPreferences
import com.google.gson.reflect.TypeToken

// The Kotlin view of PreferencesKt: the default preferences and typed reads and writes.

/** The preferences cached under [name] by PreferencesManager, the default ones for null. */
fun getDefaultPreferences(name: String? = null): SharedPreferences = PreferencesKt.getPreferencesByName(name)

fun defaultPreferences() = getDefaultPreferences()
fun defaultPrefs() = getDefaultPreferences()
fun preferences() = getDefaultPreferences()
fun sharedPrefs() = getDefaultPreferences()
fun getPreferences() = getDefaultPreferences()
@get:JvmName("defaultPreferencesProperty")
val preferences: SharedPreferences get() = getDefaultPreferences()
fun editDefaultPreferences(): SharedPreferences.Editor = PreferencesKt.edit2(getDefaultPreferences())
fun editPrefs(prefs: SharedPreferences): SharedPreferences.Editor = PreferencesKt.edit2(prefs)

/** Java and Kotlin callers that name the holder. */
object Preferences {
    @JvmStatic fun defaultPreferences() = getDefaultPreferences()
    @JvmStatic fun defaultPrefs(name: String?, index: Int): SharedPreferences = PreferencesKt.getDefaultPreferences(name, index)
    @JvmStatic fun getString(prefs: SharedPreferences, key: String): String = PreferencesKt.getString(prefs, key)
    @JvmStatic fun getBoolean(prefs: SharedPreferences, key: String): Boolean = PreferencesKt.getBoolean(prefs, key)
    @JvmStatic fun getDouble(prefs: SharedPreferences, key: String, defaultValue: Double): Double = PreferencesKt.getDouble(prefs, key, defaultValue)
    @JvmStatic fun putBoolean(prefs: SharedPreferences, key: String, value: Boolean): Boolean = PreferencesKt.putBoolean2(prefs, key, value)
    @JvmStatic fun remove(prefs: SharedPreferences, key: String): Boolean = PreferencesKt.removePreference(prefs, key)
}

object PrefsHelper {
    @JvmStatic fun defaultPreferences() = getDefaultPreferences()
    @JvmStatic fun putInt2(prefs: SharedPreferences, key: String, value: Int) = PreferencesKt.putInt2(prefs, key, value)
    @JvmStatic fun getInt(prefs: SharedPreferences, key: String) = PreferencesKt.getInt(prefs, key)
}

// Reads

@JvmName("getBooleanExt")
fun SharedPreferences.getBoolean(key: String) = PreferencesKt.getBoolean(this, key)
fun SharedPreferences.getBooleanValue(key: String) = PreferencesKt.getBoolean(this, key)
fun SharedPreferences.readBoolean(key: String) = PreferencesKt.getBoolean(this, key)
fun getBoolean(prefs: SharedPreferences, key: String) = PreferencesKt.getBoolean(prefs, key)
fun flag(prefs: SharedPreferences, key: String) = PreferencesKt.getBoolean(prefs, key)

/** A flag of the default preferences, keyed by a string resource. */
fun getBooleanPref(keyRes: Int) = PreferencesKt.getBoolean(getDefaultPreferences(), ResourceHelper.getString(keyRes))

fun SharedPreferences.getInt(key: String) = PreferencesKt.getInt(this, key)
fun SharedPreferences.intPref(key: String) = PreferencesKt.getInt(this, key)
fun SharedPreferences.readInt(key: String) = PreferencesKt.getInt(this, key)
fun integer(prefs: SharedPreferences, key: String) = PreferencesKt.getInt(prefs, key)
fun getPrefsInt(prefs: SharedPreferences, key: String) = PreferencesKt.getInt(prefs, key)
fun SharedPreferences.getIntRes(keyRes: Int, defaultValue: Int = 0) = getInt(ResourceHelper.getString(keyRes), defaultValue)

fun SharedPreferences.getLong(key: String) = PreferencesKt.getLong(this, key)
fun SharedPreferences.longValue(key: String) = PreferencesKt.getLong(this, key)
fun SharedPreferences.readLong(key: String) = PreferencesKt.getLong(this, key)
fun SharedPreferences.getLongRes(keyRes: Int, defaultValue: Long = 0L) = getLong(ResourceHelper.getString(keyRes), defaultValue)

fun SharedPreferences.getDouble(key: String, defaultValue: Double) = PreferencesKt.getDouble(this, key, defaultValue)

fun SharedPreferences.getString(key: String): String = PreferencesKt.getString(this, key)
fun SharedPreferences.getString2(key: String) = PreferencesKt.getString(this, key)
fun SharedPreferences.getStringValue(key: String) = PreferencesKt.getString(this, key)
fun SharedPreferences.getStringPref(key: String) = PreferencesKt.getString(this, key)
fun SharedPreferences.getStoredString(key: String) = PreferencesKt.getString(this, key)
fun SharedPreferences.getPreferencesString(key: String) = PreferencesKt.getString(this, key)
fun SharedPreferences.readString(key: String) = PreferencesKt.getString(this, key)
fun SharedPreferences.stringValue(key: String) = PreferencesKt.getString(this, key)
@JvmName("strExt")
fun SharedPreferences.str(key: String) = PreferencesKt.getString(this, key)
fun str(prefs: SharedPreferences, key: String) = PreferencesKt.getString(prefs, key)
fun SharedPreferences.getStringRes(keyRes: Int, defaultValue: String): String = PreferencesKt.getStringRes(this, keyRes, defaultValue)

/** The value stored under [prefix] followed by [key], or an empty string. */
fun getPrefStringForKey(prefix: String, key: String, prefs: SharedPreferences) = PreferencesKt.getString(prefs, prefix + key)

fun SharedPreferences.getStringSet(key: String): Set<String> = PreferencesKt.getStringSet(this, key)
fun SharedPreferences.stringSet(key: String): Set<String> = PreferencesKt.getStringSet(this, key)
fun SharedPreferences.readStringSet(key: String): Set<String> = PreferencesKt.getStringSet(this, key)

// Writes, committed at once

fun SharedPreferences.putBoolean(key: String, value: Boolean) = PreferencesKt.putBoolean2(this, key, value)
@JvmName("putBoolean2Ext")
fun SharedPreferences.putBoolean2(key: String, value: Boolean) = PreferencesKt.putBoolean2(this, key, value)
fun SharedPreferences.setBoolean(key: String, value: Boolean) = PreferencesKt.putBoolean2(this, key, value)
fun putBoolean2(prefs: SharedPreferences, key: String, value: Boolean) = PreferencesKt.putBoolean2(prefs, key, value)
fun putPrefsBoolean(prefs: SharedPreferences, key: String, value: Boolean) = PreferencesKt.putBoolean2(prefs, key, value)

@JvmName("putInt2Ext")
fun SharedPreferences.putInt2(key: String, value: Int) = PreferencesKt.putInt2(this, key, value)
fun SharedPreferences.storeInt(key: String, value: Int) = PreferencesKt.putInt2(this, key, value)
fun putInt2(prefs: SharedPreferences, key: String, value: Int) = PreferencesKt.putInt2(prefs, key, value)

fun SharedPreferences.putLong(key: String, value: Long) = PreferencesKt.putLong2(this, key, value)
fun SharedPreferences.putLong2(key: String, value: Long) = PreferencesKt.putLong2(this, key, value)
fun SharedPreferences.putLongRes(keyRes: Int, value: Long) = PreferencesKt.putLongRes(this, keyRes, value)

fun SharedPreferences.Editor.putDouble(key: String, value: Double): SharedPreferences.Editor = PreferencesKt.putDouble2(this, key, value)

@JvmName("putStringExt")
fun SharedPreferences.putString(key: String, value: String) = PreferencesKt.putString2(this, key, value)
@JvmName("putString2Ext")
fun SharedPreferences.putString2(key: String, value: String) = PreferencesKt.putString2(this, key, value)
fun SharedPreferences.putStringValue(key: String, value: String) = PreferencesKt.putString2(this, key, value)
fun SharedPreferences.storeString(key: String, value: String) = PreferencesKt.putString2(this, key, value)
fun SharedPreferences.writeString(key: String, value: String) = PreferencesKt.putString2(this, key, value)
fun putString(prefs: SharedPreferences, key: String, value: String) = PreferencesKt.putString2(prefs, key, value)
fun putString2(prefs: SharedPreferences, key: String, value: String) = PreferencesKt.putString2(prefs, key, value)
fun SharedPreferences.putStringRes(keyRes: Int, value: String) = PreferencesKt.putStringRes(this, keyRes, value)

fun SharedPreferences.putStringSet(key: String, value: Set<String>) = PreferencesKt.putStringSet2(this, key, value)
fun SharedPreferences.putStringSet2(key: String, value: Set<String>) = PreferencesKt.putStringSet2(this, key, value)
fun SharedPreferences.writeStringSet(key: String, value: Set<String>) = PreferencesKt.putStringSet2(this, key, value)
fun SharedPreferences.store(key: String, value: Set<String>) = PreferencesKt.putStringSet2(this, key, value)

/** Stores a value of any type, by its type. */
fun SharedPreferences.put(key: String, value: Any?): Boolean = when (value) {
    is Boolean -> PreferencesKt.putBoolean2(this, key, value)
    is Int -> PreferencesKt.putInt2(this, key, value)
    is Long -> PreferencesKt.putLong2(this, key, value)
    is String -> PreferencesKt.putString2(this, key, value)
    null -> PreferencesKt.removePreference(this, key)
    else -> PreferencesKt.putString2(this, key, value.toString())
}

fun <T> SharedPreferences.putObject(key: String, value: T, typeToken: TypeToken<T>) = PreferencesKt.putObject(this, key, value, typeToken)
fun SharedPreferences.putObjectDefault(key: String, value: Any?) = PreferencesKt.putObject<Any?>(this, key, value, null)
fun <T> putObject(key: String, value: T, typeToken: TypeToken<T>) = PreferencesKt.putObject(getDefaultPreferences(), key, value, typeToken)

/** [value] as JSON of [typeToken]'s type (a list token serves any collection). */
@Suppress("UNCHECKED_CAST")
fun <T> SharedPreferences.Editor.putSerialized(key: String, value: T, typeToken: TypeToken<out T>): SharedPreferences.Editor =
    PreferencesKt.putSerialized(this, key, value, typeToken as TypeToken<T>)

fun <T> SharedPreferences.storeSerialized(key: String, value: T, typeToken: TypeToken<T>) = PreferencesKt.putObject(this, key, value, typeToken)

/** Stores [value] under [prefix] followed by [key] in the editor. */
fun updatePrefsKey(prefix: StringBuilder, key: Any?, editor: SharedPreferences.Editor, value: String? = null): SharedPreferences.Editor =
    editor.putString(prefix.append(key).toString(), value)

/** Stamps the current time under [prefix] followed by [key] in [prefs]. */
fun updatePrefsKey(prefix: StringBuilder, key: Any?, prefs: SharedPreferences) {
    prefs.edit().putLong(prefix.append(key).toString(), System.currentTimeMillis()).apply()
}

fun SharedPreferences.removePreference(key: String) = PreferencesKt.removePreference(this, key)
@JvmName("removeKeyExt")
fun SharedPreferences.removeKey(key: String) = PreferencesKt.removePreference(this, key)
fun SharedPreferences.remove(key: String) = PreferencesKt.removePreference(this, key)
fun removeKey(prefs: SharedPreferences, key: String) = PreferencesKt.removePreference(prefs, key)

fun SharedPreferences.edit2(): SharedPreferences.Editor = PreferencesKt.edit2(this)
fun SharedPreferences.beginEdit(): SharedPreferences.Editor = PreferencesKt.edit2(this)
fun SharedPreferences.openEditor(): SharedPreferences.Editor = PreferencesKt.edit2(this)

/** Writes [value] under [key] at once. */
fun SharedPreferences.putInt(key: String, value: Int): Boolean = PreferencesKt.putInt2(this, key, value)
