/*
 * Delivers a fetched state map to the callback unchanged.
 */
package com.dorderio.app.utilities

import android.content.Context

class FetchStatesOnSuccess(private val callback: (Map<String, String>?) -> Unit, private val thisRun: Map<String, String>) : (Context) -> Unit {

    override fun invoke(it: Context) {
        callback(thisRun)
    }
}
