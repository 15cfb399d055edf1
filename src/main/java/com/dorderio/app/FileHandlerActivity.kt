/*
 * Shared base for activities that receive a file through an intent. onCreate shows a progress
 * dialog, and any dismissal of that dialog finishes the activity. handleFileIfAllowed then checks
 * that a file is present, applies the sign-in gate and requests storage permissions. The
 * subclass's handleFile runs only after all of these pass. Permission results call
 * handleFileIfAllowed again, up to three attempts in total.
 */
package com.dorderio.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import com.dorderio.core.base.ApiConfig
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.redirectToSignIn
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.iToast
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.requestPermissionsForActivity
import com.dorderio.invitations.R
import app.callbacks2.AppConfig
import app.display.getStringWithArgs

abstract class FileHandlerActivity : ToolbarActivity(), ApiConfig {
    /**
     * Incremented before each permission request; a granted result retries only while this is
     * below 3.
     */
    private var permissionRequestCount = 0

    fun handleFileIfAllowed() {
        // With neither a data URI nor EXTRA_STREAM, there is no file to handle.
        if (intent.data == null && !intent.hasExtra(Intent.EXTRA_STREAM)) {
            iToastRes(R.string.the_selected_file_seems_to_be_missing)
            finish()
        } else if (!requiresSignIn || isSignedIn || isOfflineMode) {
            permissionRequestCount++
            if (requestPermissionsForActivity(5002, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                handleFile()
            }
        } else {
            // The sign-in callback restarts the original intent, so the file is handled again
            // after signing in.
            redirectToSignIn(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in) { it.startActivity(intent) }
            finish()
        }
    }

    override val layoutId get() = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showProgress(R.string.loading)
        progressDialog?.setOnDismissListener {
            finish()
        }

        handleFileIfAllowed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 5002) {
            if (grantResults.anyDenied()) {
                iToast(getStringWithArgs(permissionRationaleRes, AppConfig.appName))
                finish()
            } else if (grantResults.isNotEmpty() && permissionRequestCount < 3)
                handleFileIfAllowed()
        }
    }

    open val permissionRationaleRes: Int
        get() = R.string.s_need_access_to_your_downloads_folder_to_save_your_file

    open val requiresSignIn: Boolean
        get() = true

    abstract fun handleFile()
}
