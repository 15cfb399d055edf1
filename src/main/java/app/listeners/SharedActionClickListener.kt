/*
 * Holds three shared click listeners, built in the companion, that differ only by kind. Kind 0
 * expands or collapses an FAQ row. Kind 1 posts the cmdStartBleedCheck event, and any other kind
 * posts cmdFabPressed; both events are posted with 0.
 */
package app.listeners

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dorderio.app.model.Event
import com.dorderio.invitations.R

class SharedActionClickListener(val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // Toggles the FAQ answer and its divider
                val help = v as ViewGroup

                // The clicked view must have a ViewGroup as its first child whose children 0, 2
                // and 3 are the icon, the divider and the answer; any other layout throws here.
                val cell = help.getChildAt(0) as ViewGroup

                val ivMinimizeGroup = cell.getChildAt(0) as ImageView
                val vFaqDivider = cell.getChildAt(2)
                val tvFaqAnswer = cell.getChildAt(3)

                // The answer's current visibility decides the direction, and the divider and icon
                // are set to match it.
                if (tvFaqAnswer.visibility == View.VISIBLE) {
                    vFaqDivider.visibility = View.GONE
                    tvFaqAnswer.visibility = View.GONE
                    ivMinimizeGroup.setImageResource(R.drawable.ic_add_24dp)
                } else {
                    vFaqDivider.visibility = View.VISIBLE
                    tvFaqAnswer.visibility = View.VISIBLE
                    ivMinimizeGroup.setImageResource(R.drawable.ic_remove_24dp)
                }
            }
            1 -> {
                Event("cmdStartBleedCheck").post(0)
            }
            else -> {
                Event("cmdFabPressed").post(0)
            }
        }
    }

    /**
     * These instances hold no per-view state, so the same object can be attached to many views.
     */
    companion object {
        @JvmField
        val faqToggle = SharedActionClickListener(0)
        @JvmField
        val startBleedCheck = SharedActionClickListener(1)
        @JvmField
        val fabPressed = SharedActionClickListener(2)
    }
}
