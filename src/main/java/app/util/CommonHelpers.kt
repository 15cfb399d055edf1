package app.util

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import kotlin.math.roundToInt

object CommonHelpers {
    /** The platform's progress dialog, shown; [onCancel] makes it cancelable. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun progressDialog(context: Context, indeterminate: Boolean, message: String?, heading: String?, onCancel: DialogInterface.OnCancelListener?): ProgressDialog =
        ProgressDialog(context).apply {
            isIndeterminate = indeterminate
            if (!indeterminate) setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setMessage(message)
            setTitle(heading)
            setCancelable(onCancel != null)
            setOnCancelListener(onCancel)
            show()
        }

    @JvmStatic
    fun roundToInt(value: Double): Int = value.roundToInt()
}
