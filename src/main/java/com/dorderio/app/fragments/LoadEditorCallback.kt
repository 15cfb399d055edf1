/*
 * Runs once a project is ready for the editor. It decides whether the requested start page is
 * kept, then calls Templates.loadEditorForProjectAndSetFormatAndParams. startAtPage and templateId
 * are Ref boxes, so clearing startAtPage here is visible to their other holders.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import kotlin.jvm.internal.Ref
import app.model.Format
import app.model.SizeHolder
import org.json.JSONObject

internal class LoadEditorCallback(
    private val templates: Templates,
    private val restrictions: JSONObject,
    private val startAtPage: Ref.ObjectRef<Int?>,
    private val position: Int,
    private val item: SizeHolder,
    private val itemView: View,
    private val format: Format?,
    private val previewOverrideUrl: String?,
    private val blankTemplateOrGrid: Boolean,
    private val templateId: Ref.ObjectRef<Long?>,
    private val editorParams: JSONObject?,
    private val useCreditStartingOnPage: Int?
) : (Project?, String, Long) -> Unit {
    override fun invoke(localProject: Project?, projectId: String, newTemplateId: Long) {
        if (templates.flow == PickTemplateFlow.CREATE) {
            // In the CREATE flow the start page is kept only if page order can change, the
            // restriction allows function_change_page_order, and the project has fewer than two
            // pages (a null project counts as zero). Every other flow clears it.
            if (!(templates.canChangePageOrder && restrictions.getBooleanOrTrue("function_change_page_order") && (localProject?.pages?.size ?: 0) < 2))
                startAtPage.element = null
        } else
            startAtPage.element = null

        // Editor params are passed only for a blank template or grid, or when templateId is set.
        // Credit refs are requested whenever useCreditStartingOnPage is non-null.
        templates.loadEditorForProjectAndSetFormatAndParams(
            position = position,
            item = item,
            itemView = itemView,
            format = format,
            previewOverride = false,
            localProject = localProject,
            previewOverrideUrl = previewOverrideUrl,
            blankProjectOrGrid = blankTemplateOrGrid,
            useParams = if (blankTemplateOrGrid || templateId.element != null) editorParams else null,
            projectCacheKey = projectId,
            startAtPage = startAtPage.element,
            newTemplateId = newTemplateId,
            setOrIntegrateCreditRefs = useCreditStartingOnPage != null
        )
    }
}
