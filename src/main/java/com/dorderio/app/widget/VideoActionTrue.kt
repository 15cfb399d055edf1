/*
 * Predicate that accepts every project and context, always returning true.
 */
package com.dorderio.app.widget

import android.content.Context
import com.dorderio.app.model.VideoProject

inline val VideoActionTrue: (VideoProject, Context) -> Boolean
    get() = { _, _ -> true }
