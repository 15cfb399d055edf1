/*
 * Matches apps whose package starts with "com.dorderio.", except the one resolved as
 * App.PDF_EDITOR. A null package never matches.
 */
package com.dorderio.app.utilities

import app.model.AppInfo

object CleanOurAdsComDorderioFilter : (AppInfo) -> Boolean {
    override fun invoke(ai: AppInfo) =
        ai.packageName?.startsWith("com.dorderio.") == true && ai.findApp() != App.PDF_EDITOR
}
