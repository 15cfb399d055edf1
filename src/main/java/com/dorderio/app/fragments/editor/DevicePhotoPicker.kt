package com.dorderio.app.fragments.editor

import android.app.Activity
import android.provider.MediaStore
import com.dorderio.app.Screen
import com.dorderio.app.model.Media
import com.dorderio.invitations.R

/** The gallery tab of the photo pickers: the device's images, newest first. */
class DevicePhotoPicker : DeviceMediaPicker() {

    override val screen = Screen.DEVICE_PHOTO_PICKER

    override val permissionMessageRes: Int
        get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images

    override fun fetchMedia(context: Activity): List<Media>? {
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN)
        val media = ArrayList<Media>()
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media._ID + " DESC"
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
            while (cursor.moveToNext()) {
                val path = cursor.getString(dataColumn)?.takeIf { it.isNotEmpty() } ?: continue
                media += Media(Media.typeAsset).apply {
                    assetId = cursor.getLong(idColumn).toString()
                    epochDate = cursor.getLong(dateColumn).takeIf { it > 0 } ?: System.currentTimeMillis()
                    mediaId = path
                    url = path
                    fileUrl = path
                }
            }
        }
        return media
    }
}
