/*
 * Keeps an editor's save state visible in a notification. handleIntent reads flags from each
 * intent and picks one of these outcomes: finish, a killed-failure notice, progress, a
 * confirm-discard prompt, a locally-stored error, or an error with Discard and Save actions. The
 * showing-progress, showing-failure and killed-before-save flags live in default preferences
 * rather than fields, so later intents and onAppKilled read what earlier calls wrote. Above API
 * 30, intents can also arrive as event-bus commands. onTaskRemoved routes into onAppKilled, which
 * chooses the notification from the stored flags.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.callbacks2.AppConfig
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.registerEventBus
import com.dorderio.app.utilities.unregisterEventBus
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.addNotificationAction
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.core.AppLogger
import app.display.ResourceHelper
import app.display.getBoolean
import app.display.getDefaultPreferences
import app.display.putBoolean2
import com.dorderio.app.utilities.ViewUtils
import java.util.Date
import java.util.UUID

class EditorSaveService : NotificationService() {
    companion object {
        /**
         * True while this class's name is listed in NotificationService.runningServices.
         */
        val isRunning: Boolean
            get() = NotificationService.runningServices.contains(EditorSaveService::class.java.name)
    }

    /**
     * Defaults to the service's own toString. Later comparisons against toString() detect that no
     * project id was supplied, and in that case the editor gets a null argProjectId.
     */
    private var projectUri = toString()
    private var project: Project? = null

    /**
     * Each access builds a PendingIntent whose request code is a per-project id taken from the
     * URI's hash. A hash of 0 is stored as 1. The id is kept in the shared map, so it stays the
     * same for a project.
     */
    private val editorIntent get() =
        NotificationService.notificationIds.let { notificationIds ->
            if (!notificationIds.containsKey(projectUri)) {
                val hashCode = projectUri.hashCode()
                notificationIds[projectUri] = if (hashCode == 0) 1 else hashCode
            }
            PendingIntent.getActivity(
                this, notificationIds[projectUri]!!,
                ViewUtils.createIntent(
                    this, DesignEditorActivity::class.java,
                    arrayOf("argProjectId" to projectUri.takeIf { it != toString() }, "FROM_ERROR_NOTIFICATION" to true)
                ).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                        or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                ), getPendingIntentFlags()
            )
        }
    /**
     * Each access wraps a CONFIRM_DISCARD intent under a fresh random UUID.
     */
    private val confirmDiscardIntent
        get() = makeCancelServiceIntent(
            UUID.randomUUID().toString(),
            ViewUtils.createIntent(this, EditorSaveService::class.java, arrayOf("CONFIRM_DISCARD" to true))
        )
    /**
     * Falls back to the last edited name in prefs. A read error is logged and gives null, which
     * callers replace with "???", the app name or a generic "the project".
     */
    private val projectName: String?
        get() = project?.title ?: try {
            prefs.getString("prefsKeyLastEditedProjectName", null)
        } catch (e: Throwable) {
            AppLogger.logError(e)
            null
        }

    /**
     * With showFailure, the notice says the work was discarded, and tapping or dismissing it sends
     * CANCEL. Without it, if progress was showing, the notice says the work might have been
     * discarded and opens the editor. Otherwise the flag is cleared and the task finishes.
     */
    private fun handleAppOrEditorKilled(showFailure: Boolean) {
        val cancelIntent = makeCancelServiceIntent(
            UUID.randomUUID().toString(),
            ViewUtils.createIntent(this, EditorSaveService::class.java, arrayOf("CANCEL" to true))
        )

        if (showFailure) {
            showingFailure = true
            showingProgress = false

            showNotification(null, projectUri, ResourceHelper.getString(R.string.terrible_failure), contentIntent = cancelIntent) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(ResourceHelper.getString(R.string.terrible_failure))
                        .bigText(ResourceHelper.getStringWithArgs(
                            R.string.your_recent_work_on_s1_was_discarded_because_s2_was_stopped,
                            projectName ?: "???",
                            AppConfig.appName()
                        ))
                )

                it.setDeleteIntent(cancelIntent)
            }
        } else if (showingProgress) {
            // Error notification
            showingFailure = true
            showingProgress = false

            val notificationIds = NotificationService.notificationIds
            if (!notificationIds.containsKey(projectUri)) {
                // Same id rule as editorIntent, but this intent starts the editor in a cleared new
                // task instead of reordering an existing one to the front.
                val hashCode = projectUri.hashCode()
                notificationIds[projectUri] = if (hashCode == 0) 1 else hashCode
            }
            val editorIntent = PendingIntent.getActivity(
                this, notificationIds[projectUri]!!,
                ViewUtils.createIntent(
                    this, DesignEditorActivity::class.java,
                    arrayOf("argProjectId" to projectUri.takeIf { it != toString() }, "FROM_ERROR_NOTIFICATION" to true)
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }, getPendingIntentFlags()
            )

            showNotification(null, projectUri, ResourceHelper.getString(R.string.terrible_failure), contentIntent = editorIntent) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(ResourceHelper.getString(R.string.terrible_failure))
                        .bigText(ResourceHelper.getStringWithArgs(
                            R.string.your_recent_work_on_s1_might_have_been_discarded_because_s2_was_suddenly_stopped,
                            projectName ?: "???",
                            AppConfig.appName()
                        ))
                )

                it.setDeleteIntent(cancelIntent)

                // The Edit action is only added when a real project id was supplied.
                if (projectUri != toString())
                    it.addNotificationAction(R.drawable.ic_edit_24dp, R.string.edit, editorIntent)
            }
        } else {
            showingFailure = false
            finishTask(toString(), true)
        }
    }

    /**
     * Every read and write goes to preferences, so the value survives across intents handled by
     * this service.
     */
    private var showingProgress: Boolean
        get() = getDefaultPreferences().getBoolean("EditorSaveService_showingProgress")
        set(v) {
            getDefaultPreferences().putBoolean2("EditorSaveService_showingProgress", v)
        }

    private var showingFailure: Boolean
        get() = getDefaultPreferences().getBoolean("EditorSaveService_showingFailure")
        set(v) {
            getDefaultPreferences().putBoolean2("EditorSaveService_showingFailure", v)
        }

    /**
     * Set when a kill arrives during progress. A later intent with an error message then triggers
     * the definite-failure notice.
     */
    private fun setKilledBeforeSuccessfulSave(isKilled: Boolean) {
        getDefaultPreferences().putBoolean2("EditorSaveService_killedBeforeSuccessfulSave", isKilled)
    }

    override val statusTitle get() = ResourceHelper.getString(R.string.saving)

    override fun handleIntent(intent: Intent) {
        // project keeps its previous value when the intent carries none, so later notifications
        // can still use its title.
        projectUri = intent.getStringExtra("item") ?: prefs.getString("prefsKeyLastEditedProject", projectUri)!!
        project = intent.extras?.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {}) ?: project

        val errorTitle = intent.getStringExtra("ERROR_TITLE").orEmpty()
        val errorMessage = intent.getStringExtra("ERROR_MESSAGE").orEmpty()
        val saved = intent.getBooleanExtra("SAVED", false)
        val storedLocally = intent.getBooleanExtra("STORED_LOCALLY", false)
        val killed = intent.getBooleanExtra("KILLED", false)
        val cancel = intent.getBooleanExtra("CANCEL", false)
        val confirmDiscard = intent.getBooleanExtra("CONFIRM_DISCARD", false)
        val discard = intent.getBooleanExtra("DISCARD", false)

        // A successful save clears the killed marker before the branch conditions below read it.
        if (saved)
            setKilledBeforeSuccessfulSave(false)

        // Terminal events. Example: KILLED while showingFailure leads to the definite failure;
        // KILLED while only showingProgress marks the kill and keeps progress up; anything else
        // resets the flags and finishes. A stored kill marker plus any error message also lands
        // here.
        if (saved || killed || cancel || (getDefaultPreferences().getBoolean("EditorSaveService_killedBeforeSuccessfulSave") && errorMessage.isNotEmpty())) {
            // && binds tighter than ||, so either a kill with a failure already showing, or a
            // stored kill marker with an error, leads here.
            if (killed && showingFailure || getDefaultPreferences().getBoolean("EditorSaveService_killedBeforeSuccessfulSave") && errorMessage.isNotEmpty()) {
                AppLogger.logInfo("Editor was killed, project $projectUri")

                handleAppOrEditorKilled(showFailure = true)
            } else if (killed && showingProgress) {
                setKilledBeforeSuccessfulSave(true)

                showProgress(projectUri, projectName ?: ResourceHelper.getString(R.string.the_project), showCancelButton = true)
            } else {
                showingFailure = false
                showingProgress = false

                // A plain save or cancel stores false. A kill with neither flag set stores true.
                setKilledBeforeSuccessfulSave(killed)

                if (discard) {
                    AppLogger.logError(Exception("User chose to discard work on project after saving issue"))
                    AppLogger.logInfo("User chose to discard work on project $projectUri last modified ${project?.updatedAt?.let { DateSerialization.dateFormat.format(Date(it)) }}")
                }

                finishTask(projectUri, true)
            }
        } else if (confirmDiscard) {
            // Confirm discard
            showingFailure = true
            showingProgress = false

            // Each non-terminal branch posts this command before updating the notification.
            Event("cmdNotifyEditorSaveServiceActive", this).post(0L)

            showNotification(null, projectUri, ResourceHelper.getString(R.string.are_you_sure_q), destructive = true) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(ResourceHelper.getString(R.string.are_you_sure_q))
                        .bigText(ResourceHelper.getStringWithArgs(
                            R.string.do_you_really_want_to_discard_your_recent_work_on_s_q,
                            projectName ?: AppConfig.appName()
                        ))
                )

                // Dismissing this prompt sends CONFIRM_DISCARD again, so it keeps asking instead
                // of silently discarding.
                it.setDeleteIntent(confirmDiscardIntent)

                // Discard sends DISCARD together with CANCEL, which takes the terminal branch: the
                // flags are reset, the discard is logged and the task finishes.
                it.addNotificationAction(R.drawable.ic_close_24dp, R.string.discard, makeCancelServiceIntent(
                    UUID.randomUUID().toString(),
                    ViewUtils.createIntent(
                        this@EditorSaveService, EditorSaveService::class.java,
                        arrayOf("DISCARD" to true, "CANCEL" to true)
                    )
                ))
                it.addNotificationAction(R.drawable.ic_save_24dp, R.string.save, editorIntent)
            }
        } else if (storedLocally && errorMessage.isNotEmpty()) {
            // Error notification
            showingFailure = false
            showingProgress = false

            Event("cmdNotifyEditorSaveServiceActive", this).post(0L)

            val errorTitleToDisplay = errorTitle.ifEmpty { ResourceHelper.getString(R.string.we_are_having_trouble_saving_your_project) }

            notifyFailure(null, projectUri, errorTitleToDisplay, null, null, false) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(errorTitleToDisplay)
                        .bigText(errorMessage)
                )
            }
        } else if (errorMessage.isNotEmpty()) {
            // Error notification
            showingFailure = true
            showingProgress = false

            Event("cmdNotifyEditorSaveServiceActive", this).post(0L)

            val errorTitleToDisplay = errorTitle.ifEmpty { ResourceHelper.getString(R.string.we_are_having_trouble_saving_your_project) }

            // Captured once so the delete intent and the Discard action share one PendingIntent,
            // since each property access builds a new one.
            val discardIntent = confirmDiscardIntent
            val saveIntent = editorIntent

            showNotification(null, projectUri, errorTitleToDisplay, contentIntent = saveIntent, destructive = true) {
                it.setStyle(
                    NotificationCompat.BigTextStyle()
                        .setBigContentTitle(errorTitleToDisplay)
                        .bigText(errorMessage)
                )

                it.setDeleteIntent(discardIntent)

                it.addNotificationAction(R.drawable.ic_close_24dp, R.string.discard, discardIntent)
                it.addNotificationAction(R.drawable.ic_save_24dp, R.string.save, saveIntent)
            }
        } else {
            // Progress
            showingFailure = false
            // The progress flag lets a later kill show the "might have been discarded" notice or
            // keep the progress notification.
            showingProgress = true

            Event("cmdNotifyEditorSaveServiceActive", this).post(0L)

            showProgress(projectUri, projectName ?: ResourceHelper.getString(R.string.the_project), showCancelButton = true)
        }
    }

    override fun onAppKilled() {
        // Takes the last edited project from prefs, keeping the current URI as the default.
        projectUri = prefs.getString("prefsKeyLastEditedProject", projectUri)!!

        AppLogger.logInfo("App was killed, project $projectUri")

        // Passes the persisted failure flag. If a failure was already shown, the notice becomes a
        // definite discard; otherwise the progress-based branch decides.
        handleAppOrEditorKilled(showFailure = showingFailure)
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdNotifyEditorSaveService") {
            val intent = event.data as Intent

            handleIntent(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // onEventMainThread only receives commands while the service is registered, which happens
        // only above API 30. onDestroy checks the same condition before unregistering.
        if (Build.VERSION.SDK_INT > 30)
            registerEventBus(this)
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT > 30)
            unregisterEventBus(this)

        super.onDestroy()
    }

    override val isPersistent get() = false

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)

        onAppKilled()
    }
}
