/*
 * Fills an alert with the font-rights layout and ties its checkbox to a shared flag. The checkbox
 * starts from the flag's current value. It is also stored in
 * importPdf.checkBox.confirmAllFontRights so other code can reach it. The positive and negative
 * buttons get CreateAccountAction and SignInAction, whose handlers do nothing.
 */
package com.dorderio.app.utilities

import org.jetbrains.anko.AlertBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.core.util.inflateLayout
import com.dorderio.invitations.R
import kotlin.jvm.internal.Ref
import app.callbacks2.ConfirmRightsCheckedListener

internal class ConfirmRightsDialogContent(private val confirmedAllRights: Ref.BooleanRef) : (AlertBuilder<*>, View) -> Unit {
    override fun invoke(b: AlertBuilder<*>, v: View) {
        // cb is null when the view is not a ViewGroup or the inflated layout has no CompoundButton
        // with that id, and the later safe calls then skip setup.
        val cb = (v as? ViewGroup)?.inflateLayout(R.layout.pdf_fonts_rights, true)?.findViewById<View>(R.id.cbConfirmedAllRights) as? CompoundButton
        // Stored even when null, which replaces any earlier reference.
        importPdf.checkBox.confirmAllFontRights.set(cb)
        cb?.isChecked = confirmedAllRights.element
        cb?.setOnCheckedChangeListener(ConfirmRightsCheckedListener(confirmedAllRights, 0))

        b.positiveButton(R.string.create_account, CreateAccountAction)
        b.negativeButton(R.string.sign_in, SignInAction)
    }
}
