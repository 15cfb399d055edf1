package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import app.display.formatFloat
import app.display.getLong
import app.display.getQuantityStringWithArgs
import app.display.getString
import app.display.getStringWithArgs
import app.display.loadString
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.clearPdfData
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.getTempContentUriFolder
import com.dorderio.app.utilities.isFreeUser
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.pingForExistingLink
import com.dorderio.app.utilities.savePdfUploadState
import com.dorderio.core.util.addNotificationAction
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.invitations.R
import app.dialogs.Hosts as ServerUrls
import app.core.decrypt
import app.core.logInfo
import app.core.logWarning
import app.core.startsWithHttp
import com.dorderio.app.utilities.newIntent
import app.callbacks2.AppConfig
import com.dorderio.app.utilities.openEncryptedPdf
import com.dorderio.app.utilities.pdfPasswordStatus
import com.dorderio.app.utilities.validateProjectCallback
import java.io.File
import java.net.HttpURLConnection

abstract class PdfUploadService(prefsKeyProgress: String?, eventCmdProgress: String?, eventCmdSuccess: String?, eventCmdFail: String?) :
    FileUploadService(prefsKeyProgress, eventCmdProgress, eventCmdSuccess, eventCmdFail) {

    companion object {
        const val DEFAULT_PAGE_INDEX = 0
    }

    /**
     * `true` while the current file replaces an earlier upload.
     */
    var reuploading = false

    override val isUploadAllowed = true

    open val failedMessageRes = R.string.failed_to_process_s

    open val hasExtendedPageLimit: Boolean
        get() = false
    abstract val upgradeReason: String

    open fun shouldProcess(url: String, intent: Intent) = true

    override val tempFolder: File
        get() = getTempContentUriFolder()

    override fun cancelUpload(uri: String): Boolean {
        // The cached PDF data is kept during a re-upload.
        if (isInProgress(uri) && !reuploading)
            clearPdfData(uri)

        return super.cancelUpload(uri)
    }

    /**
     * Cancels the upload without clearing the cached PDF data.
     */
    fun cancelUploadKeepingData(uri: String): Boolean = super.cancelUpload(uri)

    override fun handleIntent(intent: Intent) {
        // Read from each intent, so a flag from an earlier file does not carry over.
        reuploading = intent.getBooleanExtra("REUPLOADING", false)

        val prefs = getPrefs()

        getFileFromIntent(intent, prefs) { file ->
            val url = intent.getStringExtra("item")?.takeIf { it.startsWithHttp }
            val path = file?.path.orEmpty()
            // Passwords are stored encrypted and keyed by the local path.
            val password = decrypt(prefs.getString("prefsKeyPdfPasswordForPath_$path"))
            val name =
                if (url != null) prefs.getString("prefsKeyNameForUrl_$url")
                else file?.name ?: "PDF"

            // Clears any earlier notification under the same key that handlePdf uses (the URL if
            // present, else the path).
            cancelNotification(url ?: path)

            logInfo("Handling file $path ($name)")

            if (path.isEmpty())
                logWarning("File path is empty")

            if (!shouldProcess(path, intent))
                notifyMessage(null, url ?: path)
            else if (url != null && !reuploading) {
                pingForExistingLink(url, this, action = "PDF upload") { _, _, responseCode ->
                    when (responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            if (file?.exists() != true) {
                                buildUploadNotification(
                                    url,
                                    getStringWithArgs(R.string.trying_to_read_s, name),
                                    indeterminate = true,
                                    ongoing = true
                                )

                                // The link is valid but the local file is gone, so the project's
                                // own file is used, with its known page count and no password.
                                validateProjectCallback(Project.projectFromUrl(url, name)) { project ->
                                    if (project == null) {
                                        notifyFromResource(
                                            intent,
                                            url,
                                            loadString(R.string.to_fix_this_please_download_a_copy_from_the_server),
                                            R.string.the_selected_file_seems_to_be_missing
                                        )
                                    } else {
                                        cancelNotification(url)
                                        val projectFile = File(project.path)
                                        handlePdf(
                                            projectFile,
                                            project.path,
                                            "",
                                            name,
                                            url,
                                            intent,
                                            prefs,
                                            pages = project.pageCount
                                        )
                                    }
                                }
                                true
                            } else {
                                handlePdf(file, path, password, name, url, intent, prefs)
                                false
                            }
                        }
                        HttpURLConnection.HTTP_FORBIDDEN -> {
                            if (file?.exists() != true)
                                notifyFromResource(
                                    null,
                                    url,
                                    loadString(R.string.please_upload_the_file_again),
                                    R.string.the_selected_file_seems_to_be_missing,
                                    FileAction.UPLOAD_AGAIN
                                )
                            else {
                                // A 403 on an existing local file triggers a re-upload, but not
                                // more than once per s3PdfTtlMillis. Within that window the user
                                // is asked to get in touch instead.
                                val lastReuploadTs = prefs.getLong("prefsKeyLastReuploadForUrl_$url")

                                if (System.currentTimeMillis() - lastReuploadTs < ServerUrls.s3PdfTtlMillis)
                                    notifyMessage(
                                        null,
                                        url,
                                        getStringWithArgs(R.string.something_went_wrong_please_contact_s, AppConfig.contactAddress),
                                        action = FileAction.CONTACT
                                    )
                                else {
                                    // The flag and the extra are set together so the re-upload
                                    // state survives this intent being handled again.
                                    reuploading = true
                                    intent.putExtra("REUPLOADING", true)
                                    // The URL is dropped, so handlePdf keys the upload by path and
                                    // does not reuse the forbidden link.
                                    handlePdf(file, path, password, name, null, intent, prefs)
                                }
                            }
                            false
                        }
                        else -> {
                            notifyMessage(
                                intent,
                                url,
                                getStringWithArgs(failedMessageRes, name)
                            )
                            false
                        }
                    }
                }
            }
            else
                handlePdf(file, path, password, name, if (reuploading) null else url, intent, prefs)
        }
    }

    /**
     * A negative or missing "argPageCount" extra leaves pages null, so the count comes from
     * reading the file.
     */
    fun handlePdf(file: File?, path: String, password: String, name: String, webUrl: String?, intent: Intent, p: SharedPreferences, pages: Int? = intent.getIntExtra("argPageCount", -1).takeIf { it >= 0 }) {
        val uri = webUrl ?: path
        // One notification id per upload key, reused for all later notifications of that key; a
        // hash of 0 is replaced with 1.
        val requestCode = NotificationService.notificationIds.getOrPut(uri) { uri.hashCode().takeIf { it != 0 } ?: 1 }

        // A missing file or empty path is reported under the path, not the URL.
        if (file?.exists() != true || path.isEmpty())
            notifyFromResource(null, path, getStringWithArgs(R.string.failed_to_upload_s, name), R.string.the_selected_file_seems_to_be_missing, FileAction.UPLOAD_OTHER)
        else if (isFreeUser() && file.length() > 20971520L)
            notifyMessage(
                null,
                uri,
                getStringWithArgs(R.string.upgrade_for_files_bigger_than_d_mb, 20),
                getStringWithArgs(R.string.s_mb_file_exceeds_limit, formatFloat(file.length().toFloat() / 1024 / 1024)),
                FileAction.UPGRADE,
                PendingIntent.getActivity(
                    this, requestCode,
                    newIntent(
                        UpgradeActivity::class.java,
                        "argReason" to upgradeReason,
                        "item" to requestCode
                    ),
                    pendingIntentFlags
                )
            )
        else {
            buildUploadNotification(
                uri,
                getStringWithArgs(R.string.trying_to_read_s, name),
                indeterminate = true,
                ongoing = true
            )

            val numberOfPages = when {
                pages != null -> pages
                else -> pdfPasswordStatus(this@PdfUploadService, file, password)
            }

            // The property is read once so every branch below uses the same value.
            val hasExtendedPageLimit = hasExtendedPageLimit

            when {
                // -1 means a password problem. With no stored password the user is asked for one;
                // otherwise the stored one was wrong.
                numberOfPages == -1 && password.isEmpty() -> {
                    notifyFromResource(
                        null,
                        uri,
                        loadString(R.string.pdf_is_protected_by_a_password),
                        R.string.please_enter_password,
                        FileAction.ENTER_PASSWORD,
                        PendingIntent.getActivity(
                            this, requestCode,
                            newIntent(
                                PdfPasswordActivity::class.java,
                                "item" to path,
                                "index" to FileAction.ENTER_PASSWORD.ordinal
                            ),
                            pendingIntentFlags
                        )
                    )
                }
                numberOfPages == -1 -> {
                    notifyFromResource(
                        null,
                        uri,
                        loadString(R.string.wrong_password),
                        R.string.please_enter_password,
                        FileAction.REENTER_PASSWORD,
                        PendingIntent.getActivity(
                            this, requestCode,
                            newIntent(
                                PdfPasswordActivity::class.java,
                                "item" to path,
                                "index" to FileAction.REENTER_PASSWORD.ordinal
                            ),
                            pendingIntentFlags
                        )
                    )
                }
                // -2 and 0 both mean the PDF could not be read.
                numberOfPages == -2 -> notifyFromResource(null, uri, getStringWithArgs(R.string.failed_to_upload_s, name), R.string.unable_to_read_selected_pdf, FileAction.UPLOAD_OTHER)
                numberOfPages == 0 -> notifyFromResource(null, uri, getStringWithArgs(R.string.failed_to_upload_s, name), R.string.unable_to_read_selected_pdf, FileAction.UPLOAD_OTHER)
                // This check comes before the free-user check, so over 200 pages with the extended
                // limit offers a split, even to free users.
                hasExtendedPageLimit && numberOfPages > 200 -> {
                    val splitIntent =
                        PendingIntent.getService(
                            this,
                            requestCode,
                            newIntent(
                                PdfConvertService::class.java,
                                "item" to uri,
                                "index" to PdfConvertService.Action.SPLIT_PDF.ordinal,
                                "argPageCount" to numberOfPages
                            ),
                            pendingIntentFlags
                        )

                    notifyMessage(
                        null,
                        uri,
                        getStringWithArgs(R.string.pdfs_currently_cant_exceed_d_pages, 200),
                        getQuantityStringWithArgs(R.plurals.p_page_limit, numberOfPages),
                        FileAction.SPLIT_PDF,
                        splitIntent,
                        nb = { builder ->
                            builder.addNotificationAction(R.drawable.ic_call_split_24dp, R.string.split_pdf, splitIntent)
                        }
                    )
                }
                // Free users are capped at 30 pages. With the extended limit the message offers
                // the 200-page tier instead.
                isFreeUser() && numberOfPages > 30 -> notifyMessage(
                    null,
                    uri,
                    when {
                        hasExtendedPageLimit -> getStringWithArgs(R.string.upgrade_for_files_up_to_d_pages, 200)
                        else -> getStringWithArgs(R.string.upgrade_for_files_with_more_than_d_pages, 30)
                    },
                    getQuantityStringWithArgs(R.plurals.p_page_limit, numberOfPages),
                    FileAction.UPGRADE,
                    PendingIntent.getActivity(
                        this, requestCode,
                        newIntent(
                            UpgradeActivity::class.java,
                            "argReason" to upgradeReason,
                            "item" to requestCode
                        ),
                        pendingIntentFlags
                    )
                )
                // The existing link is reused only when the PDF has no local modification and its
                // stored flattened state matches hasExtendedPageLimit. A missing flattened flag
                // counts as !isPdfFreeFlavor.
                webUrl != null && !p.contains("prefsKeyPdfModified_$webUrl") && p.getBoolean("prefsKeyPdfFlattenedForUrl_$webUrl", !isPdfFreeFlavor) == hasExtendedPageLimit ->
                    uploadProcessedFile(webUrl, path, name, numberOfPages, intent, intent)
                webUrl == null && isPathUploadAllowed() ->
                    uploadProcessedFile(path, path, name, numberOfPages, intent, intent)
                else -> {
                    val unlocked = File(tempFolder, "unlocked-${file.name}")
                    if (openEncryptedPdf(
                        pdf = file,
                        password = password,
                        output = unlocked,
                        showProgress = true,
                        removeDrm = hasExtendedPageLimit,
                        removeEncryption = hasExtendedPageLimit,
                        preferJpegStrategy = hasExtendedPageLimit,
                        prefs = p
                    ))
                        uploadPdf(intent, unlocked, hasExtendedPageLimit, prefs = p, path = path) { url ->
                            uploadProcessedFile(url, path, name, numberOfPages, intent, intent)
                        }
                    else
                    notifyFromResource(null, path, getStringWithArgs(R.string.failed_to_upload_s, name), R.string.unable_to_read_selected_pdf, FileAction.UPLOAD_OTHER)
                }
            }
        }
    }

    open fun isPathUploadAllowed(): Boolean = false

    abstract fun uploadProcessedFile(webUrl: String, path: String, name: String, pages: Int, intent: Intent, nextIntent: Intent?)

    override fun shouldCopyToTemp(): Boolean =
        false

    override val statusFooter: String
        get() = uploadTitle

    /**
     * Passing reuploadedUrl marks this as a re-upload and replaces the existing remote file. Its
     * stored modification time is carried into the saved state; a fresh upload saves 0.
     */
    fun uploadPdf(intent: Intent, file: File?, flattened: Boolean, reuploadedUrl: String? = null, prefs: SharedPreferences = getPrefs(), path: String = file?.path ?: "", onSuccess: (String) -> Unit) {
        if (reuploadedUrl != null) {
            reuploading = true
            intent.putExtra("REUPLOADING", true)
        }

        val modified = if (reuploadedUrl != null) prefs.getLong("prefsKeyPdfModified_$reuploadedUrl") else 0L

        // The upload state is saved before onSuccess runs, so callers see it already recorded.
        uploadFile(intent, file, path, prefs, folder = "pdf", pathSuffix = "pdf", replace = reuploadedUrl != null) { url ->
            savePdfUploadState(url, modified, flattened, reuploadedUrl, prefs, path)
            onSuccess(url)
        }
    }
}
