/*
 * Requires the company flow and the assets_manage feature, plus no brand kit context; contexts
 * that aren't hosts count as having none.
 */
package com.dorderio.app.widget

import android.content.Context
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isFeatureEnabled

val VideoActionWorkspaceNoBrandKit = { _: VideoProject, context: Context -> isCompanyFlow && isFeatureEnabled("assets_manage") && (context as? VideoAction.VideoActionHost)?.brandKitContext == null }
