/*
 * Finds scheduled posts whose design was edited after the post was last modified. If none are
 * found, the page is unloaded; otherwise ProjectScheduleComparisonActivity is launched for a
 * result, with the project and those posts as JSON. A null project skips the check and unloads at
 * once.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Cache
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toJsonWithType
import app.model.ScheduledPost
import com.dorderio.app.utilities.launchForResult
import app.ui.SubmitItemListToken
import java.util.Date

internal class CheckAffectedScheduledPosts(private val editor: DesignEditorActivity) : (Set<ScheduledPost>?) -> Unit {

  override fun invoke(affectedIds: Set<ScheduledPost>?) {
    if (editor.project == null) {
      editor.unloadPage()
      return
    }

    val now = Date()

    // Without a given set, cached posts of this project not yet posted and with a future time
    // are checked.
    val affected = (affectedIds?.toList() ?: Cache.scheduledPosts?.filter { s ->
      s.projectId == editor.projectId && !s.isPublished && s.times.any { it.after(now) }
    })?.filter { s ->
      editor.editedDesignIds.contains(s.designId) && s.modified < (editor.project!!.pages.find { it.id == s.designId }?.lastMod ?: 0L)
    }

    // This covers both a missing cache and an empty list. A post is kept only if its design is in
    // editedDesignIds and its modified time is below the page's lastMod. For example, a post
    // modified at 100 is kept for a page with lastMod 150, while a missing page counts as lastMod
    // 0 and is never kept.
    if (affected.isNullOrEmpty())
      editor.unloadPage()
    else {
      launchForResult(
        editor,
        ProjectScheduleComparisonActivity::class.java,
        DesignEditorActivity.REQUEST_SCHEDULE_COMPARISON,
        arrayOf(
          "argProject" to editor.project!!.toJsonString(),
          "item" to affected.toJsonWithType(SubmitItemListToken())
        )
      )
    }
  }
}
