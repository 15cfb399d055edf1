/*
 * Routes a switch's checked change by the integer kind and casts target to the type that kind
 * expects. Kind 0 writes a shared flag, 1 forwards to select-all, 2 shows or hides the extra text
 * field, and 3 turns off and disables the password switch while checked, clearing the password
 * text. Any other kind treats target as a preference.
 */
package app.ui2

import android.view.View
import android.widget.CompoundButton
import com.dorderio.app.fragments.create.FormatOrder
import com.dorderio.app.fragments.tour.SetupBusiness
import com.dorderio.core.preference.SwitchPreference
import com.dorderio.core.view.Switch
import com.dorderio.core.view.TextInputEditText
import app.callbacks2.ExportRawPdfDialog
import kotlin.jvm.internal.Ref
import com.dorderio.invitations.R

class SwitchCheckListener(
    val target: Any,
    val kind: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(cb: CompoundButton, isChecked: Boolean) {
        when (kind) {
            // If kind and target type do not match, the cast throws ClassCastException.
            0 -> (target as Ref.BooleanRef).element = isChecked
            1 -> (target as FormatOrder).onSelectAllChecked(cb, isChecked)
            2 -> (target as SetupBusiness).apply {
                (findCachedViewById(R.id.etOther) as TextInputEditText).visibility = if (isChecked) View.VISIBLE else View.GONE

                if (!isChecked)
                    (findCachedViewById(R.id.etOther) as TextInputEditText).clearFocus()
            }
            3 -> (target as ExportRawPdfDialog).apply {
                if (isChecked) {
                    (findCachedView(R.id.sSetPassword) as Switch).isChecked = false
                    (findCachedView(R.id.etPassword) as TextInputEditText).setText(null)
                }

                (findCachedView(R.id.sSetPassword) as Switch).isEnabled = !isChecked
            }
            else -> (target as SwitchPreference).let {
                // The new state is stored only if the preference's change listener accepts it.
                if (it.callChangeListener(isChecked))
                    it.isChecked = isChecked
            }
        }
    }
}
