/*
 * Matches apps whose package name starts with debugPackageName. A null package name never matches.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.debugPackageName
import app.model.AppInfo

object CleanOurAdsDebugPackageFilter : (AppInfo) -> Boolean {
    override fun invoke(ai: AppInfo) = ai.packageName?.startsWith(debugPackageName) == true
}
