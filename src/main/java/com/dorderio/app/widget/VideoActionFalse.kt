/*
 * Predicate that rejects every project and context, always returning false.
 */
package com.dorderio.app.widget

import android.content.Context
import com.dorderio.app.model.VideoProject

inline val VideoActionFalse: (VideoProject, Context) -> Boolean
    get() = { _, _ -> false }
