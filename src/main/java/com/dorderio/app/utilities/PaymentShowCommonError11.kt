/*
 * Translate action: copies the error message to the clipboard, then opens Google Translate with
 * the source language auto-detected and the target set to the current locale's language, with the
 * message URL-encoded as UTF-8.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.invitations.R
import app.core.copyToClipboard
import app.core.openUrl
import java.net.URLEncoder

internal class PaymentShowCommonError11(private val listener: PaymentHandler, private val message: String) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        listener.toolbarActivity?.copyToClipboard(message, R.string.text_copied_to_clipboard, R.string.error)
        listener.toolbarActivity?.openUrl("https://translate.google.com/?sl=auto&tl=${currentLocale.language}&text=${URLEncoder.encode(message, "utf-8")}&op=translate")
    }
}
