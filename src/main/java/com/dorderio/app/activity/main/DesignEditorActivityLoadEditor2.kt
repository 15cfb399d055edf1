/*
 * Shared String callback that ignores its argument and does nothing.
 */
package com.dorderio.app.activity.main

private class DesignEditorActivityLoadEditor2 : (String) -> Unit {
    companion object {
        val instance = DesignEditorActivityLoadEditor2()
    }

    override fun invoke(p1: String) {
    }
}
