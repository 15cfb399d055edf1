/*
 * Hosts a preference screen inside a toolbar activity. A subclass supplies an XML resource id,
 * which onCreate passes to a nested PreferenceFragmentCompat, or reuses the restored fragment
 * found by tag. The fragment inflates that resource and later calls back onPreferencesReady, where
 * the subclass can look up preferences and wire click actions. A ToolbarScrollListener attached to
 * the fragment's RecyclerView is kept on the fragment, and the activity replays it when the
 * toolbar state refreshes. Edit text, list and multi-select preferences open the custom dialog
 * fragments instead of the library ones.
 */
package com.dorderio.core.activity

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.XmlRes
import androidx.preference.DialogPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.util.removeRecyclerScrollListener
import com.dorderio.core.view.CheckBox
import com.dorderio.core.view.CheckedTextView
import com.dorderio.core.view.RadioButton
import com.dorderio.core.view.Switch
import com.dorderio.core.view.TextView
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.invitations.R
import com.dorderio.core.preference.EditTextPreferenceDialog
import com.dorderio.core.preference.ListPreferenceDialog
import com.dorderio.core.preference.MultiSelectListPreferenceDialog
import com.dorderio.core.util.withArgs
import app.core.ToolbarScrollListener
import app.core.args
import app.display.string

abstract class ToolbarPreferenceActivity : ToolbarActivity() {

    companion object {
        const val NO_VALUE = 0
    }

    @XmlRes
    abstract fun getPreferencesXml(): Int

    /**
     * Set in onCreate; until then every lookup helper below returns null or does nothing.
     */
    var preferenceFragment: ToolbarPreferenceFragment? = null

    /**
     * The string resolved from titleRes is used as the preference key; a non-null title also
     * replaces the preference title and, for dialog preferences, the dialog title.
     */
    fun <T : Preference> findPreference(titleRes: Int, title: String? = null): T? {
        return preferenceFragment?.findPreference<T>(string(titleRes))?.also {
            if (title != null) {
                it.title = title

                if (it is DialogPreference)
                    it.dialogTitle = title
            }
        }
    }

    /**
     * Resolves titleRes to text and applies it as the title of the preference found by key.
     */
    fun <T : Preference> findPreferenceTitled(key: Int, titleRes: Int) = findPreference<T>(key, string(titleRes))

    fun setPreferenceClickAction(preference: Preference?, action: () -> Unit) {
        // Returning true marks the click as handled; a null preference is ignored.
        preference?.setOnPreferenceClickListener { action(); true }
    }

    fun removePreferenceSafely(group: PreferenceGroup, preference: Preference?) {
        // A null preference, such as one that findPreference failed to find, is skipped.
        if (preference != null) group.removePreference(preference)
    }

    abstract fun onPreferencesReady()

    override val layoutId: Int
        get() = R.layout.activity_container_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager
        // After a restore the fragment manager re-creates the fragment itself, so it is found by
        // tag instead of adding a second one; if the lookup returns null, a new fragment is
        // created.
        preferenceFragment = savedInstanceState?.let {
            fm.findFragmentByTag("PREFERENCE_FRAGMENT") as ToolbarPreferenceFragment?
        } ?: ToolbarPreferenceFragment().also {
            // Stored under "item", which onCreatePreferences reads back to inflate the XML.
            it.withArgs("item" to getPreferencesXml())
            fm.beginTransaction().add(R.id.container, it, "PREFERENCE_FRAGMENT").commit()
        }
    }

    /**
     * Falls back to the custom view implementations when the default factory didn't create the view.
     */
    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? = super.onCreateView(name, context, attrs) ?: when (name) {
        "EditText" -> TextInputEditText(this, attrs)

        // Compat variants of views
        "TextView" -> TextView(this, attrs)
        "RadioButton" -> RadioButton(this, attrs)
        "CheckBox" -> CheckBox(this, attrs)
        "CheckedTextView" -> CheckedTextView(this, attrs)
        "Switch" -> Switch(this, attrs)

        else -> null
    }

    override fun refreshToolbarState() {
        super.refreshToolbarState()

        // Ignore the scroll callback if the preference fragment finished destroying itself
        preferenceFragment?.let { it.scrollListener?.onScrolled(it.view?.findViewById<View>(R.id.recycler_view) as? RecyclerView ?: return, 0, 0) }
    }

    class ToolbarPreferenceFragment : PreferenceFragmentCompat() {
        
        /**
         * Set in onCreateRecyclerView and shared with the activity's refreshToolbarState.
         */
        var scrollListener: RecyclerView.OnScrollListener? = null
        
        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)

            (activity as ToolbarPreferenceActivity).onPreferencesReady()
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(args.getInt("item"))
        }

        override fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup, savedInstanceState: Bundle?): RecyclerView {
            return super.onCreateRecyclerView(inflater, parent, savedInstanceState).apply {
                // Item and layout animations are both switched off for the list.
                itemAnimator = null
                layoutAnimation = null
                ToolbarScrollListener(this@ToolbarPreferenceFragment).let {
                    addOnScrollListener(it)
                    it.onScrolled(this, 0, 0) // Apply the initial scroll state now
                    scrollListener = it
                }
            }
        }

        override fun onDestroyView() {
            // Runs before super so the view and its RecyclerView can still be found for removal.
            removeRecyclerScrollListener(view?.findViewById<View>(R.id.recycler_view) as? RecyclerView, scrollListener)

            super.onDestroyView()
        }

        override fun onDisplayPreferenceDialog(preference: Preference) {
            // The activity callback gets the first chance; if it returns true, or a dialog with
            // the library tag is already showing, handling passes to super.
            if (
                (activity as? PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback)?.onPreferenceDisplayDialog(this, preference) != true &&
                parentFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") == null
            ) {
                when (preference) {
                    is EditTextPreference -> EditTextPreferenceDialog()
                    is ListPreference -> ListPreferenceDialog()
                    is MultiSelectListPreference -> MultiSelectListPreferenceDialog()
                    else -> {
                        // Other preference types keep the library dialog, and the shared show step
                        // is skipped.
                        super.onDisplayPreferenceDialog(preference)
                        return
                    }
                }.also {
                    // Each dialog is told which preference to edit by its key, with this fragment
                    // as target.
                    it.withArgs("key" to preference.key)
                    it.setTargetFragment(this, 0)
                    // Reusing the library tag lets the check above spot any dialog that is already
                    // open, from either source.
                    it.show(parentFragmentManager, "androidx.preference.PreferenceFragment.DIALOG")
                }
            } else {
                super.onDisplayPreferenceDialog(preference)
            }
        }
    }
}
