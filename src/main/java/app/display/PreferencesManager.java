/*
 * Opens SharedPreferences files by name, optionally with a per-name scope suffix, and caches them
 * in a static map that PreferencesKt reads from. openPreferences fills the cache, keyed by the
 * unscoped name with null for the default preferences. It records the file name each entry came
 * from, so a later scope change causes a reopen. The list of names to preload is itself kept in
 * the default preferences. preloadTargets therefore opens the defaults first, since getTargets
 * reads them through the cache, and then opens each listed name.
 */
package app.display;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import com.dorderio.invitations.R;
import app.util.BridgeUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class PreferencesManager {

    /**
     * Its monitor guards preferencesByName, both in openPreferences and in PreferencesKt's
     * lookups.
     */
    public static final PreferencesManager INSTANCE = new PreferencesManager();

    /**
     * Keyed by unscoped name, with the null key holding the default preferences.
     */
    public static final HashMap<String, SharedPreferences> preferencesByName = new HashMap<>();

    /**
     * Builds a new set holding the stored names followed by the given ones, with duplicates
     * dropped, and writes it back with a synchronous commit. The default preferences must already
     * be cached.
     */
    public final PreferencesManager addTargets(String... targets) {
        Set<String> targetSet = getTargets();
        LinkedHashSet<String> newSet = new LinkedHashSet<>(BridgeUtils.INSTANCE.growCapacity(targetSet.size() + targets.length));
        newSet.addAll(targetSet);
        CollectionsKt.addAll(newSet, targets);
        setTargets(newSet);
        return this;
    }

    /**
     * Bit 2 of i clears the name so the default preferences open, and bit 4 forces caching on.
     * E.g. preloadTargets passes 2 with cache true, which opens and caches the defaults.
     */
    public static SharedPreferences getPreferences$default(PreferencesManager this_, Context context, String targetPreferencesName, boolean cache, int i) {
        if ((i & 2) != 0) {
            targetPreferencesName = null;
        }
        if ((i & 4) != 0) {
            cache = true;
        }
        return this_.openPreferences(context, targetPreferencesName, cache);
    }

    /** Scopes by preferences name: a scoped file is stored as "name_scope", e.g. one per user. */
    public static final HashMap<String, String> scopesByName = new HashMap<>();

    /** The file name each cached named entry of preferencesByName was opened under. */
    private final HashMap<String, String> openedFileNames = new HashMap<>();

    /** Keeps the preferences named [name] per [scope] from now on (null or "" removes the scope). */
    public static synchronized void scopePreferences(String name, String scope) {
        if (scope == null || scope.isEmpty())
            scopesByName.remove(name);
        else
            scopesByName.put(name, scope);
    }

    /** The file name the preferences named [name] are stored under, with its scope. */
    public static synchronized String scopedName(String name) {
        // E.g. name "cart" with scope "42" gives "cart_42"; an unscoped or null name comes back
        // unchanged.
        String scope = name != null ? scopesByName.get(name) : null;
        return scope != null ? name + "_" + scope : name;
    }

    /** The preferences named [name] (the default ones for null), cached. */
    public static SharedPreferences getPreferences(Context context, String name) {
        return INSTANCE.openPreferences(context, name, true);
    }

    public static SharedPreferences getPreferences(Context context, String name, boolean cache) {
        return INSTANCE.openPreferences(context, name, cache);
    }

    public final synchronized SharedPreferences openPreferences(Context context, String targetPreferencesName, boolean cache) {
        SharedPreferences sharedPreferences;
        Intrinsics.checkNotNullParameter(context, "context");
        // The cached entry is used only when cache is true and it was opened under the current
        // scope. Otherwise a fresh lookup is made, and the map is updated only if cache is set.
        String fileName = scopedName(targetPreferencesName);
        // The null check also keeps fileName, which is null for the default preferences, from
        // being dereferenced.
        if (cache && preferencesByName.containsKey(targetPreferencesName)
                && (targetPreferencesName == null || fileName.equals(openedFileNames.get(targetPreferencesName)))) {
            return PreferencesKt.getPreferencesByName(targetPreferencesName);
        } else {
            // The application context keeps cached instances from holding on to a shorter-lived
            // context.
            Context applicationContext = context.getApplicationContext();
            if (targetPreferencesName != null) {
                // Mode 0 is Context.MODE_PRIVATE.
                sharedPreferences = applicationContext.getSharedPreferences(fileName, 0);
            } else {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            }
            // With cache false neither map changes, so later cached calls keep using the earlier
            // entry.
            if (cache) {
                Map map = preferencesByName;
                Intrinsics.checkNotNullExpressionValue(sharedPreferences, "sharedPreferences");
                map.put(targetPreferencesName, sharedPreferences);
                openedFileNames.put(targetPreferencesName, fileName);
            }
            Intrinsics.checkNotNullExpressionValue(sharedPreferences, "{\n                val ap…Preferences\n            }");
        }
        return sharedPreferences;
    }

    public final Set<String> getTargets() {
        // Reads the cached default preferences, so it throws unless they were opened first; a
        // missing key gives an empty set.
        SharedPreferences preferences = PreferencesKt.getDefaultPreferences(null, 1);
        int key_preference_targets = R.string.key_preference_targets;
        Set<String> emptySet = new HashSet<>();
        Set<String> stringSet = preferences.getStringSet(ResourceHelper.getString(key_preference_targets), emptySet);
        Intrinsics.checkNotNull(stringSet);
        return stringSet;
    }

    public final void setTargets(Set<String> value) {
        SharedPreferences defaultPreferences = PreferencesKt.getDefaultPreferences(null, 1);
        // Replaces the whole stored set and commits synchronously.
        PreferencesKt.putStringSet2(defaultPreferences, ResourceHelper.getString(R.string.key_preference_targets), value);
    }

    public static synchronized void preloadTargets(Context context) {
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "appContext");
        // Caches the default preferences first, because getTargets reads them from the cache.
        getPreferences$default(INSTANCE, appContext, null, true, 2);
        Iterator<String> iterator = INSTANCE.getTargets().iterator();
        while (iterator.hasNext()) {
            String target = iterator.next();
            // Each target is opened and cached under its current scope.
            INSTANCE.openPreferences(appContext, target, true);
        }
    }
}
