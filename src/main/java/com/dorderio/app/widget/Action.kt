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
    val projectFilter: (Project, JSONObject, Boolean) -> Boolean = ActionNoProject,
    @get:JvmName("d") val postFilter: (ScheduledPost) -> Boolean = ActionNoPost,
    private val perPage: Boolean = false,
    private val perProject: Boolean = true
) : OptionItem {
    IMPORT(R.string.import_and_edit, R.drawable.ic_picture_as_pdf_24dp, ActionImportableRawPdf),
    EDIT(R.string.edit, R.drawable.ic_edit_24dp, ActionEditable),
    VIEW(R.string.view, null, ActionNotPdf),
    VIEW_ANNOTATE_SIGN(R.string.view_annotate_sign, R.drawable.ic_edit_24dp, ActionPdf),
    RESIZE(R.string.resize, null, ActionPageResizeEnabled, perPage = true, perProject = false),
    CHANGE_TEMPLATE(R.string.change_template, null, ActionNotRawPdf, perPage = true, perProject = false),
    DUPLICATE(R.string.action_duplicate, R.drawable.ic_content_copy_24dp, ActionOwnNotRawPdf),
    MERGE(R.string.merge_pdfs, R.drawable.ic_call_merge_24dp, ActionPdfOrDorderioNoApp),
    SPLIT(R.string.split_pdf, R.drawable.ic_call_split_24dp, ActionMultiPageRawPdf),
    CONVERT(R.string.convert, null, ActionConvertible),
    EXPORT(R.string.export, null, ActionNotFreeRawPdf, perPage = true),
    DOWNLOAD(R.string.download, null, ActionDownloadable, perPage = true),
    SHARE(R.string.share, R.drawable.ic_share_24dp, ActionFileShareable, perPage = true),
    SCHEDULE(R.string.schedule_post, R.drawable.ic_send_24dp, Action12, perPage = true),
    ORDER_PRINT(R.string.order_print, null, Action15, perPage = true),
    PRINT(R.string.print, null, Action16, perPage = true),
    TEAM_UP(R.string.invite, null, ActionCanShare),
    SETTINGS(R.string.project_settings, null, ActionNotArchivable),
    ARCHIVE(R.string.archive, null, ActionArchivable),
    DELETE(R.string.action_delete, R.drawable.ic_delete_24dp, ActionAnyProject),
    EDIT_POST(R.string.edit_post, R.drawable.ic_edit_24dp, ActionEditPostNoProject, ActionEditPostAnyPost, perProject = false),
    DUPLICATE_POST(R.string.action_duplicate, R.drawable.ic_content_copy_24dp, ActionDuplicatePostNoProject, ActionDuplicatePostAnyPost, perProject = false),
    POST_NOW(R.string.post_now, R.drawable.ic_send_24dp, ActionPostNowNoProject, ActionPendingPost, perProject = false),
    DELETE_POST(R.string.action_delete, R.drawable.ic_delete_24dp, ActionNoProject, ActionDeletePostAnyPost, perProject = false);

    fun showPerPage(): Boolean = perPage

    fun showPerProject(): Boolean = perProject

    fun condition(): (Project, JSONObject?, Boolean) -> Boolean = { project, restrictions, forPage ->
        projectFilter(project, restrictions ?: JSONObject(), forPage)
    }

    fun condition(project: Project, restrictions: JSONObject?, forPage: Boolean): Boolean = condition()(project, restrictions, forPage)
}
