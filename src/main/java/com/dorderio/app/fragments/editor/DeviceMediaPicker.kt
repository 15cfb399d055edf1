package com.dorderio.app.fragments.editor

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import app.callbacks2.AppConfig
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.create.MediaPickerFragment
import com.dorderio.app.model.Media
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import org.jetbrains.anko.uiThread

/**
 * Picks media stored on the device: asks for the storage permission, loads the media with
 * [fetchMedia] off the main thread and hands a tapped item on with [selectAndNotify].
 * "argAllowMultiple" and "argAllowSingle" shape the grid of the playable pickers.
 */
abstract class DeviceMediaPicker : MediaPickerFragment() {

    @JvmField
    var flow: MediaPickingFlow = MediaPickingFlow.EDITOR_IMAGE

    val allowMultiple: Boolean
        get() = arguments?.getBoolean("argAllowMultiple") == true

    val allowSingle: Boolean
        get() = arguments?.getBoolean("argAllowSingle") == true

    val isVideoMode: Boolean
        get() = flow.isVideo

    /** The notice shown when the storage permission is refused. */
    abstract val permissionMessageRes: Int

    /** The device's media, or null without the permission to read them. */
    abstract fun fetchMedia(context: Activity): List<Media>?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flow = pickingFlow
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        setupViews(savedInstanceState)
    }

    open fun setupViews(savedInstanceState: Bundle?) {
        loadMedia()
    }

    private fun loadMedia() {
        val activity = activity ?: return
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 5003)
            clearLoading()
            return
        }
        updateProgress(View.VISIBLE)
        doAsyncLogged {
            val media = fetchMedia(activity)
            uiThread {
                it.updateProgress(View.GONE)
                it.setItems(media ?: emptyList())
                it.clearLoading()
            }
        }
    }

    /** A pull reads the device again; its spinner stops once the media read are shown. */
    override fun onRefresh() = loadMedia()

    /** The first load's report (markLoaded) ends loading at once: the media are read in setupViews and on a pull. */
    override fun onLoadingStateChanged(isLoading: Boolean) = clearLoading()

    /** The media as read from the device, which the list shows again on return. */
    override val itemsCopy: List<Media> get() = ArrayList(items)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5003) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
                loadMedia()
            else
                showFragmentToast(getString(permissionMessageRes, AppConfig.appName))
        }
    }

    /** Hands the tapped [item] on to the screen that asked for media. */
    open fun selectAndNotify(item: Media, view: View, position: Int) = selectItem(item, view, position)

    override fun setViewMargin(v: View, position: Int) {
        selectAndNotify(items[position], v, position)
    }
}
