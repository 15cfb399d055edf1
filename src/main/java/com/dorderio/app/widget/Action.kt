package com.dorderio.app.widget

import app.model.ScheduledPost
import com.dorderio.app.model.Project
import com.dorderio.core.fragment.OptionItem
import com.dorderio.invitations.R
import org.json.JSONObject

/**
 * The options of a project (ProjectOptions) and of a scheduled post (ScheduledPostOptionsFragment),
 * listed in declaration order. [projectFilter] tells whether a project offers the option, given the
 * restrictions of its template and whether it is offered for one page; [postFilter] the same for a
 * scheduled post.
 */
enum class Action(
    override val titleId: Int,
    override val iconId: Int? = null,
    val projectFilter: (Project, JSONObject, Boolean) -> Boolean = Action8,
    @get:JvmName("d") val postFilter: (ScheduledPost) -> Boolean = Action2,
    private val perPage: Boolean = false,
    private val perProject: Boolean = true
) : OptionItem {
    IMPORT(R.string.import_and_edit, R.drawable.ic_picture_as_pdf_24dp, Action6),
    EDIT(R.string.edit, R.drawable.ic_edit_24dp, Action19),
    VIEW(R.string.view, null, Action3),
    VIEW_ANNOTATE_SIGN(R.string.view_annotate_sign, R.drawable.ic_edit_24dp, Action5),
    RESIZE(R.string.resize, null, Action4, perPage = true, perProject = false),
    CHANGE_TEMPLATE(R.string.change_template, null, Action21, perPage = true, perProject = false),
    DUPLICATE(R.string.action_duplicate, R.drawable.ic_content_copy_24dp, Action26),
    MERGE(R.string.merge_pdfs, R.drawable.ic_call_merge_24dp, Action13),
    SPLIT(R.string.split_pdf, R.drawable.ic_call_split_24dp, Action14),
    CONVERT(R.string.convert, null, Action7),
    EXPORT(R.string.export, null, Action10, perPage = true),
    DOWNLOAD(R.string.download, null, Action17, perPage = true),
    SHARE(R.string.share, R.drawable.ic_share_24dp, Action18, perPage = true),
    SCHEDULE(R.string.schedule_post, R.drawable.ic_send_24dp, Action12, perPage = true),
    ORDER_PRINT(R.string.order_print, null, Action15, perPage = true),
    PRINT(R.string.print, null, Action16, perPage = true),
    TEAM_UP(R.string.invite, null, Action20),
    SETTINGS(R.string.project_settings, null, Action30),
    ARCHIVE(R.string.archive, null, Action29),
    DELETE(R.string.action_delete, R.drawable.ic_delete_24dp, Action1),
    EDIT_POST(R.string.edit_post, R.drawable.ic_edit_24dp, Action22, Action23, perProject = false),
    DUPLICATE_POST(R.string.action_duplicate, R.drawable.ic_content_copy_24dp, Action24, Action25, perProject = false),
    POST_NOW(R.string.post_now, R.drawable.ic_send_24dp, Action27, Action9, perProject = false),
    DELETE_POST(R.string.action_delete, R.drawable.ic_delete_24dp, Action8, Action28, perProject = false);

    fun showPerPage(): Boolean = perPage

    fun showPerProject(): Boolean = perProject

    fun condition(): (Project, JSONObject?, Boolean) -> Boolean = { project, restrictions, forPage ->
        projectFilter(project, restrictions ?: JSONObject(), forPage)
    }

    fun condition(project: Project, restrictions: JSONObject?, forPage: Boolean): Boolean = condition()(project, restrictions, forPage)
}
