package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getMimeTypeByExtension
import com.dorderio.app.utilities.getServerBusyMessage
import com.dorderio.app.utilities.isCompanyOrPdfUnlocked
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.oneSignalPlayerId
import com.dorderio.app.utilities.pingForExistingLink
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.toDisplayUrl
import com.dorderio.app.utilities.toIntPixels
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userIdValue
import com.dorderio.app.utilities.userToken
import com.dorderio.core.util.addNotificationAction
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.optNonEmptyStringAt
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.toJsonWithType
import com.dorderio.invitations.R
import app.dialogs.Hosts as ServerUrls
import app.model.FileUploadEvent
import app.core.logInfo
import app.core.logThrowable
import okhttp3.FormBody
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.getTempContentUriFolder
import com.dorderio.app.utilities.openEncryptedPdf
import com.dorderio.app.utilities.uploadFile
import com.dorderio.app.utilities.validateProjectCallback
import app.display.ResourceHelper
import app.display.getBoolean
import app.display.getLong
import app.network.ProjectOrderComparator
import app.system.downloadManager
import java.io.File
import java.util.TreeMap

class PdfMergeService : FileDownloadService("cmdPdfMergeProgress", "cmdPdfMergeSuccess", "cmdPdfMergeFail") {

    override val statusTitle: String
        get() = ResourceHelper.getString(R.string.merge_pdfs)

    override fun handleIntent(intent: Intent) {
        // A missing or empty PROJECTS list skips all work and finishes with the intent's string as
        // the key.
        val projects = intent.extras?.getJsonExtraFromBundle<List<Project>>("PROJECTS")?.takeIf { it.isNotEmpty() }

        if (projects != null) {
            var reuploadRequired = false
            val preferences = prefs

            // URLS is matched to projects by position, and a shorter list fills the gaps with "".
            // When the extra is present, every project is already in the map, so the loop below
            // goes straight to submitMerge.
            val urls = LinkedHashMap<Project, String>().apply {
                intent.extras?.getJsonExtraFromBundle<List<String>>("URLS")?.let { extraUrls ->
                    for ((i, p) in projects.withIndex())
                        put(p, extraUrls.getOrNull(i).orEmpty())
                }
            }

            logInfo("Merge ${projects.joinToString { it.encodedId.toDisplayUrl() }}")

            // projects.toString() is the key that finish and logAndDisplayMessage use for this
            // notification.
            buildUploadNotification(
                key = projects.toString(),
                description = ResourceHelper.getStringWithArgs(R.string.d_selected, projects.size),
                progressBar = true,
                indeterminate = true
            )

            // In the free flavor this path returns before any server merge when nobody is signed
            // in or every project is a raw PDF present on disk.
            if (isPdfFreeFlavor && (!isNotLoggedIn || projects.isEmpty() || projects.all { it.isRawPdf && File(it.path).exists() })) {
                Analytics.logDownload("merge pdf", "feed")
                logInfo("Merge ${projects.joinToString { it.encodedId.toDisplayUrl() }}")

                // The handler for a merged file is built here but never invoked
                val handlePdf = { file: File? ->
                    if (file != null) {
                        val url = Project.projectFromPath(file.path, this@PdfMergeService, preferences).viewerUrlOrDefault

                        try {
                            // A failure to register the file with the download manager is only
                            // logged, so the success event still posts.
                            downloadManager.addCompletedDownload(file.name, ResourceHelper.getString(R.string.merge_pdfs), true, "pdf".getMimeTypeByExtension(), file.path, file.length(), true)
                        } catch (e: Throwable) {
                            logThrowable(6, e)
                        }

                        Event(
                            "cmdFileDownloaded",
                            FileUploadEvent(
                                "cmdFileDownloaded",
                                url,
                                0,
                                100,
                                false,
                                true,
                                ResourceHelper.getString(R.string.finished) + "\n" + file.name,
                                FileAction.OPEN,
                                listOf(file.path).toJsonWithType()
                            )
                        ).post(0L)

                        finishTask(projects.toString(), true)
                    } else
                        notifyMessage(
                            intent,
                            projects.first().viewerUrlOrDefault,
                            ResourceHelper.getStringWithArgs(R.string.failed_to_process_s, "PDF"),
                            action = FileAction.CONTACT
                        )
                }

                return
            }

            // Submits the merge once every project has a URL and no re-upload is pending
            fun submitMerge() {
                // Every onUrlReady call comes here, and only the call that fills the last slot
                // goes on. A project whose URL is "" still counts as ready. Once reuploadRequired
                // is set, no merge is sent.
                if (urls.size != projects.size || reuploadRequired)
                    return

                // Sorting with ProjectOrderComparator(projects) makes the order independent of the
                // order in which the async callbacks arrive.
                val sortedUrls = TreeMap<Project, String>(ProjectOrderComparator(projects)).apply {
                    putAll(urls)
                }
                // This is the URL of the last project in sorted order. It can be "" if that
                // project failed, and it becomes the notification key.
                val key = sortedUrls.values.last()

                val body = FormBody.Builder().apply {
                    add("token", userToken)
                    add("hash", userHash)
                    add("user_id", userIdValue)
                    add("environment", ServerUrls.environmentName)
                    add("user_type", if (isCompanyOrPdfUnlocked) "premium" else "free")
                    add("push", "y")
                    oneSignalPlayerId?.let { add("player_id", it) }

                    // Failed projects have "" and are left out of pdf_list[]. For example, 3
                    // projects with 1 failure send 2 pdf_list[] fields while amount logs 3.
                    sortedUrls.values.filter(String::isNotEmpty).forEach { add("pdf_list[]", it) }
                }.build()

                Analytics.logEvent("Merge PDFs", mapOf("amount" to sortedUrls.size.toString()))

                buildUploadNotification(key, ResourceHelper.getStringWithArgs(R.string.d_selected, sortedUrls.size), progressBar = true)

                FirestarterK<JSONObject>(this@PdfMergeService, "mergepdfs", body, ServerUrls.pdfServiceUrl, true) { response ->
                    val json = response.result
                    if (json != null) {
                        // optInt already returns 0 for a missing field, and the catch falls back
                        // to the same value.
                        val queueSize = try {
                            json.optInt("queue_size")
                        } catch (e: Throwable) {
                            0
                        }
                        val upgradeAction =
                                if (isCompanyOrPdfUnlocked) {
                                    null
                                } else {
                                    // Using the notification id as the request code gives each
                                    // merge its own PendingIntent.
                                    PendingIntent.getActivity(this@PdfMergeService, NotificationService.notificationId(key), intentFor<UpgradeActivity>("argReason" to "Convert faster", "item" to NotificationService.notificationId(key)), pendingIntentFlags)
                                }

                        notifyUploadSuccess(key, getServerBusyMessage(queueSize), ResourceHelper.getString(R.string.merge_pdfs), nb = {
                            val failed = sortedUrls.filterValues(String::isEmpty).keys.toList()

                            if (failed.isNotEmpty()) {
                                it.setStyle(
                                    NotificationCompat.BigTextStyle()
                                        .setBigContentTitle(getServerBusyMessage(queueSize))
                                        .bigText(failed.joinToString("\n") { project -> ResourceHelper.getStringWithArgs(R.string.failed_to_process_s, project.title) }))

                                // A retry merge is only offered when at least two projects failed,
                                // because a single file gives nothing to merge.
                                if (failed.size > 1) {
                                    it.addNotificationAction(
                                        R.drawable.ic_call_merge_24dp,
                                        R.string.merge_pdfs,
                                        this@PdfMergeService.makeCancelServiceIntent(failed.toString(), createIntent(this@PdfMergeService, failed))
                                    )
                                }
                            }

                            if (upgradeAction != null)
                                it.addNotificationAction(R.drawable.ic_trending_up_24dp, R.string.upgrade_for_faster_processing, upgradeAction)
                        })
                    } else {
                        // The retry intent carries the URLs gathered so far, so a retry can skip
                        // regenerating them and submit at once.
                        notifyMessage(
                            createIntent(this@PdfMergeService, sortedUrls.keys.toList()).putExtra("URLS", sortedUrls.values.toJsonWithType<Collection<String>>()),
                            key,
                            ResourceHelper.getStringWithArgs(R.string.failed_to_process_s, "PDF"),
                            statusTitle
                        )
                    }
                }
            }

            // The default is read at call time from the project's current viewer URL.
            fun onUrlReady(project: Project, url: String = project.viewerUrlOrDefault) {
                urls[project] = url

                // A raw PDF that gets a different non-empty URL is repointed to it, so later
                // lookups through viewerUrlOrDefault use the new link.
                if (url.isNotEmpty() && project.isRawPdf && url != project.viewerUrlOrDefault) {
                    project.setEncodedId(url)
                    project.setViewerUrl(url)
                }

                submitMerge()
            }

            // Reports a missing or recently re-uploaded file, otherwise continues with an empty URL
            fun reuploadPdf(project: Project, pdf: File, url: String?): Boolean {
                // A missing local file stops the whole merge, not just this project.
                if (!pdf.exists()) {
                    reuploadRequired = true
                    notifyFromResource(
                        null,
                        projects.toString(),
                        ResourceHelper.getString(R.string.please_upload_the_file_again),
                        R.string.the_selected_file_seems_to_be_missing,
                        FileAction.UPLOAD_AGAIN
                    )
                } else if (url != null && System.currentTimeMillis() - preferences.getLong("prefsKeyLastReuploadForUrl_$url") < ServerUrls.s3PdfTtlMillis) {
                    reuploadRequired = true
                    notifyMessage(
                        null,
                        projects.toString(),
                        ResourceHelper.getStringWithArgs(R.string.something_went_wrong_please_contact_s, AppConfig.supportEmail),
                        action = FileAction.CONTACT
                    )
                } else {
                    // The file is uploaded without its password; one that can't be read or sent
                    // is left out of the merge and listed as failed.
                    val unlocked = File(getTempContentUriFolder(), "unlocked-${pdf.name}")
                    if (openEncryptedPdf(pdf, project.password, unlocked))
                        uploadFile(unlocked, "pdf") { state, uploadedUrl, _, _ ->
                            if (state == FileUpload.COMPLETED || state == FileUpload.FAILED)
                                onUrlReady(project, if (state == FileUpload.COMPLETED) uploadedUrl else "")
                        }
                    else
                    onUrlReady(project, "")
                }
                // This is always false, and the value is passed back as the ping callback's
                // result.
                return false
            }

            for (project in projects)
                // Links are pinged or generated for projects not at a raw PDF path, and for raw
                // PDFs only when they are neither modified nor flattened. All others go to
                // reuploadPdf with a null URL, which skips the TTL check.
                if (!project.isRawPdfAtPath && (!project.isRawPdf || "prefsKeyPdfModified_${project.viewerUrlOrDefault}" !in preferences && !preferences.getBoolean("prefsKeyPdfFlattenedForUrl_${project.viewerUrlOrDefault}"))) {
                    if (project.isRawPdf) {
                        pingForExistingLink(project.viewerUrlOrDefault, this, action = "PDF merge") { _, _, code ->
                            val projectFile = File(project.path)
                            when (code) {
                                200 -> {
                                    if (!projectFile.exists()) {
                                        validateProjectCallback(project) {
                                            if (it == null) {
                                                reuploadRequired = true
                                                notifyFromResource(
                                                    intent,
                                                    projects.toString(),
                                                    ResourceHelper.getString(R.string.to_fix_this_please_download_a_copy_from_the_server),
                                                    R.string.the_selected_file_seems_to_be_missing
                                                )
                                            } else
                                                onUrlReady(project)
                                        }
                                        // This is the only branch where the callback returns true.
                                        // The project is resolved later by
                                        // validateProjectCallback.
                                        true
                                    } else {
                                        onUrlReady(project)
                                        false
                                    }
                                }
                                // A 403 on the existing link sends the project through the
                                // local-file and re-upload checks.
                                403 -> reuploadPdf(project, projectFile, project.viewerUrlOrDefault)
                                else -> {
                                    // Any other status keeps the merge going without this project.
                                    onUrlReady(project, "")
                                    false
                                }
                            }
                        }
                    } else if (project in urls) {
                        submitMerge()
                    } else {
                        // Width and height come from the first page only and are converted to
                        // pixels in that page's unit.
                        val page = project.pages.first()
                        val w = page.unit.toIntPixels(page.width.toFloat())
                        val h = page.unit.toIntPixels(page.height.toFloat())

                        FirestarterK<JSONArray>(
                            context = this@PdfMergeService,
                            endpoint = "submitorder/downloadfromeditor",
                            body = FormBody.Builder().apply {
                                add("book_id", project.encodedId)
                                add("forced_transparency", "n")
                                add("bleed", "n")
                                add("is_zip", "n")
                                add("format", Format.PDF.downloadFormat)
                                add("start_page", "1")
                                add("end_page", project.pages.size.toString())
                                add("quality", Format.PDF.defaultQuality)
                                add("width", w.toString())
                                add("height", h.toString())
                                add("initial[unit]", page.unit)
                            }.build()
                        ) { response ->
                            val key = response.result?.optNonEmptyStringAt(0)
                            if (key != null) {
                                // The ping budget grows with page count: a 5-page project gets 5 *
                                // 10 + 80 = 130.
                                pingForLinkThatIsGenerating(key, this@PdfMergeService, (project.pages.size * 10) + 80, keepPingingFilter, { _, descriptionRes ->
                                    buildUploadNotification(key, ResourceHelper.getString(descriptionRes), progressBar = true, indeterminate = true)
                                }) { _, uploadSuccessful, _ ->
                                    onUrlReady(project, if (uploadSuccessful) key else "")
                                }
                            } else
                                onUrlReady(project, "")
                        }
                    }
                } else
                    reuploadPdf(project, File(project.path), null)
        } else {
            finishTask(intent.toString(), true)
        }
    }

    companion object {
        const val DEFAULT_INT = 0

        fun createIntent(context: Context, projects: List<Project>) =
            context.intentFor<PdfMergeService>("PROJECTS" to projects.toJsonWithType())
    }
}
