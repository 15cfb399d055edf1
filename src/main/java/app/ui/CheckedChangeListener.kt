/*
 * Checked-change handler. Kind 0 drives the project's public switch, where unchecking it also
 * clears team sharing before the buttons refresh, so team sharing never stays on for a private
 * project. Any other kind copies the checked state into a shared BooleanRef.
 */
package app.ui

import android.widget.CompoundButton
import com.dorderio.app.activity.main.ProjectSettingsActivity
import kotlin.jvm.internal.Ref

class CheckedChangeListener(val target: Any, val kind: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (kind) {
            0 -> with(target as ProjectSettingsActivity) {
                isPublic = isChecked
                if (!isPublic)
                    isTeamShared = false
                updatePrivacyButtons()
            }
            else -> with(target as Ref.BooleanRef) {
                element = isChecked
            }
        }
    }
}
