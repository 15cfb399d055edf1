/*
 * Asks for the password of a PDF whose path arrives as itemName and stores it encrypted in prefs
 * under a key built from that path. If a conversion is already recorded for the path, the PDF
 * conversion service is started; otherwise the PDF is imported from the path behind a progress
 * dialog. Closing the password dialog without importing returns RESULT_OK and finishes, and a
 * cancel event for the same path also closes the screen.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import app.display.formatString
import app.display.putString
import org.jetbrains.anko.intentFor
import com.dorderio.app.utilities.setErrorRes
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.network.PdfConvertService
import app.core.encrypt
import com.dorderio.app.utilities.importPdfFromPath
import com.dorderio.app.utilities.prefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.showEditTextDialogRes
import com.dorderio.core.util.startServiceCompat
import com.dorderio.invitations.R

class PdfPasswordActivity : ToolbarActivity() {
    companion object {
        @Suppress("unused")
        const val defaultFlag = 0
    }

    override val layoutId get() = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.enter_password)

        // The path doubles as the key suffix for both prefs entries and, through its hashCode, as
        // the match for cancel events.
        val path = itemName

        if (path == null || path.isEmpty())
            return finish()

        // Set once an import starts, so dismissing the password dialog no longer finishes the
        // activity while the import runs.
        var importing = false

        showEditTextDialogRes(
            titleRes = R.string.enter_password,
            hintRes = R.string.password, messageRes = null,
            inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD,
            onInit = {
                if (itemIndex == FileAction.REENTER_PASSWORD.ordinal)
                    it.setErrorRes(R.string.wrong_password)
            },
            onSubmit = { password ->
                if (password.isEmpty())
                    R.string.please_specify
                else {
                    prefs.putString("prefsKeyPdfPasswordForPath_$path", password.encrypt())

                    if (prefs.contains("prefsKeyPdfConversionForPath_$path")) {
                        val intent = intentFor<PdfConvertService>("item" to path).setData(null)
                        startServiceCompat(intent)
                    } else {
                        importing = true

                        showProgressMessage(formatString(R.string.trying_to_read_s, "PDF"))
                        // Dismissing the progress dialog closes the activity until the import
                        // callback removes this listener.
                        progressDialog?.setOnDismissListener { finish() }

                        importPdfFromPath(path) {
                            progressDialog?.setOnDismissListener(null)
                        }
                    }

                    null
                }
            }
        )?.setOnDismissListener {
            // Without an import in progress, closing the dialog ends the screen with RESULT_OK,
            // including after the conversion service was started.
            if (!importing) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdUseCreditCancelled" -> {
                val itemName = itemName

                // A cancel event counts only when its number equals the hashCode of this screen's
                // path.
                if (itemName != null && itemName.isNotEmpty() && event.number == itemName.hashCode())
                    finish()
            }
        }
    }
}
