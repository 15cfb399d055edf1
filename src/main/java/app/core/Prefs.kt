package app.core

import android.content.SharedPreferences
import androidx.annotation.StringRes
import app.display.PreferencesKt
import app.display.ResourceHelper
import app.display.getDefaultPreferences
import com.dorderio.core.util.toJsonString
import com.google.gson.reflect.TypeToken

/**
 * Static access to the app's preferences for Java and Kotlin callers that name the holder: the
 * default preferences and typed reads and writes (see PreferencesKt). Writes apply at once.
 */
object Prefs {
    /** The default preferences. */
    @JvmStatic fun prefs(): SharedPreferences = getDefaultPreferences()

    @JvmStatic fun shared(): SharedPreferences = getDefaultPreferences()

    @JvmStatic fun getDefaultPreferences(): SharedPreferences = getDefaultPreferences(null)

    @JvmStatic fun getEditor(prefs: SharedPreferences): SharedPreferences.Editor = PreferencesKt.edit2(prefs)

    /** A flag of the default preferences, keyed by a string resource. */
    @JvmStatic fun getBoolean(@StringRes keyRes: Int): Boolean = PreferencesKt.getBoolean(prefs(), ResourceHelper.getString(keyRes))

    @JvmStatic fun getBoolean(prefs: SharedPreferences, key: String): Boolean = PreferencesKt.getBoolean(prefs, key)

    @JvmStatic fun getInt(prefs: SharedPreferences, key: String): Int = PreferencesKt.getInt(prefs, key)

    @JvmStatic fun getLong(prefs: SharedPreferences, key: String): Long = PreferencesKt.getLong(prefs, key)

    @JvmStatic fun getString(prefs: SharedPreferences, key: String): String = PreferencesKt.getString(prefs, key)

    @JvmStatic fun getStringSet(prefs: SharedPreferences, key: String): Set<String> = PreferencesKt.getStringSet(prefs, key)

    /** The JSON stored under [key] as [type]'s type; an empty list ("[]") when nothing is stored. */
    @JvmStatic fun <T> getObject(prefs: SharedPreferences, key: String, type: TypeToken<T>): T = PreferencesKt.getObject(prefs, key, type)

    @JvmStatic fun <T> getList(prefs: SharedPreferences, key: String, type: TypeToken<List<T>>): List<T> =
        PreferencesKt.getObject(prefs, key, type) ?: emptyList()

    @JvmStatic fun putBoolean(prefs: SharedPreferences, key: String, value: Boolean): Boolean = PreferencesKt.putBoolean2(prefs, key, value)

    @JvmStatic fun putInt(prefs: SharedPreferences, key: String, value: Int): Boolean = PreferencesKt.putInt2(prefs, key, value)

    @JvmStatic fun putLong(prefs: SharedPreferences, key: String, value: Long): Boolean = PreferencesKt.putLong2(prefs, key, value)

    @JvmStatic fun putString(prefs: SharedPreferences, key: String, value: String?): Boolean = PreferencesKt.putString2(prefs, key, value)

    @JvmStatic fun putStringByRes(prefs: SharedPreferences, @StringRes keyRes: Int, value: String?): Boolean =
        PreferencesKt.putString2(prefs, ResourceHelper.getString(keyRes), value)

    /** Puts [list] as JSON into [editor] under [key]; the caller commits. */
    @JvmStatic fun putList(editor: SharedPreferences.Editor, key: String, list: List<*>): SharedPreferences.Editor =
        editor.putString(key, list.toJsonString())

    @JvmStatic fun remove(prefs: SharedPreferences, key: String): Boolean = PreferencesKt.removePreference(prefs, key)
}
