package com.dorderio.app.activity.main

/**
 * Stateless no-op, so one shared instance serves every caller.
 */
internal object LoadEditorUrlIgnored : (String) -> Unit {
    override fun invoke(it: String) {
        // The URL is not needed here
    }
}
