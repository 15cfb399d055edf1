/*
 * Dismiss listener that calls rateExperience.skipFeedback(requestCode) only if the shared skipped
 * flag is true when the dialog closes; the Ref lets the flag be set after construction.
 */
package app.onboarding

import android.content.DialogInterface
import com.dorderio.app.fragments.tour.RateExperience
import kotlin.jvm.internal.Ref

class RateExperienceDismissListener(
  val skipped: Ref.BooleanRef,
  val rateExperience: RateExperience,
  val requestCode: Int
) :
  DialogInterface.OnDismissListener {

  override fun onDismiss(dialog: DialogInterface) {
    with(skipped) { if (element) rateExperience.skipFeedback(requestCode) }
  }
}
