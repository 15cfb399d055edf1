package com.dorderio.app.fragments

import com.dorderio.app.model.ProjectFolder

/** Deletes the folder once its removal is confirmed. */
class ProjectFoldersOptionsCallback(private val folders: ProjectFolders, private val folder: ProjectFolder) : () -> Unit {
    override fun invoke() = folders.deleteFolder(folder)
}
