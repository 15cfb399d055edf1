package app.callbacks2

import android.widget.CompoundButton
import kotlin.jvm.internal.Ref

/** [variant] tells apart the check boxes sharing this listener, which all behave alike. */
class ConfirmRightsCheckedListener(
    private val confirmedAllRights: Ref.BooleanRef,
    @Suppress("UNUSED_PARAMETER") variant: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Mirrors the box into the shared flag, so unchecking clears it again.
        confirmedAllRights.element = isChecked
    }
}
