package com.dorderio.app.utilities.editor

/** The editor feature switches, for callers that name them through the file. */
object EditorPickers {
    fun isEditorFeatureEnabled(key: String): Boolean = com.dorderio.app.utilities.editor.isEditorFeatureEnabled(key)
}
