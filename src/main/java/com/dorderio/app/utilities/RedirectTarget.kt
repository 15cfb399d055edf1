/*
 * Turns a named in-app destination plus an optional id and action into navigation, then records
 * the redirect in analytics. `redirect` runs its checks in order: a missing required id, then an
 * unavailable tab, then the sign-in state, which can defer the whole call until later. After those
 * checks, upgrade, downgrade and issue reports are handled inline. Every other target is either
 * started directly or first offered to the editor-close event through `Dorderio.pushRegistered`.
 * `startTargetActivity` builds the intent for each remaining target and picks task flags according
 * to whether that intent reorders an existing screen.
 */
package com.dorderio.app.utilities

import app.callbacks2.Analytics
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.DowngradeActivity
import com.dorderio.app.activity.SendPdfActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoProject
import com.dorderio.core.base.clearBackStack
import com.dorderio.core.util.fromJsonSafe
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.parseIntegerLocalized
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.core.util.toUpperCaseUs
import com.dorderio.dynamic.VideoEditorActivity
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.core.activityCount
import app.core.activityIfAvailable
import app.display.getBoolean
import app.core.log
import org.jetbrains.anko.intentFor

/**
 * When `requiresId` is true, `redirect` returns for a null or empty id without navigating or
 * logging analytics.
 */
enum class RedirectTarget(private val requiresId: Boolean = false) {
    FORMAT(requiresId = true),
    PDF,
    CONVERT,
    ADD_VIDEO(requiresId = true),
    OPEN_VIDEO(requiresId = true),
    /** Expects a JSON-serialized [VideoRedirect] as id */
    ADD_TO_VIDEO(requiresId = true),
    CREATE_PRINT,
    CREATE_SOCIAL,
    TAB(requiresId = true),
    INCENTIVE(requiresId = true),
    UPGRADE(requiresId = true),
    DOWNGRADE,
    REPORT_ISSUE(requiresId = true),
    LOG_OUT,
    ;

    /**
     * The payload for `ADD_TO_VIDEO`, carried as JSON in the id. A null `hasNoProjects` makes
     * `startTargetActivity` count the existing video projects to decide whether to toast.
     */
    data class VideoRedirect(
        val uri: String,
        val extension: String? = null,
        val fromImage: Boolean = false,
        val fromGif: Boolean = false,
        val asSticker: Boolean = false,
        val hasNoProjects: Boolean? = null
    )

    /**
     * Passes a null `loggedId` so the serialized JSON is not logged to analytics as the id.
     */
    fun redirectFromVideo(context: Context, video: VideoRedirect) {
        redirect(context, video.toJsonString(), loggedId = null)
    }

    /**
     * `loggedId` defaults to `id` and is only used for analytics. When `fromEditor` is true, the
     * editor-close event is skipped and the target starts directly.
     */
    fun redirect(
        context: Context,
        id: String? = null,
        action: String? = null,
        loggedId: String? = id,
        fromEditor: Boolean = false
    ) {
        // This return comes before analytics, so a rejected call leaves no trace.
        if (requiresId && id.isNullOrEmpty())
            return

        // Skip tabs that are not available in this edition
        if (this == TAB) {
            // `id!!` cannot fail because `TAB` requires an id. An unknown name makes `valueOf`
            // throw, which is logged and treated as unavailable. For example, "images" maps to
            // `IMAGES`, which is accepted even when `isAvailable()` is false.
            val tabAvailable = try {
                val tab = BottomTab.valueOf(id!!.toUpperCaseUs())
                tab.isAvailable() || when (tab) {
                    BottomTab.IMPORT_PDF -> isPdfOrDorderioEdition
                    BottomTab.CONVERT -> isPdfOrDorderioNoApp
                    BottomTab.IMAGES -> true
                    else -> false
                }
            } catch (e: Throwable) {
                log(e)
                false
            }
            if (!tabAvailable)
                return
        }

        // With neither a sign-in nor offline mode, the app reopen screen is shown instead. The
        // toast appears only when no activity is running, since otherwise the user already sees
        // the app.
        if (!isSignedIn && !isOfflineMode) {
            if (activityCount < 1)
                iToastRes(context, R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)

            context.intentFor<AppReopenActivity>().run {
                // `context` may not be an `Activity`, so the reopen screen is started in a new
                // task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(this)
            }

            // Stores a callback that replays this exact redirect, with the same arguments, against
            // the activity it receives. `LOG_OUT` is not replayed.
            if (this != LOG_OUT)
                Dorderio.activityAction = { activity ->
                    redirect(
                        activity,
                        id,
                        action,
                        loggedId,
                        fromEditor
                    )
                }
        } else if (this == UPGRADE) {
            // `id!!` is guarded by the `requiresId` check. The brand kit flag is set when the
            // action contains "pro_plus" or the id contains either listed phrase.
            context.upgradeTo(
                id!!,
                false,
                isBrandKitEnabled = action?.contains("pro_plus") == true
                        || ("Use paid" in id) || ("Remove background" in id)
            )
        } else if (this == DOWNGRADE) {
            // Full-access users who have not cancelled in-app get the downgrade flow marked as
            // coming from in-app. Everyone else lands in settings.
            if (isFullAccess && !prefs.getBoolean("prefsKeyCancelledInApp")) {
                var handled = false
                // Prefers starting from a live activity. Otherwise the intent falls back to the
                // plain context with `FLAG_ACTIVITY_NEW_TASK`.
                context.activityIfAvailable?.let {
                    it.startActivity(it.intentFor<DowngradeActivity>("argFromInApp" to true))
                    handled = true
                }

                if (!handled) {
                    val intent = context.intentFor<DowngradeActivity>()
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            } else {
                var handled = false
                context.activityIfAvailable?.let {
                    it.startActivity(it.intentFor<SettingsActivity>())
                    handled = true
                }

                if (!handled) {
                    val intent = context.intentFor<SettingsActivity>()
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            }
        } else if (this == REPORT_ISSUE) {
            // Without an available activity, no form is shown, but the redirect is still logged
            // below.
            context.activityIfAvailable?.let { activity ->
                activity.showFeedbackFormAppendingData(
                    append = {
                        it.put("reason", id)
                    }
                )
            }
        } else if (fromEditor) {
            startTargetActivity(this, context, id, action)
        } else {
            // The flag is cleared before the editor-close event is posted and checked right after.
            // This method starts the target itself only if nothing set the flag in between.
            Dorderio.pushRegistered = false
            Event(
                "cmdEditorCloseAndGo",
                data = id,
                extraData = action,
                sender = this
            ).post(0)
            if (!Dorderio.pushRegistered)
                startTargetActivity(
                    this,
                    context,
                    id,
                    action
                )
        }

        // Reached by every call that passes the early returns, including calls deferred for
        // sign-in. Those are logged now and again when replayed.
        Analytics.logEvent(
            if (fromEditor)
                "Redirect from editor"
            else
                "Redirect",
            LinkedHashMap<String, String>().apply {
                // The target is logged by its lowercase name. `id` and `action` keys are added
                // only when they are non-null.
                put("target", this@RedirectTarget.toLowerCaseName())
                if (loggedId != null)
                    put("id", loggedId)
                if (action != null)
                    put("action", action)
            }
        )
    }

    companion object {
        /**
         * `UPGRADE`, `DOWNGRADE` and `REPORT_ISSUE` reach the throwing `else` branch, but
         * `redirect` handles them before calling this method.
         */
        private fun startTargetActivity(
            target: RedirectTarget,
            context: Context,
            data: String?,
            action: String?
        ) {
            val intent = when (target) {
                FORMAT -> context.intentFor<MainActivity>("argFormatToOpen" to data)
                // Branches are tried in order. An action of "parsed" with project "42" opens the
                // design editor. Outside the PDF editions any other case goes to the main screen's
                // first page. There, a "parsed" action without data opens the PDF or project list.
                PDF -> when {
                    action == "parsed" && data?.isNotEmpty() == true -> context.intentFor<DesignEditorActivity>(
                        "argProjectId" to data
                    )

                    !isPdfOrDorderioEdition -> context.intentFor<MainActivity>("first_page" to 1)

                    action == "parsed" -> (if (isPdfEditor) DrawerItem.PDFS else DrawerItem.PROJECTS).asIntent
                        .setClass(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)

                    // Any action other than "parsed" or "handled" is treated as a failed import.
                    // It goes to the send screen for the project, or, without an id, is logged and
                    // falls back to the import drawer item.
                    action != null && action != "handled" -> {
                        if (data?.isNotEmpty() == true) {
                            context.intentFor<SendPdfActivity>(
                                "argProjectId" to data
                            )
                        } else {
                            log(Exception("Missing project ID on failed PDF import (action: $action)"))
                            DrawerItem.IMPORT_PDF.asIntent.setClass(context, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        }
                    }

                    else -> DrawerItem.IMPORT_PDF.asIntent.setClass(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }

                CONVERT -> DrawerItem.CONVERT.asIntent.setClass(context, MainActivity::class.java).apply {
                    if (data != null)
                        putExtra("item", data)
                    if (action != null)
                        putExtra("argAction", action)
                }.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)

                ADD_VIDEO -> DrawerItem.BRAND_ASSETS.asIntent.setClass(context, MainActivity::class.java).apply {
                    if (data != null)
                        putExtra("argAction", data)
                }.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)

                OPEN_VIDEO -> {
                    // A null action, or one `parseIntegerLocalized` cannot turn into a number,
                    // gives part -1.
                    val part = action?.parseIntegerLocalized() ?: -1
                    context.intentFor<VideoEditorActivity>(
                        "argProjectId" to data,
                        "argPart" to part
                    )
                }

                // A null id, or JSON that cannot be parsed, yields a null intent, so nothing is
                // started.
                ADD_TO_VIDEO -> if (data != null) {
                    data.fromJsonSafe(object : TypeToken<VideoRedirect>() {})?.let { video ->
                        if (video.hasNoProjects?.not() ?: VideoProject.all().isNotEmpty()) {
                            // The hint toast appears when `hasNoProjects` is false, or when it is
                            // null and at least one video project exists. Plain images get the
                            // image wording, while GIFs and other files get the generic wording.
                            iToastRes(
                                context.applicationContext,
                                if (video.fromImage && !video.fromGif)
                                    R.string.select_a_project_to_add_this_image_to
                                else
                                    R.string.select_a_project_to_add_this_file_to
                            )
                        }

                        context.intentFor<MainActivity>(
                            "argAddUriToVideoProject" to video.uri,
                            "argExtension" to video.extension,
                            "argFromImage" to video.fromImage,
                            "argFromGif" to video.fromGif,
                            "argAsSticker" to video.asSticker
                        )
                    }
                } else null

                // Print formats use physical units, and social formats use pixels only.
                CREATE_PRINT -> context.intentFor<FormatSelectionActivity>(
                    "UNITS" to arrayOf("cm", "mm", "in")
                )
                CREATE_SOCIAL -> context.intentFor<FormatSelectionActivity>(
                    "UNITS" to arrayOf("px")
                )
                // `data!!` and `valueOf` already passed the same check in `redirect`, so this
                // lookup repeats a name that was accepted there.
                TAB -> BottomTab.valueOf(data!!.toUpperCaseUs()).drawerItem.asIntent
                    .setClass(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)

                INCENTIVE -> context.intentFor<MainActivity>("argIncentive" to data)

                // Logging out is the navigation itself, so this returns without building an
                // intent.
                LOG_OUT -> {
                    context.logOut(flow = LogOutFlow.ACTIVE)
                    return
                }

                else -> throw UnsupportedOperationException("${target.name} not allowed here")
            }

            intent?.also {
                // An intent without `FLAG_ACTIVITY_REORDER_TO_FRONT` replaces the whole task, as
                // with `FORMAT`. An intent that reorders keeps the task and needs
                // `FLAG_ACTIVITY_NEW_TASK` only when started from a non-activity context, as with
                // `TAB` from a service.
                if (it.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT == 0) {
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                } else if (context !is Activity) {
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(it)

                // After the design editor opens, the calling activity's fragment back stack is
                // cleared. For contexts that are not a `FragmentActivity` the count is 0, so
                // nothing is cleared.
                if (it.component?.className == DesignEditorActivity::class.java.name) {
                    val fm = (context as? FragmentActivity)?.supportFragmentManager
                    val n = fm?.backStackEntryCount ?: 0

                    if (n > 0)
                        fm?.clearBackStack()
                }
            }
        }
    }
}

/** The intent that opens this drawer item in the main screen. */
val DrawerItem.asIntent: Intent get() = intent
