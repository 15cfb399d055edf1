package com.dorderio.app.model

import app.model.Design
import com.google.gson.annotations.SerializedName

/**
 * The template that a restricted project's pages come from, with the project it belongs to.
 */
class RestrictedTemplate : Design() {
    @SerializedName("project_id")
    var projectId = 0L

    /** Whether it restricts a project: it was loaded for one. */
    fun isRestricted() = projectId != 0L
}
