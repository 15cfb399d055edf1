/*
 * Records an email share on the owning dialog when invoked.
 */
package com.dorderio.app.utilities

import app.callbacks2.ShareYourLoveDialog

class ShareYourLoveEmailAction(val owner: ShareYourLoveDialog) : () -> Unit {
    override fun invoke() {
        owner.recordShare("email")
    }
}
