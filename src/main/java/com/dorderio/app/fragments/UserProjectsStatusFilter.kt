/*
 * Predicate matching a campaign whose viewerUrlOrDefault, as a Project, equals the upload event's
 * uri. Items that are not Projects compare as null.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import app.model.Campaign
import app.model.FileUploadEvent

class UserProjectsStatusFilter(
    private val status: FileUploadEvent
) : (Campaign) -> Boolean {
    override fun invoke(_item: Campaign) =
        (_item as? Project)?.viewerUrlOrDefault == status.uri
}
