/*
 * Handles the app's PDF flows as extension functions: opening a local file, exporting a project,
 * finding an already imported PDF by name, acting on a finished server conversion, reporting
 * import status and walking a user through the import dialogs. State is shared through
 * prefsOrDefault keys such as "prefsKeyUrlForPath_", "prefsKeyNameForUrl_" and
 * "prefsKeyAcceptedPdfTerms", and through the toolbar activity's progress dialog. Most
 * asynchronous callbacks first check isProgressShowing() or the result of dismissProgress2(), so a
 * progress dialog the user has already closed stops the flow. The import path runs
 * showImportPdfDialogs repeatedly, each accepted dialog calling it again with one more check
 * passed, until importPdfFromPathOrUri hands the file to scheduleImport.
 */
package com.dorderio.app.utilities

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.model.getMappedUrl
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.model.putCachedResult
import com.dorderio.app.model.updateProjectCaches
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.OnDownload
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.app.utilities.test.register
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.createAlertCompatBase
import com.dorderio.core.util.createAlertCompatWithCustomView
import com.dorderio.core.util.createAlertCompatWithMessage
import com.dorderio.core.util.createAlertCompatWithMessageForFragment
import com.dorderio.core.util.createNotificationChannelCompat
import com.dorderio.core.util.createProgressDialog
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getToolbarActivity
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.inflateActivityLayout
import com.dorderio.core.util.openFile
import com.dorderio.core.util.requestPermissionsForActivity
import com.dorderio.core.util.requestPermissionsForFragment
import com.dorderio.core.util.setProgressHeading
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.showCheckBoxDialog
import com.dorderio.core.util.showDialogSafely
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import app.display.externalDirectory
import app.display.getBoolean
import app.display.getString
import app.display.getStringSet
import app.display.getStringWithArgs
import app.display.getToolbarAccentColor
import app.display.isAtLeastNougat
import app.display.putBoolean2
import app.display.putLong2
import app.display.putObject
import app.display.putString2
import app.dialogs.Hosts as ServerUrls
import app.model.FileUploadEvent
import org.jetbrains.anko.notificationManager
import com.dorderio.core.util.withArgs
import app.core.fromHtml
import app.core.getFragmentToolbarActivity
import com.dorderio.core.util.info
import app.core.isSlowConnection
import app.core.isUnmeteredConnection
import app.core.logThrowable
import app.core.title
import app.core.setTitleArgument
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.utilities.exportEncryptedPdf
import com.dorderio.app.utilities.openEncryptedPdf
import com.dorderio.app.utilities.isConsentRequired
import app.network.NetworkResult
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import app.callbacks2.CreditPdfDownloader
import com.dorderio.app.model.EventConsumption
import app.callbacks2.PagesSelectionListener
import java.io.File
import java.net.URLEncoder

/**
 * Opens a local PDF. Signed-in users, offline mode and non-free flavors get the file straight away
 * through openEncryptedPdf. Everyone else first sees a guest dialog that requires both the terms
 * box and the privacy box; accepting calls viewPdf again with the same arguments. Every branch
 * ends by dismissing the progress dialog, either directly or through the guest dialog's dismiss
 * listener.
 */
fun ToolbarActivity.viewPdf(
    file: File,
    isFromThisApp: Boolean = true,
    originalPath: String? = null
) {
    Analytics.logSimpleEvent("View PDF")

    // A URL saved for this path under "prefsKeyUrlForPath_<path>" takes priority, so the project
    // keeps its password and identity. With no saved URL, the project is built from the path,
    // using the file name as its name.
    val project: Project =
        prefsOrDefault.getString("prefsKeyUrlForPath_" + file.path).let {
            if (it.isNotEmpty())
                Project.projectFromUrl(it)
            else
                Project.projectFromUrl(file.path, file.name, file.path)
        }

    // The file is checked before anything else, so a missing file or an empty path never reaches
    // the reader or the consent dialog.
    if (!file.exists() || file.path.isEmpty()) {
        iToastRes(this, R.string.unable_to_read_selected_pdf)
        dismissProgress2()
    } else if (isSignedIn || isOfflineMode || !isPdfFreeFlavor) {
        // A false result from openEncryptedPdf only shows a toast. The progress is dismissed
        // whether or not the file opened.
        if (!openEncryptedPdf(file, project.password))
            iToastRes(this, R.string.unable_to_read_selected_pdf)
        dismissProgress2()
    } else {
        // Guest mode: terms and privacy have to be accepted before the file is shown
        val onDismiss: () -> Unit = { dismissProgress2() }
        val onContinue: () -> Unit = { viewPdf(file, isFromThisApp, originalPath) }

        val view = inflateActivityLayout(R.layout.dialog_guest_mode)
        val cbTerms = view.findViewById<CompoundButton>(R.id.cbTerms)
        val cbPrivacy = view.findViewById<CompoundButton>(R.id.cbPrivacy)
        // The rights checkbox is cast with as?, so a layout without it leaves this null, and the
        // OK handler then skips the rights flag.
        val cbConfirmedAllRights = view.findViewById<View>(R.id.cbConfirmedAllRights) as? CompoundButton
        val tvTerms = view.findViewById<TextView>(R.id.tvTerms)
        val tvPrivacy = view.findViewById<TextView>(R.id.tvPrivacy)
        // When consent is not required, both boxes start ticked and the user only has to press OK.
        val checked = !isConsentRequired(this)

        // The three checkboxes are handed to the register and importPdf checkBox holders before
        // their state is set.
        register.checkBox.terms.set(cbTerms)
        register.checkBox.privacy.set(cbPrivacy)
        importPdf.checkBox.confirmAllFontRights.set(cbConfirmedAllRights)
        cbTerms.isChecked = checked
        cbPrivacy.isChecked = checked

        // In the pdf flavor, the extra line is inserted just before the closing span of the terms
        // text. For example, "...terms</span>" becomes "...terms<br/>" followed by that line and
        // "</span>". If the string has no "</span>", nothing is added.
        tvTerms.text = if (isPdfFlavor)
            fromHtml(
                getStringWithArgs(R.string.i_accept_the_s_terms_of_service, AppConfig.termsUrl).replace(
                    "</span>",
                    "<br/>" + getString(R.string.i_wont_use_the_app_for_illegal_purposes_etc) + "</span>"
                )
            )
        else
            fromHtml(getStringWithArgs(R.string.i_accept_the_s_terms_of_service, AppConfig.termsUrl))
        tvPrivacy.text = fromHtml(
            getStringWithArgs(
                R.string.i_understand_the_s1_privacy_policy_its_super_simple_s1_check_it_out,
                AppConfig.privacyUrl
            )
        )
        SelectableLinkMovementMethod.apply(tvTerms, false)
        SelectableLinkMovementMethod.apply(tvPrivacy, false)

        // Tapping anywhere on the row toggles its checkbox, not only tapping the box itself.
        view.findViewById<View>(R.id.llTerms).setOnClickListener { cbTerms.toggle() }
        view.findViewById<View>(R.id.llPrivacy).setOnClickListener { cbPrivacy.toggle() }

        // Set only when the user accepts, so the dismiss listener below knows not to dismiss the
        // progress that the next viewPdf call still needs.
        var accepted = false
        val dialog: Dialog? = createAlertCompatWithCustomView(R.string.continue_as_guest, view) {
            positiveButton(android.R.string.ok) {
                // Terms and privacy are both required; the rights box is optional. If either
                // required box is unticked, a toast explains why nothing happened.
                if (cbTerms.isChecked && cbPrivacy.isChecked) {
                    accepted = true
                    if (cbConfirmedAllRights?.isChecked == true)
                        // The font-rights flag is only ever set to true here and is never cleared,
                        // so one confirmation covers every later PDF.
                        prefsOrDefault.putBoolean2("prefsKeyHasAllFuturePdfFontsRights", true)
                    onContinue()
                } else
                    iToastRes(this@viewPdf, R.string.terms_must_be_accepted_to_proceed)
            }
        }.showAlertWithButtonDescriptions()

        // A null dialog means nothing was shown, so the progress is dismissed at once instead of
        // waiting for a dismissal that will never come.
        if (dialog != null)
            dialog.setOnDismissListener { if (!accepted) onDismiss() }
        else
            onDismiss()
    }
}

/**
 * Returns false only when the fragment-level permission request returns false. Otherwise it
 * returns true, even when no toolbar activity exists or the activity-level request fails and
 * nothing is exported.
 */
fun Fragment.exportPdf(
    project: Project,
    operation: ExportFormat,
    screenTitle: String?,
    downloadCount: Int?,
    projectPath: String = project.viewerUrlOrDefault
): Boolean {
    // Both permission requests use request code 9001, so results from the fragment check and the
    // activity check arrive under the same code.
    if (!requestPermissionsForFragment(9001, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        return false

    val activity = getFragmentToolbarActivity(this)

    if (activity != null && activity.requestPermissionsForActivity(9001, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        Analytics.logDownload("export " + operation.extension, screenTitle)

        info("Export ${projectPath} from ${screenTitle}")

        // When the format always covers the whole document, or the project has a single page, the
        // export service starts right away with the page list [0].
        if (operation.isExportedWithAllPages || project.pages.size == 1)
            activity.startServiceCompat(
                PdfExportService.createIntent(
                    activity,
                    project,
                    url = projectPath,
                    name = project.title,
                    format = operation,
                    pages = IntArray(size = 1) { 0 }
                )
            )
        else {
            // For any other case, the listener is registered before the picker is shown, and it
            // receives the activity, project, path and format. The page picker gets the project as
            // JSON under "argProject" and the path under "item".
            registerEventBus(PagesSelectionListener(activity, project, projectPath, operation))

            val pagesPickerFragment = DialogScreen.PROJECT_PAGES_PICKER.create()
            pagesPickerFragment.withArgs("argProject" to project.toJsonString(), "item" to projectPath)

            // The picker's title is the format's operationText.
            pagesPickerFragment.setTitleArgument(operation.operationText)

            activity.showDialog(pagesPickerFragment, animate = false)
        }
    }

    return true
}

/**
 * Exports the project's file on a background thread through exportEncryptedPdf, then dismisses the
 * progress on the UI thread. The activity is read from weakRef, so if it has gone the export is
 * skipped but the dismissal still runs.
 */
fun ToolbarActivity.exportRawPdf(
    project: Project,
    pages: List<Int>?,
    packageName: String?,
    share: Boolean,
    newPassword: String?,
    setPassword: Boolean,
    flattenAnnotations: Boolean,
    flattenRedactions: Boolean,
    flattenForms: Boolean
) {
    showProgress(R.string.preparing_file)

    doAsyncLogged {
        val activity = weakRef.get()

        if (activity != null) {
            val file = File(project.path)
            val password = project.password
            // Null means every page. For example, a 5-page project with pages [0, 2] exports pages
            // 0 and 2, while a list of 5 entries, or a null list, exports the whole file. Only the
            // list's size is compared with the page count, not its contents.
            val selectedPages = if (pages != null && pages.size != project.pages.size) pages.toTypedArray().toIntArray() else null

            activity.exportEncryptedPdf(
                file,
                password,
                project,
                newPassword,
                setPassword,
                flattenAnnotations,
                flattenRedactions,
                flattenForms,
                selectedPages,
                true,
                share
            )
        }

        uiThread {
            this@exportRawPdf.dismissProgress2()
        }
    }
}

/**
 * Looks up a project by title, ignoring case, and passes it to callback. The first match across
 * all cached project lists wins. An incomplete match is fetched again and written back into the
 * caches. With no cached match, the server is searched. On an error the callback is not called and
 * the progress is dismissed. If the progress was closed meanwhile, nothing happens at all.
 */
fun ToolbarActivity.findImportedPdf(name: String, callback: (Project?) -> Unit) {
    showProgressMessage(getStringWithArgs(R.string.fetching_file_s, name))

    val project = Cache.projectsByKey.values.asSequence().flatten().firstOrNull { it.title.equals(name, ignoreCase = true) }

    if (project != null) {
        if (project.isIncomplete)
            // The fetch callback runs only while progress is still showing, so a user who closed
            // the progress also cancels the lookup.
            fetchProjectWithId(project.encodedId) { fetched ->
                if (isProgressShowing()) {
                    if (fetched != null) {
                        updateProjectCaches(fetched)
                        callback(fetched)
                    } else {
                        showRequestError()
                        dismissProgress2()
                    }
                }
            }
        else
            callback(project)
    } else {
        // For example, companyId 42 and the name "My File" give
        // "brand/companies/42/designs?q[name.keyword]=My+File&limit=5", because URLEncoder encodes
        // the space as "+".
        val url = "brand/companies/%s/designs".format(companyId) + "?q[name.keyword]=" + URLEncoder.encode(name, "utf-8") + "&limit=5"

        // Only the first search hit is used. An empty result array passes null from
        // optJSONObject(0) on to makeProjectFromJson.
        val search: (NetworkResult<JSONArray>) -> Unit = { result ->
            if (isProgressShowing()) {
                if (result.result == null) {
                    showRequestError()
                    dismissProgress2()
                } else
                    callback(makeProjectFromJson(result.result.optJSONObject(0)))
            }
        }

        FirestarterK(this, url, baseUrl = ServerUrls.apiBaseUrl(), callback = search)
    }
}

/**
 * Builds a title for a conversion URL from its endpoint. The endpoint is the last path segment up
 * to its first '-': "a/b/name-12.json" gives "name". ExportFormat is checked first, then
 * ConvertToPdfService.Format. "mergepdfs" gets the merge title, and any other endpoint gets the
 * generic convert title.
 */
fun String.getConversionTitle(): String {
    val endpoint = substringAfterLast('/').substringBefore('-')
    val exportFormat = ExportFormat.values().find { it.endpointPath == endpoint }

    var a = if (exportFormat == null) {
        when (ConvertToPdfService.Format.values().find { it.endpoint == endpoint }) {
            null -> getString(
                if (endpoint == "mergepdfs")
                    R.string.merge_pdfs
                else
                    R.string.convert
            )
            ConvertToPdfService.Format.JPG -> getStringWithArgs(R.string.convert_s1_to_s2, "JPG", "PDF")
            ConvertToPdfService.Format.PNG -> getStringWithArgs(R.string.convert_s1_to_s2, "PNG", "PDF")
            ConvertToPdfService.Format.DOC -> getStringWithArgs(R.string.convert_s1_to_s2, "DOC", "PDF")
            ConvertToPdfService.Format.DOCX -> getStringWithArgs(R.string.convert_s1_to_s2, "DOCX", "PDF")
            ConvertToPdfService.Format.PPT -> getStringWithArgs(R.string.convert_s1_to_s2, "PPT", "PDF")
            ConvertToPdfService.Format.PPTX -> getStringWithArgs(R.string.convert_s1_to_s2, "PPTX", "PDF")
            ConvertToPdfService.Format.AI -> getStringWithArgs(R.string.convert_s1_to_s2, "AI", "PDF")
        }
    } else
        exportFormat.operationText

    // Only when the URL's conversion data has already been cached is the source's saved name added
    // on a second line, for example "Convert JPG to PDF\nholiday.jpg".
    val mapped = getMappedUrl()

    if (mapped != null) {
        // The cached JSON has to contain "source"; JSONObject.getString throws if it does not.
        val source = JSONObject(mapped).getString("source")
        val withName =
            if (prefsOrDefault.contains("prefsKeyNameForUrl_$source"))
                "$a\n" + prefsOrDefault.getString("prefsKeyNameForUrl_$source")
            else
                null

        if (withName != null)
            a = withName
    }

    return a
}

/**
 * Uses a folder named after product inside the app's external Documents directory. When
 * getExternalFilesDir returns null, it uses "temp_content_uri_folder" under externalDirectory
 * instead. Neither folder is created here.
 */
fun Context.getTempContentUriFolder(): File {
    val folder = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)

    return folder?.let { File(it, product) } ?: File(externalDirectory, "temp_content_uri_folder")
}

/**
 * Copies a content URI into the temp folder, then converts the copy, views it or opens it
 * elsewhere. Returns null when the fragment has no activity; otherwise it returns whatever
 * fileFrom returns. A URI with no path throws at uri.path!!.
 */
fun ScreenFragment.convertAndOpenDocument(uri: Uri): Pair<File?, String?>? {
    val activity = activity ?: return null
    val filename = File(uri.path!!).name
    val msg = getStringWithArgs(R.string.fetching_file_s, filename)

    val progressBar = progressDialog?.findViewById<View>(android.R.id.progress) as? ProgressBar

    // An existing indeterminate progress dialog is reused with a new message; a failure while
    // doing that is only logged. Otherwise the fragment's progress is replaced by the toolbar
    // activity's progress.
    if (progressDialog != null && (progressBar == null || progressBar.isIndeterminate)) {
        try {
            progressDialog!!.setProgressHeading(null)
            progressDialog!!.setProgressMessage(msg)
            showDialogSafely(progressDialog!!)
        } catch (t: Throwable) {
            logThrowable(6, t)
        }
    } else {
        dismissProgress()
        toolbarActivity?.showProgress(msg)
    }

    val data = Intent().setData(uri)
    // Once the copy's real file name is known, it replaces the name taken from the URI in the
    // progress message.
    return activity.fileFrom(data, activity.getTempContentUriFolder(), maintainFileName = true, acquiredFileName = { filename ->
        progressDialog?.setProgressMessage(getStringWithArgs(R.string.fetching_file_s, filename))
    }) { pdfFile, originalPath ->
        if (toolbarActivity?.dismissProgress2() != true) {
            pdfFile?.openFile()
        } else if (pdfFile == null) {
            iToastRes(activity, R.string.unable_to_read_selected_pdf)
        } else {
            // The file type is found from its extension's MIME type. A known convertible type
            // either sends guests to sign-up, when the format requires it, or starts
            // ConvertToPdfService with the format's ordinal and the file path. Anything else is
            // viewed as a PDF.
            val mimeType = getMimeTypeByExtension(pdfFile.extension)

            val format = if (mimeType != null) ConvertToPdfService.Format.values().find { it.mimeType == mimeType } else null

            if (!isSignedIn && format != null && format.requiresSignIn)
                activity.redirectToSignUp()
            else if (format != null) {
                val intent = activity.intentFor<ConvertToPdfService>(
                    "index" to format.ordinal,
                    "item" to pdfFile.path
                ).setData(null)
                activity.startServiceCompat(intent)
            } else
                activity.getToolbarActivity()?.viewPdf(pdfFile, originalPath = originalPath)
        }
    }
}

/**
 * Entries are stored as the project id, ':', then the name. For example, id "ab" with the entry
 * "ab:x.pdf" gives "x.pdf", and "abc:y.pdf" is not one of its entries. An empty id gives null.
 */
fun getImportedPdfName(projectId: String) = if (projectId.isEmpty()) null else
    prefsOrDefault.getStringSet("prefsKeyPdfProjects").find { it.startsWith("$projectId:") }?.substring(projectId.length + 1)

/**
 * For example, 2 or less, or any value for unlocked users, gives the "we will tell you" text. 5
 * gives busy, 15 gives very busy and 25 gives extremely busy.
 */
fun getServerBusyMessage(msToProcessing: Int) = getString(
    if (isCompanyOrPdfUnlocked || msToProcessing < 3)
        R.string.we_will_tell_you_when_its_ready
    else if (msToProcessing < 10)
        R.string.our_servers_are_busy_etc
    else if (msToProcessing < 20)
        R.string.our_servers_are_very_busy_etc
    else
        R.string.our_servers_are_extremely_busy_etc
)

/**
 * Acts on a finished server conversion described by a JSON data URL. loadConversionData supplies
 * the data, and ignores URLs that do not end in ".json". If the endpoint matches an ExportFormat,
 * the exported files are downloaded. If it matches a ConvertToPdfService.Format, that service is
 * started with the converted file. Any other endpoint downloads a single PDF.
 */
fun Context.handleConversion(dataUrl: String) {
    loadConversionData(dataUrl, true) { mapped ->
        val prefs = prefsOrDefault

        val operation = dataUrl.substringAfterLast('/').substringBefore('-')
        val source = mapped.getString("source")
        val targetUrls = mapped.optJSONArray("target")
        // A "target" array with exactly one URL is unwrapped to that URL. Otherwise the string
        // form of "target" is used, or "" if the field is missing.
        val target = if (targetUrls != null && targetUrls.length() == 1) targetUrls.getString(0) else mapped.optString("target")
        val targetSecure = target.toSecureUrl()
        // The saved name of the source file, or "PDF" when none is stored.
        val nameForSource = prefs.getString("prefsKeyNameForUrl_" + source, "PDF")!!

        val _operation = ExportFormat.values().find { it.endpointPath == operation }

        val notificationId = NotificationService.notificationIdFor(source)

        // When the export service is running, the cancel request goes through it with an intent
        // extra rather than straight to the notification manager. The merge, convert and import
        // branches below follow the same pattern.
        if (PdfExportService::class.java.name in NotificationService.runningServices)
            startServiceCompat(intentFor<PdfExportService>("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId))
        else
            notificationManager.cancel(notificationId)

        if (_operation == null) {
            val converter = ConvertToPdfService.Format.values().find { it.endpoint == operation }

            if (converter != null) {
                notificationManager.cancel(NotificationService.notificationIdFor(source))

                if (isPdfOrDorderioNoApp) {
                    // "already_converted" is sent with the target URL. The name gets ".pdf" added
                    // unless it already ends in it, ignoring case: "Report" becomes "Report.pdf",
                    // while "a.PDF" stays as it is.
                    val intent = intentFor<ConvertToPdfService>(
                        "index" to converter.ordinal,
                        "item" to targetSecure,
                        "text" to if (!nameForSource.endsWith(".pdf", ignoreCase = true))
                            "$nameForSource.pdf"
                        else
                            nameForSource,
                        "already_converted" to true
                    ).setData(null)
                    startServiceCompat(intent)
                }
            } else {

                if (isPdfOrDorderioNoApp) {
                    val notificationId = NotificationService.notificationIdFor(source)

                    if (PdfMergeService::class.java.name in NotificationService.runningServices) {
                        startServiceCompat(
                            intentFor<PdfMergeService>("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId)
                        )
                    } else {
                        notificationManager.cancel(notificationId)
                    }
                }

                // The result is downloaded under the source's name. The download id is kept under
                // "prefsKeyPdfFilePathForUrl_<target>". A null id shows a failure notification
                // instead of a started one.
                val fileName = if (nameForSource.endsWith(".pdf", ignoreCase = true)) nameForSource else "$nameForSource.pdf"
                val downloadId = downloadFileWithDefaults(
                    this,
                    targetSecure,
                    fileName = fileName
                )

                if (downloadId != null) {
                    prefs.putString2("prefsKeyPdfFilePathForUrl_$targetSecure", downloadId.toString())
                    FileNotificationService.startDownload(targetSecure, nameForSource, mayTakeAWhile = true)
                } else
                    FileNotificationService.failDownload(targetSecure, nameForSource, targetSecure)
            }
        } else {

            if (isPdfOrDorderioNoApp) {
                val notificationId = NotificationService.notificationIdFor(source)

                if (PdfConvertService::class.java.name in NotificationService.runningServices) {
                    startServiceCompat(
                        intentFor<PdfConvertService>("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId)
                    )
                } else {
                    notificationManager.cancel(notificationId)
                }
            }
            // This URL is saved against every download id in this branch, under
            // "prefsKeyShareAfterDownload_<id>".
            val sourceDataUrl = _operation.buildUrl(source)

            // Each target URL is converted with toSecureUrl. Without an array, the single target
            // is used.
            val targets = if (targetUrls != null)
                (0 until targetUrls.length()).map { targetUrls.getString(it).toSecureUrl() }
            else
                listOf(targetSecure)

            if (targets.size == 1) {
                val dataUrl = targets[0]
                // The exported URL and the time of the conversion are saved per source and
                // endpoint. For example, source "s" and endpoint "e" give
                // "prefsKeyExportedUrlForSourceUrlAndEndpoint_s_e".
                prefs.putString2("prefsKeyExportedUrlForSourceUrlAndEndpoint_%1\$s_%2\$s".format(source, operation), dataUrl)
                prefs.putLong2("prefsKeyLastConversionForSourceUrlAndEndpoint_%1\$s_%2\$s".format(source, operation), System.currentTimeMillis())

                // A ".zip" target is named as a zip. Zip files and whole-document formats are
                // reported as downloads that may take a while.
                val fileName = _operation.buildFileName(nameForSource, dataUrl.endsWith(".zip"))

                val downloadId = downloadFileWithDefaults(this, dataUrl, fileName = fileName)

                if (downloadId != null) {
                    prefs.putString2("prefsKeyShareAfterDownload_$downloadId", sourceDataUrl)
                    FileNotificationService.startDownload(
                        dataUrl,
                        fileName,
                        mayTakeAWhile = dataUrl.endsWith(".zip") || _operation.isExportedWithAllPages
                    )
                } else
                    FileNotificationService.failDownload(dataUrl, fileName, dataUrl)
            } else {
                // With several targets, the two maps keep the order in which downloads started.
                // Each maps a URL to its file name.
                val downloaded = LinkedHashMap<String, String>()
                val failed = LinkedHashMap<String, String>()

                // The page choice stored under the source data URL is read back. A missing value,
                // "{}" or unreadable JSON all give null, which downloads every target.
                val onDownload: OnDownload? = try {
                    val json = prefs.getString("prefsKeyShareAfterDownload_$sourceDataUrl", null)
                    if (json != null && json != "{}")
                        fromJson(json, object : TypeToken<OnDownload>() {})
                    else
                        null
                } catch (t: Throwable) {
                    logThrowable(6, t)
                    null
                }

                // Only the pages picked for this export are downloaded, all of them if nothing was picked
                val positions = onDownload?.pages ?: targets.indices.toList()

                for (position in positions) {
                    val dataUrl = targets[position]
                    // Each file name is prefixed with its 1-based position, so position 0 gives
                    // "1-<name>".
                    val fileName =
                        if (targets.size > 1) {
                            "${position + 1}-${_operation.buildFileName(nameForSource, false)}"
                        } else {
                            _operation.buildFileName(nameForSource, false)
                        }

                    val downloadId = downloadFileWithDefaults(this, dataUrl, fileName = fileName)

                    if (downloadId != null) {
                        prefs.putString2("prefsKeyShareAfterDownload_$downloadId", sourceDataUrl)
                        downloaded[dataUrl] = fileName
                    } else
                        failed[dataUrl] = fileName
                }

                // Any failure wins: one failure notification lists all failed URLs and names
                // joined with ", ", and the successful ones are not reported. Only when nothing
                // failed, and at least one download started, is a single start notification shown.
                if (failed.isNotEmpty()) {
                    val text = failed.keys.joinToString()
                    val fileName = failed.values.joinToString()
                    FileNotificationService.failDownload(text, fileName, text)
                } else if (downloaded.isNotEmpty()) {
                    val text = downloaded.keys.joinToString()
                    val fileName = downloaded.values.joinToString()
                    FileNotificationService.startDownload(text, fileName)
                }
            }
        }
    }
}

/**
 * One line for each warning that applies, then the question. For example, mobile only gives the
 * mobile-data line, a newline and "Do you want to proceed?".
 */
fun buildImportWarningMessage(mobile: Boolean, slow: Boolean): String =
    buildString {
        if (mobile)
            appendLine(getString(R.string.uploading_and_processing_a_pdf_may_use_up_a_large_amount_of_mobile_data))

        if (slow)
            appendLine(getString(R.string.uploading_and_processing_a_pdf_may_take_a_very_long_time_with_your_current_connection))

        append(getString(R.string.do_you_want_to_proceed_q))
    }

/**
 * Call this method to update pdf import progress.
 * @return False if another pdf is being imported or if the posted status has not been consumed
 */
fun Context.handleImportStatus(currentStatus: FileUploadEvent, projectId: String, status: String?, newNotificationId: Int): Boolean {
    // An empty projectId, or one with no stored import entry, returns false before any
    // notification is touched.
    val currentPdfName: String = getImportedPdfName(projectId) ?: return false

    // Only the import whose stored name equals the status URI is updated; any other status returns
    // false.
    val isUploadingThis = currentPdfName == currentStatus.uri

    if (isUploadingThis) {
        val notificationId = currentStatus.notificationId

        if (PdfImportService::class.java.name in NotificationService.runningServices)
            startServiceCompat(intentFor<PdfImportService>("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId))
        else
            notificationManager.cancel(notificationId)

        // The display name saved for the PDF's name, used in the success and failure texts.
        val name = prefsOrDefault.getString("prefsKeyNameForUrl_$currentPdfName")

        val event: FileUploadEvent

        // Only "parsed" counts as success. Any other status, including null, is treated as a
        // failure.
        when (status) {
            "parsed" -> {
                // Every cached key's pagination data has lastUpdate reset to 0, so it reads as
                // never updated.
                for (item in Cache.projectsByKey.keys)
                    item.getPaginationData().lastUpdate = 0L

                event = FileUploadEvent(
                    "cmdPdfImportSuccess", currentPdfName,
                    newNotificationId,
                    100,
                    false,
                    false,
                    getStringWithArgs(R.string.successfully_imported_s, name),
                    FileAction.EDIT,
                    projectId
                )
            }
            else -> {
                // With a project id, the failure event carries it and the CONTACT action. Without
                // one, it uses UPLOAD_OTHER and carries no id.
                val event_r =
                if (projectId.isNotEmpty())
                    FileUploadEvent(
                        "cmdPdfImportFail",
                        currentPdfName,
                        newNotificationId,
                        100,
                        false,
                        false,
                        getStringWithArgs(R.string.failed_to_import_s, name),
                        FileAction.CONTACT,
                        projectId
                    )
                else
                    FileUploadEvent(
                        "cmdPdfImportFail",
                        currentPdfName,
                        newNotificationId,
                        100,
                        false,
                        false,
                        getStringWithArgs(R.string.failed_to_import_s, name),
                        FileAction.UPLOAD_OTHER
                    )
                event = event_r
            }
        }

        info("About to post $event")

        // The event is saved before it is posted, so the last status can still be read from prefs.
        prefsOrDefault.putObject("prefsKeyPdfImportStatus", event, object : TypeToken<FileUploadEvent>() {})

        // Consumption is tracked only for a non-zero notification id. With id 0, the method
        // returns true; otherwise it returns whether a receiver set consumed by the time post
        // returns.
        val consumption = if (newNotificationId != 0) EventConsumption() else null

        Event(event.event, data = event, extra = consumption).post(0L)

        return consumption == null || consumption.consumed
    }

    return false
}

@JvmName("handleImportStatusFor")
fun handleImportStatus(context: Context, currentStatus: FileUploadEvent, projectId: String, status: String?, newNotificationId: Int) =
    context.handleImportStatus(currentStatus, projectId, status, newNotificationId)

/**
 * Guests see a terms dialog and then sign-up, after which import runs again with allowPdfTab set
 * to false. Signed-in users with no credit change first look for an existing import with the same
 * title and use it if found. After a credit update, the uploaded file is opened directly.
 */
fun ToolbarActivity.importAndEditPdf(project: Project, via: String, allowPdfTab: Boolean = true, isCreditUpdated: Boolean = false) {
    if (!isSignedIn) {
        var accepted = prefsOrDefault.getBoolean("prefsKeyAcceptedPdfTerms")
        var confirmedAllRights = false

        // The box starts as previously accepted, and each change updates accepted.
        val dialog = showCheckBoxDialog(
            getString(R.string.i_wont_use_the_app_for_illegal_purposes_etc),
            getString(R.string.import_this_pdf_q),
            (if (isPdfFreeFlavor) "" else getString(R.string.change_add_or_remove_texts_fonts_images_colors_and_any_other_elements_of_any_pdf) + "\n") +
                    getString(R.string.you_must_create_an_account_or_sign_in_with_dorderio_etc),
            prefsOrDefault.getBoolean("prefsKeyAcceptedPdfTerms"),
            null,
            { accepted = it }
        )

        // Used by both the positive and the neutral button. Without accepted terms, only a toast
        // appears and the dialog stays open.
        fun importAfterLogin() {
            if (accepted) {
                dialog?.dismiss()

                prefsOrDefault.putBoolean2("prefsKeyAcceptedPdfTerms", true)

                if (confirmedAllRights)
                    prefsOrDefault.putBoolean2("prefsKeyHasAllFuturePdfFontsRights", true)

                redirectToSignUp(null) {
                    it.getToolbarActivity()?.importAndEditPdf(project, via, false)
                }
            } else
                iToastRes(this, R.string.terms_must_be_accepted_to_proceed)
        }

        // The button listeners are replaced after the dialog is shown, so a click no longer closes
        // the dialog automatically. It closes only through dialog?.dismiss() once the terms are
        // accepted.
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { importAfterLogin() }
        dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener { importAfterLogin() }
    } else if (!isCreditUpdated)
        findImportedPdf(project.title) { existing ->
            importPdfTracked(existing ?: project, via, allowPdfTab)
        }
    else
        openUploadedPdf(this, project, via)
}

/**
 * Uses the project behind the URL saved for this path, if one exists, and imports it without
 * asking for confirmation again.
 */
internal fun openUploadedPdf(activity: ToolbarActivity, project: Project, via: String) {
    activity.dismissProgress2()

    val name = prefsOrDefault.getString("prefsKeyUrlForPath_" + project.path)
    val projectId = if (name.isNotEmpty()) Project.projectFromUrl(name) else project
    activity.importPdfTracked(projectId, via, skipImportConfirmation = true)
}

/**
 * Connection warnings are skipped whenever the project's viewer URL differs from its path.
 */
fun ToolbarActivity.importPdfTracked(project: Project, via: String, withProgressShown: Boolean = false, skipImportConfirmation: Boolean = false) {
    Analytics.logEvent("Import PDF", mapOf("via" to via))
    showImportPdfDialogs(project, withProgressShown, skipImportConfirmation, project.viewerUrlOrDefault != project.path)
}

@JvmName("showImportPdfDialogsFor")
internal fun showImportPdfDialogs(activity: ToolbarActivity, project: Project, withProgressShown: Boolean, skipImportConfirmation: Boolean, skipConnectionChecks: Boolean) =
    activity.showImportPdfDialogs(project, withProgressShown, skipImportConfirmation, skipConnectionChecks)

/**
 * Runs one step of the import: sign-in, then the offline check, then terms, then import
 * confirmation, then the mobile-data or slow-connection warning, then the import itself. Accepting
 * a dialog calls this function again with that step marked as done. Accepted terms are saved in
 * prefs; confirmation sets skipImportConfirmation; the warning sets skipConnectionChecks.
 */
internal fun ToolbarActivity.showImportPdfDialogs(
    project: Project,
    withProgressShown: Boolean,
    skipImportConfirmation: Boolean,
    skipConnectionChecks: Boolean
) {
    val mobileData =
        !isUnmeteredConnection(this)
    val slowConnection =
        isSlowConnection(this, true)

    // When the caller showed progress, dismissing a dialog without accepting it also dismisses the
    // progress. accepted stops that when the flow moves on to the next step.
    var accepted = false
    var _dialog: Dialog? = null

    if (!isSignedIn)
        redirectToSignUp {
            it.getToolbarActivity()?.showImportPdfDialogs(project, withProgressShown, skipImportConfirmation, skipConnectionChecks)
        }
    else if (isOfflineWithToast(this)) {
        if (withProgressShown)
            dismissProgress2()
    } else if (!prefsOrDefault.getBoolean("prefsKeyAcceptedPdfTerms")) {
        val pdfIntroView: View = inflateActivityLayout(R.layout.dialog_pdf_intro)
        val cbTerms = pdfIntroView.findViewById<CompoundButton>(R.id.cbTerms)
        val cbConfirmedAllRights = pdfIntroView.findViewById<CompoundButton>(R.id.cbConfirmedAllRights)
        importPdf.checkBox.confirmTerms.set(cbTerms)
        importPdf.checkBox.confirmAllFontRights.set(cbConfirmedAllRights)

        val termsDialog = createAlertCompatBase {
            customView = pdfIntroView
            // The empty OK handler is replaced below, so an unticked terms box leaves the dialog
            // open and shows a toast.
            positiveButton(android.R.string.ok) {}
        }.showAlertWithButtonDescriptions()

        if (termsDialog != null) {
            termsDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                if (cbTerms.isChecked) {
                    accepted = true
                    prefsOrDefault.putBoolean2("prefsKeyAcceptedPdfTerms", true)

                    if (cbConfirmedAllRights.isChecked)
                        prefsOrDefault.putBoolean2("prefsKeyHasAllFuturePdfFontsRights", true)

                    termsDialog.dismiss()
                    // The terms are saved before this call, so the next pass skips the terms step.
                    showImportPdfDialogs(project, withProgressShown, skipImportConfirmation, skipConnectionChecks)
                } else
                    iToastRes(this, R.string.terms_must_be_accepted_to_proceed)
            }
            _dialog = termsDialog
        }
    } else if (!skipImportConfirmation) {
        _dialog = createAlertCompatWithMessage(
            getStringWithArgs(
                R.string.you_have_no_existing_project_with_the_name_s_etc,
                project.title
            ), getString(R.string.import_this_pdf_q)
        ) {
            positiveButton(R.string.import_and_edit) {
                accepted = true
                showImportPdfDialogs(project, withProgressShown, true, skipConnectionChecks)
            }
            negativeButton(android.R.string.cancel) {}
        }.showAlertWithButtonDescriptions()
    } else if (!skipConnectionChecks && (mobileData || slowConnection)) {
        _dialog = createAlertCompatWithMessage(
            buildImportWarningMessage(
                mobileData,
                slowConnection
            ), getString(R.string.attention)
        ) {
            positiveButton(R.string.proceed) {
                accepted = true
                showImportPdfDialogs(project, withProgressShown, skipImportConfirmation, true)
            }
            negativeButton(android.R.string.cancel) {}
        }.showAlertWithButtonDescriptions()
    } else if (withProgressShown) {
        // The page count is passed only when it is positive. onSchedule removes the progress
        // dialog's dismiss listener before scheduleImport dismisses the progress, so that
        // dismissal does not run the listener.
        importPdfFromPath(
            project.viewerUrlOrDefault,
            if (project.pageCount > 0) project.pageCount else null
        ) {
            progressDialog?.setOnDismissListener(null)
        }
    } else {
        importPdfFromPath(
            project.viewerUrlOrDefault,
            if (project.pageCount > 0) project.pageCount else null
        )
    }

    // The var is copied into a val so it can be smart-cast after the null check.
    val dialog = _dialog
    if (withProgressShown && dialog != null)
        dialog.setOnDismissListener { if (!accepted) dismissProgress2() }
}

fun ToolbarActivity.importPdfFromUri(
    uri: Uri,
    pageCount: Int? = null,
    onSchedule: (() -> Unit)? = null
) = importPdfFromPathOrUri(null, uri, pageCount, onSchedule)

fun ToolbarActivity.importPdfFromPath(
    pathOrUrl: String,
    pageCount: Int? = null,
    onSchedule: (() -> Unit)? = null
) = importPdfFromPathOrUri(pathOrUrl, null, pageCount, onSchedule)

private fun ToolbarActivity.importPdfFromPathOrUri(
    pathOrUrl: String?,
    uri: Uri?,
    pageCount: Int?,
    onSchedule: (() -> Unit)?
) {
    // At least one of pathOrUrl and uri must be set; with both null, a NullPointerException is
    // thrown.
    if (pathOrUrl == null)
        uri ?: throw NullPointerException("Must supply uri, url or path")

    // Unlocked users schedule the import at once. Others first refresh their roles, then schedule
    // directly if now unlocked, or after fetchCredit otherwise. All of this happens only while the
    // loading progress is still showing.
    if (isCompanyOrPdfUnlocked) {
        scheduleImport(onSchedule, this, pathOrUrl, uri, pageCount)
    } else {
        showProgress(R.string.loading)
        updateUserRoles(this) { success: Boolean ->
            if (isProgressShowing()) {
                if (!success) {
                    dismissProgress2()
                    showRequestError()
                } else if (isCompanyOrPdfUnlocked)
                    scheduleImport(onSchedule, this, pathOrUrl, uri, pageCount)
                else
                    fetchCredit {
                        scheduleImport(onSchedule, this, pathOrUrl, uri, pageCount)
                    }
            }
        }
    }
}

/**
 * Lets other code in the module reach the private scheduleImport.
 */
internal fun schedulePdfImport(onSchedule: (() -> Unit)?, activity: ToolbarActivity, pathOrUrl: String?, uri: Uri?, pageCount: Int?) =
    scheduleImport(onSchedule, activity, pathOrUrl, uri, pageCount)

private fun scheduleImport(onSchedule: (() -> Unit)?, activity: ToolbarActivity, pathOrUrl: String?, uri: Uri?, pageCount: Int?) {
    // Order matters here: onSchedule runs before the progress is dismissed, then the import is
    // attempted.
    onSchedule?.invoke()
    activity.dismissProgress2()
    ScheduledImport.attemptImport(ScheduledImport(activity, pathOrUrl, uri, pageCount))
}

/**
 * Calls onLoaded with the conversion JSON. URLs not ending in ".json" return without calling it.
 * Data already cached is passed on with no request. Otherwise the JSON is fetched as a guest and
 * cached before onLoaded runs, and a failed fetch shows a request error.
 */
fun Context.loadConversionData(dataUrl: String, showProgress: Boolean, onLoaded: (JSONObject) -> Unit) {
    if (!dataUrl.endsWith(".json"))
        return

    val mapped = dataUrl.getMappedUrl()

    if (mapped != null)
        onLoaded(JSONObject(mapped))
    else {
        if (showProgress) {
            // With a toolbar activity, its progress dialog is used. Without one, an ongoing,
            // indeterminate notification is shown on channel "2.info", with the URL's hashCode as
            // its id.
            val a = getToolbarActivity()

            if (a != null)
                a.showProgress(R.string.loading)
            else {
                val manager = notificationManager
                val notificationId = dataUrl.hashCode()

                createNotificationChannelCompat("2.info", getString(R.string.system))

                val n = NotificationCompat.Builder(this, "2.info")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setColor(getToolbarAccentColor(this))
                        .setOngoing(true)
                        .setProgress(0, 0, true)
                        .setContentText(getString(R.string.loading))

                // The app name is set as the title only below Nougat.
                if (!isAtLeastNougat)
                    n.setContentTitle(AppConfig.appName)

                manager.notify(notificationId, n.build())
            }
        }

        val apiClient = FirestarterK(this, dataUrl, baseUrl = "", guest = true) { result: NetworkResult<JSONObject> ->
            if (showProgress && getToolbarActivity() == null)
                notificationManager.cancel(dataUrl.hashCode())

            if (showProgress) {
                val a = getToolbarActivity()

                // A false result from dismissProgress2 means the user already closed the progress,
                // so the result is dropped and onLoaded is not called.
                if (a != null && !a.dismissProgress2())
                    return@FirestarterK
            }

            val json = result.result

            if (json != null) {
                putCachedResult(dataUrl, json)
                onLoaded(json)
            } else
                showRequestError()
        }
    }
}

/**
 * Offline, a toast is shown and nothing starts. On mobile data or a slow connection, a warning
 * must be accepted first, unless allowAnyFileSize is set.
 */
fun Fragment.requestFile(intent: Intent, requestCode: Int, allowAnyFileSize: Boolean) {
    val mobileData =
        !isUnmeteredConnection(activity)
    val slowConnection =
        isSlowConnection(activity, true)

    if (isOfflineWithToast(activity))
        return

    if (!allowAnyFileSize && (mobileData || slowConnection)) {
        createAlertCompatWithMessageForFragment(this, buildImportWarningMessage(mobileData, slowConnection), getString(R.string.attention)) {
            positiveButton(R.string.proceed) {
                this@requestFile.startActivityForResult(intent, requestCode)
            }
            negativeButton(android.R.string.cancel) {}
        }.showAlertWithButtonDescriptions()
    } else
        startActivityForResult(intent, requestCode)
}

/**
 * Copies a URI into the temp folder and views the copy. If the progress was already gone, the copy
 * is passed to openFile instead. A URI with no path throws at uri.path!!.
 */
fun ToolbarActivity.viewRawPdf(uri: Uri) {
    val filename = File(uri.path!!).name
    showProgressMessage(getStringWithArgs(R.string.fetching_file_s, filename))

    val data = Intent().setData(uri)
    fileFrom(data, getTempContentUriFolder(), maintainFileName = true, acquiredFileName = { filename ->
        progressDialog?.setProgressMessage(getStringWithArgs(R.string.fetching_file_s, filename))
    }) { pdfFile, originalPath ->
        if (!dismissProgress2()) {
            pdfFile?.openFile()
        } else if (pdfFile == null) {
            iToastRes(this, R.string.unable_to_read_selected_pdf)
        } else {
            getToolbarActivity()?.viewPdf(pdfFile, originalPath = originalPath)
        }
    }
}

/**
 * Returns null when the fragment has no toolbar activity, and Unit otherwise. Fewer than two
 * projects only shows a toast. The merge starts at once when free downloads are allowed, or when
 * no project is a non-raw PDF. Otherwise user roles are refreshed first, and the merge goes ahead
 * only if that succeeds and the progress is still showing.
 */
fun mergePdfs(
    fragment: Fragment,
    projects: List<Project>,
    screenTitle: String
): Unit? {
    val a = getFragmentToolbarActivity(fragment) ?: return null
    when {
        projects.size < 2 -> iToastRes(a, R.string.select_a_project)
        canDownloadFreePdf() -> {
            Analytics.logDownload("merge pdf", screenTitle)
            CreditPdfDownloader(a, projects, null).checkCreditAndDownload()
        }

        else -> {
            val pdfOperations = projects.filter { it.isPdf && !it.isRawPdf }

            if (pdfOperations.isEmpty()) {
                Analytics.logDownload("merge pdf", screenTitle)
                CreditPdfDownloader(a, projects, null).checkCreditAndDownload()
            } else {
                a.showProgress(R.string.loading)

                updateUserRoles(a) { success: Boolean ->
                    if (a.isProgressShowing()) {
                        a.dismissProgress2()

                        if (success) {
                            Analytics.logDownload("merge pdf", screenTitle)
                            CreditPdfDownloader(a, projects, null).checkCreditAndDownload()
                        } else
                            a.showRequestError()
                    }
                }
            }
        }
    }
    return Unit
}
