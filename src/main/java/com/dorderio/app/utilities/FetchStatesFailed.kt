/*
 * Reports a failed states fetch by passing null.
 */
package com.dorderio.app.utilities

import android.content.Context

class FetchStatesFailed(private val callback: (Map<String, String>?) -> Unit) : (Context) -> Unit {

    override fun invoke(it: Context) {
        callback(null)
    }
}
