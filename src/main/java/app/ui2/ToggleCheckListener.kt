/*
 * Dispatches a checked change by kind. Kind 0 writes a shared boolean, 1 shows the extra field on
 * the projects setup screen or hides and unfocuses it, and any other kind invokes target as a
 * (Boolean) -> Unit callback.
 */
package app.ui2

import android.view.View
import android.widget.CompoundButton
import com.dorderio.app.fragments.tour.SetupProjects
import com.dorderio.core.view.TextInputEditText
import kotlin.jvm.internal.Ref
import com.dorderio.invitations.R

class ToggleCheckListener(
    val target: Any,
    val kind: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(cb: CompoundButton, isChecked: Boolean) {
        // The suppression covers the function-type cast, which erasure cannot verify at runtime.
        @Suppress("UNCHECKED_CAST") when (kind) {
            0 -> (target as Ref.BooleanRef).element = isChecked
            1 -> (target as SetupProjects).apply {
                (findCachedViewById(R.id.etOther) as TextInputEditText).visibility = if (isChecked) View.VISIBLE else View.GONE

                if (!isChecked)
                    (findCachedViewById(R.id.etOther) as TextInputEditText).clearFocus()
            }
            else -> (target as ((Boolean) -> Unit)).invoke(isChecked)
        }
    }
}
