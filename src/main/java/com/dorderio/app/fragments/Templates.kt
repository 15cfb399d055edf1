package com.dorderio.app.fragments

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.display.ScreenProvider
import app.dialogs.ServerUrls
import app.model.Design
import app.model.DesignTemplate
import app.model.Format
import app.model.PaginationData
import app.model.SizeHolder
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Project
import com.dorderio.app.model.addToCache
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.model.getVersionedEndpoint
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.activeCompanyKey
import com.dorderio.app.utilities.companyIdForApi
import com.dorderio.app.utilities.fetchCredit
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.loadProject
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.showSignUpPrompt
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.getPicasso
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONObject

/**
 * The templates of a format ("argLayoutFormat"), page by page from the backend. Picking one
 * creates a design from it (spending credits for a premium template when needed) and opens it in
 * the editor; "argPickTemplateFlowType" tells a new design from a page added or changed.
 */
open class Templates : PaginatedRecyclerScreenFragment<SizeHolder>() {

    companion object {
        private const val PAGE_SIZE = 20

        /** Creates the design once credit and expenses are loaded; an error stops the flow. */
        @JvmStatic
        fun handleTemplateCredits(
            creditLoaded: Ref.BooleanRef, expensesLoaded: Ref.BooleanRef, templates: Templates, error: Ref.BooleanRef,
            item: SizeHolder?, view: View, position: Int, restrictions: JSONObject, format: Format?, ownedTemplatesHaveChanged: Ref.BooleanRef
        ) {
            if (!creditLoaded.element || !expensesLoaded.element)
                return
            templates.setLoadingState(View.GONE)
            val template = item as? DesignTemplate ?: return
            if (error.element) {
                templates.showRequestError()
                return
            }
            templates.createProjectFromTemplate(position, template.id, template.format, true, template.getCreditCost(format), restrictions) { project, projectId, _ ->
                templates.loadEditorForProjectAndSetFormatAndParams(position, template, view, format, false, project, null, false, null, projectId, null, template.id, true)
            }
        }
    }

    /** Loads a preview into the cache; kept here because Picasso holds its targets weakly. */
    open inner class PreloadTarget @JvmOverloads constructor(val template: SizeHolder, val url: String, val fallbackUrl: String? = null) : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            preloadTargets.remove(url)
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            preloadTargets.remove(url)
            fallbackUrl?.let { fallback ->
                val target = PreloadTarget(template, fallback)
                preloadTargets[fallback] = target
                getPicasso().load(fallback).priority(Picasso.Priority.LOW).into(target)
            }
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) = Unit
    }

    open inner class TemplateViewHolder(v: View) : BaseItemHolder(v, true) {
        val imageView: ImageView = v.findViewById(R.id.ivImage)!!

        override fun bindItem(position: Int, item: SizeHolder) {
            val template = item as? DesignTemplate ?: return
            TemplateViewHolderLoadPreview(this, this@Templates, restrictedTemplate as? RestrictedTemplate, position, format, template).invoke()
        }
    }

    /** A template shown by a web view instead of an image. */
    abstract inner class TemplateBaseViewHolder(val webView: View, v: View) : BaseItemHolder(v, true) {
        abstract fun bind(position: Int, template: DesignTemplate?, d: Design?, f: Format?)

        override fun bindItem(position: Int, item: SizeHolder) = bind(position, item as? DesignTemplate, item as? Design, format)
    }

    override val screen: ScreenProvider
        get() = getScreen2()

    open fun getScreen2(): ScreenProvider = Screen.TEMPLATES

    var format: Format? = null
    var project: Project? = null
    var restrictedTemplate: Design? = null
    var restrictions = JSONObject()
    var flow = PickTemplateFlow.CREATE

    var pendingTemplateId: Long? = null
    var retriedTemplateId: Long? = null
    var selectedTemplateId: Long? = null
    var retriedConnection = false

    val recyclerPagination = PaginationData()

    val preloadTargets = HashMap<String, PreloadTarget>()
    var hasStartedPreloadingThumbs = false
    var enableScrollCallbacks = true

    val isShowing: Boolean
        get() = isVisible

    /** The Picasso tag of this list's previews. */
    val imageTag: String
        get() = defaultCacheKey

    /** Pages may be reordered in the editor unless the restrictions say otherwise. */
    val canChangePageOrder: Boolean
        get() = restrictions.optBoolean("function_change_page_order", true)

    var cachedItems: List<SizeHolder>
        get() = items
        set(value) = setCachedItems(value)

    fun hasRestrictedTemplate() = restrictedTemplate != null

    var searchQuery = ""

    val itemList: List<SizeHolder>
        get() = items

    /** The key the fetched templates are cached under. */
    open val cacheKey: String
        get() = defaultCacheKey

    open fun isAddPageFlow() = flow == PickTemplateFlow.ADD_PAGE || flow == PickTemplateFlow.EDITOR_ADD_PAGE

    open fun hasAddPageItem() = isAddPageFlow()

    open fun isSearchVisible() = true

    fun isSearchNeeded() = isSearchVisible() && searchQuery.isNotEmpty()

    /** A local preview of [item] for the editor to show while the design loads, when the list can make one. */
    open fun getPreviewUri(view: View, index: Int, item: SizeHolder): Uri? = null

    fun findFormatForItem(item: SizeHolder): Format? = format ?: (item as? DesignTemplate)?.findFormat()

    /** Sizes a template cell to the format, once the list is laid out. */
    fun applyCellSize(cell: View) {
        recyclerView.post { RightCellSizeCallback(cell, this, format, null, 0).invoke(recyclerView) }
    }

    fun setColumnCount(count: Int) {
        (recyclerView.layoutManager as? GridLayoutManager)?.spanCount = count
    }

    open fun getItemLayoutId(viewType: Int) = R.layout.item_image

    fun updateCacheTimestamp(key: String) = putCacheTime(key, System.currentTimeMillis())

    fun showEmptyView() = setEmptyState()

    override fun onCreate2(savedInstanceState: Bundle?) {
        val args = arguments ?: Bundle()
        format = args.getJsonExtra("argLayoutFormat", object : TypeToken<Format>() {})
        project = args.getJsonExtra("argProject", object : TypeToken<Project>() {})
        restrictedTemplate = args.getJsonExtra("argRestrictedTemplate", object : TypeToken<Design>() {})
        args.getString("argRestrictions")?.let { restrictions = JSONObject(it) }
        flow = args.getSerializable("argPickTemplateFlowType") as? PickTemplateFlow ?: flow
        searchQuery = args.getString("search_query") ?: ""
    }

    override val defaultCacheKey: String
        get() = "${Screen.TEMPLATES}_${activeCompanyKey}_${restrictedTemplate?.id ?: format?.key}"

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<SizeHolder> = TemplateViewHolder(v)

    override fun getLayoutRes(viewType: Int) = getItemLayoutId(viewType)

    override fun setViewMargin(v: View, position: Int) = selectTemplate(v, position, items[position])

    override fun onRefresh() = fetchItems(true)

    /** Fetches a page of templates of the format; [refresh] starts again from the first. */
    override fun fetchItems(refresh: Boolean) {
        val offset = if (refresh) 0 else recyclerPagination.itemCount
        val api = "brand/companies/$companyIdForApi/templates".getVersionedEndpoint("?format=${format?.key ?: ""}&limit=$PAGE_SIZE&first=$offset")
        val dataKey = defaultCacheKey
        FirestarterK<JSONArray>(activity, api.first, null, api.second,
            callback = FetchBrandingTemplatesCallback(this, refresh, recyclerPagination, api, PAGE_SIZE, dataKey, dataKey))
    }

    fun loadNextPage() {
        if (recyclerPagination.isMorePages)
            fetchItems(false)
    }

    fun setLoadingState(visibility: Int) = updateProgress(visibility)

    fun setEmptyState() = setCachedItems(emptyList())

    fun notifyDataSetChangedSafely() = notifyDataChanged()

    fun resumeImageLoad(resume: Boolean) {
        if (resume) getPicasso().resumeTag(imageTag) else getPicasso().pauseTag(imageTag)
    }

    fun pauseImageLoad(pause: Boolean) = resumeImageLoad(!pause)

    /** The size of a template cell for [format], or [knownSize] when given. */
    fun computeCellSize(format: Format?, knownSize: Size?): Size =
        knownSize ?: format?.let { Size(it.width, it.height) } ?: Size(1f, 1f)

    /** [size] scaled to the width of one column of [rv], keeping its proportions. */
    fun getSizeForRecycler(size: Size, rv: RecyclerView, gridSpacingVertical: Int, heightOffset: Int): Size {
        val columnWidth = (rv.width - rv.paddingLeft - rv.paddingRight).toFloat() / spanCount - gridSpacingVertical
        return Size(columnWidth, columnWidth * size.height / size.width)
    }

    /** Picks [item]: a premium template needs credits unless the user is premium. */
    open fun selectTemplate(view: View?, position: Int, item: SizeHolder) {
        val template = item as? DesignTemplate ?: return
        selectedTemplateId = template.id
        val itemView = view ?: recyclerView
        val project = project
        if (flow != PickTemplateFlow.CREATE && project != null)
            addTemplatePages(project, template)
        // A guest designs once signed up, as the template preview offers
        else if (!isSignedIn)
            activity?.showSignUpPrompt(R.string.sign_up_today_and_start_designing_right_away)
        else if (template.isPremium && !isPremium) {
            setLoadingState(View.VISIBLE)
            val error = Ref.BooleanRef()
            val creditLoaded = Ref.BooleanRef()
            val expensesLoaded = Ref.BooleanRef().apply { element = true }
            activity?.fetchCredit(CreditsLoadedCallback(error, creditLoaded, expensesLoaded, this, item, itemView, position, restrictions, format, Ref.BooleanRef()))
        } else
            createProjectFromTemplate(position, template.id, template.format, template.isPremium, 0, restrictions) { project, projectId, _ ->
                loadEditorForProjectAndSetFormatAndParams(position, item, itemView, format, false, project, null, false, null, projectId, null, template.id, false)
            }
    }

    /** Adds the pages of [template] to [project] (or replaces its page, when changing the template), then closes. */
    private fun addTemplatePages(project: Project, template: DesignTemplate) {
        val body = JSONObject().put("template", template.id)
        if (flow == PickTemplateFlow.CHANGE_TEMPLATE || flow == PickTemplateFlow.EDITOR_CHANGE_TEMPLATE)
            // The editor's page is 1-based, the page to replace 0-based.
            body.put("replace_page", (arguments?.getInt("argEditorCurrentPage", 1) ?: 1) - 1)
        setLoadingState(View.VISIBLE)
        FirestarterK<JSONObject>(activity, "business/projects/${project.encodedId}/pages", jsonToRequestBody(body), ServerUrls.INSTANCE.apiBaseUrl()) { result ->
            setLoadingState(View.GONE)
            if (result.status in 200..299) {
                // The lists and the page order show the design as stored, as after a page's resize
                val context = activity
                context.loadProject(project.encodedId) { it?.let { fresh -> context.addToCache(fresh, true) } }
                activity?.setResult(android.app.Activity.RESULT_OK)
                activity?.finish()
            } else
                showRequestError()
        }
    }

    /** Creates a design from the template [templateId] in [formatId], or in the size of a custom [format] (POST brand/companies/{c}/designs). */
    fun createProjectFromTemplate(
        position: Int, templateId: Long?, formatId: Long, premium: Boolean, usingCredit: Int, joParams: JSONObject,
        action: (project: Project?, projectId: String, folderId: Long) -> Unit
    ) {
        val folderId = app.model.NavigationItem.currentId()
        val body = JSONObject().put("template", templateId)
        // A format of the user's own, which the backend doesn't hold, is sent as its size (as a PDF's is)
        format?.takeIf { it.isCustom }?.let { body.put("custom_format", JSONObject().put("width", it.width).put("height", it.height).put("unit", it.unit)) } ?: body.put("format", formatId)
        if (folderId != 0L)
            body.put("folder", folderId)
        if (usingCredit > 0)
            body.put("credits", usingCredit)
        setLoadingState(View.VISIBLE)
        FirestarterK<JSONObject>(activity, "brand/companies/$companyIdForApi/designs", jsonToRequestBody(body), ServerUrls.INSTANCE.apiBaseUrl(),
            callback = CreateProjectFromTemplateCallback(premium, usingCredit, templateId, this, position, folderId, action, isPremium, joParams, formatId))
    }

    /** Opens the created design in the editor, or hands it back to the flow that asked for a template. */
    fun loadEditorForProjectAndSetFormatAndParams(
        position: Int, item: SizeHolder, itemView: View, format: Format?, previewOverride: Boolean, localProject: Project?,
        previewOverrideUrl: String?, blankProjectOrGrid: Boolean, useParams: JSONObject?, projectCacheKey: String,
        startAtPage: Int?, newTemplateId: Long, setOrIntegrateCreditRefs: Boolean
    ) {
        val activity = activity ?: return
        activity.startActivity(activity.intentFor<DesignEditorActivity>(
            "argProjectId" to projectCacheKey,
            "argProject" to localProject?.toJsonString(),
            "argCreatedFromTemplate" to true,
            "argEditorCurrentPage" to (startAtPage ?: 0),
            "argEditorParams" to useParams?.toString(),
            "argPreviewUrl" to previewOverrideUrl
        ))
    }
}
