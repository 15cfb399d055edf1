/*
 * Lets other code trigger the invite button's click listener in code, as if the user had tapped
 * it.
 */
package com.dorderio.app.activity.main

internal class AddUserViewHolderInviteClick(private val holder: TeamActivity.AddUserViewHolder) : Function0<Unit> {
    override fun invoke() {
        holder.inviteButton.callOnClick()
    }
}
