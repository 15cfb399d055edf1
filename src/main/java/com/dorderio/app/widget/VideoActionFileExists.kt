/*
 * True when the project's assembled output file, resolved through the context, already exists.
 */
package com.dorderio.app.widget

import android.content.Context
import com.dorderio.app.model.VideoProject

inline val VideoActionFileExists: (VideoProject, Context) -> Boolean
    get() = { it, context ->
        it.getOutputFile(context, it.assembledFileExtension).exists()
    }
