/*
 * When the dialog is dismissed, clears the heavy-processing flag, which the creator shares by
 * reference.
 */
package app.editor

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class HeavyProcessingDismissListener(private val heavyProcessing: Ref.BooleanRef) : DialogInterface.OnDismissListener {
  override fun onDismiss(di: DialogInterface?) {
    heavyProcessing.element = false
  }
}
