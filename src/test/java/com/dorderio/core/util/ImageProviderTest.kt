package com.dorderio.core.util

import com.dorderio.app.AppTestRunner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The manifest's image and video providers serve the app's shared files to other apps. */
@RunWith(AppTestRunner::class)
class ImageProviderTest {

    @Test
    fun servesTheSharedImageAndVideo() {
        val app = RuntimeEnvironment.getApplication()
        File(app.filesDir, "image").writeBytes(byteArrayOf(1, 2, 3))
        File(app.filesDir, "shared_videos/video").writeBytes(byteArrayOf(4, 5))
        val resolver = app.contentResolver

        assertEquals("content://${app.packageName}/", ImageProvider.contentUri.toString())
        assertEquals("image/*", resolver.getType(ImageProvider.contentUri))
        assertArrayEquals(byteArrayOf(1, 2, 3), resolver.openInputStream(ImageProvider.contentUri)!!.use { it.readBytes() })
        assertEquals("video/*", resolver.getType(VideoProvider.contentUri))
        assertArrayEquals(byteArrayOf(4, 5), resolver.openInputStream(VideoProvider.contentUri)!!.use { it.readBytes() })
    }
}
