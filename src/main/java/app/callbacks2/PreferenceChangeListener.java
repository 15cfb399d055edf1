/*
 * Passes each new preference value to the callback and returns true, so the preference always
 * accepts and stores the change.
 */
package app.callbacks2;

import androidx.preference.Preference;

import kotlin.jvm.functions.Function1;

public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public final Function1 callback;

    public PreferenceChangeListener(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        callback.invoke(newValue);
        return true;
    }
}
