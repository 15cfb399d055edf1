package com.dorderio.core.preference

import android.view.View
import android.widget.EditText
import androidx.preference.EditTextPreferenceDialogFragmentCompat
import androidx.preference.ListPreferenceDialogFragmentCompat
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat

// The dialogs ToolbarPreferenceActivity opens for its dialog preferences. Each gets the
// preference's "key" argument and finds the preference through its target fragment.

/** Edits a text preference; the cursor starts at the end of the current value. */
class EditTextPreferenceDialog : EditTextPreferenceDialogFragmentCompat() {
    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        view.findViewById<EditText>(android.R.id.edit)?.let { it.setSelection(it.text?.length ?: 0) }
    }
}

/** Picks one value of a list preference. */
class ListPreferenceDialog : ListPreferenceDialogFragmentCompat()

/** Picks several values of a multi-select list preference. */
class MultiSelectListPreferenceDialog : MultiSelectListPreferenceDialogFragmentCompat()
