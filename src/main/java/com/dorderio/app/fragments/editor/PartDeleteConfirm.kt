package com.dorderio.app.fragments.editor

import android.content.DialogInterface

internal class PartDeleteConfirm(private val parts: VideoParts, private val position: Int) : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        val project = parts.videoProject
        // position includes the headers, so headerCount is subtracted to reach the project index.
        project.removePart(position - parts.headerCount)
    }
}
