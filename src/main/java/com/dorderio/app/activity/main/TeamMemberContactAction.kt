/*
 * Runs when the contact button is pressed and opens a plain-text ACTION_SEND email to a team
 * member. The email carries a subject adjusted to the app flavor, the member's invite link as its
 * body, and their address when one is known.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.content.Intent
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isVideoFlavor
import com.dorderio.invitations.R
import app.model.TeamMember
import kotlin.jvm.internal.Lambda
import app.display.getString

internal class TeamMemberContactAction(
    private val item: TeamMember,
    private val activity: TeamActivity
) : Lambda<Unit>(1), (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/plain"
        val subject = getString(R.string.your_invitation_to_join_dorderio)
        // On other flavors, "Dorderio" in the subject is replaced, ignoring case, by that flavor's
        // app name; any other flavor keeps the word.
        emailIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            if (
                !isDorderioFlavor()
            )
                subject.replace(
                    "Dorderio",
                    when {
                        isPdfFlavor() -> getString(R.string.app_pdf_editor)
                        isVideoFlavor() -> getString(R.string.app_video_editor)
                        else -> "Dorderio"
                    },
                    true
                )
            else subject
        )
        emailIntent.putExtra(
            Intent.EXTRA_TEXT,
            item.inviteLink
        )
        // EXTRA_EMAIL takes a String array, so the single address is wrapped in one. A null email
        // adds no recipient.
        item.email?.let { emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(it)) }
        // The intent is started directly rather than through Intent.createChooser.
        activity.startActivity(emailIntent)
    }
}
