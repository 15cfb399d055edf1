/*
 * Passes a previously found Language, possibly null, to the callback.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Language

class FetchLanguageOnSuccess(private val callback: (Language?) -> Unit, private val thisRun: Language?) : (Context) -> Unit {

    override fun invoke(it: Context) {
        callback(thisRun)
    }
}
