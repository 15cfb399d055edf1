/*
 * Yields true only when the activity is neither finishing nor destroyed.
 */
package com.dorderio.app.utilities

import android.app.Activity

internal val IsActivityAlive2 = { activity: Activity, task: String -> !activity.isFinishing && !activity.isDestroyed }
