package com.dorderio.dynamic

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.callbacks2.AppConfig
import app.display.ResourceHelper
import app.editor.NestedScrollRecyclerFragment
import app.editor.VideoPartsFragment
import app.editor.VideoPartsGridFragment
import backend.putFile
import com.dorderio.app.AppTestRunner
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.ImageOverlayRedirectActivity
import com.dorderio.app.ImageSegmentRedirectActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.allFragments
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.laidOutRows
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.settle
import com.dorderio.app.shownWithText
import com.dorderio.app.waitFor
import com.dorderio.app.withFacebookPhoto
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.invitations.R
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import androidx.core.content.FileProvider
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The device's media as its codecs read them: pictures, and clips whose samples are raw frames and
 * 16-bit sound, which the device's decoders hand on as they are (Robolectric's codecs copy their
 * input), so what the app's encoders get can be counted in the file it writes.
 */
object DeviceMedia {
    const val WIDTH = 64
    const val HEIGHT = 48
    const val FRAME = WIDTH * HEIGHT * 3 / 2
    const val SAMPLE_RATE = 44100

    private val app get() = RuntimeEnvironment.getApplication()

    fun codecs() {
        val copy = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(FRAME, FRAME, copy))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(FRAME, FRAME, copy))
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // One shared storage, whose public folders the file provider serves, as on a device (the
        // provider keeps the roots it found in an earlier test of this process)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    fun reset() {
        ShadowMediaCodec.clearCodecs()
        DataSource.reset()
    }

    /** The device reads a video's details from an open file: here, from the file behind the descriptor. */
    fun readsOpenFiles() {
        val fd = java.io.FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }
        DataSource.setFileDescriptorTransform { descriptor, _ -> java.nio.file.Files.readSymbolicLink(java.nio.file.Paths.get("/proc/self/fd/${fd.getInt(descriptor)}")).toString() }
    }

    /** What the device reads of the video [file] that the app made. */
    fun made(file: File, millis: Long) = listOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "$millis",
        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "$WIDTH", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "$HEIGHT")
        .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(file.path, key, value) }

    private fun folder() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).apply { mkdirs() }

    fun picture(name: String): File = File(folder(), name).also { ImageIO.write(BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB), "png", it) }

    /** A clip of [frames] frames over [millis] ms, with its sound. */
    fun clip(name: String, frames: Int, millis: Long): File = File(folder(), name).also { file ->
        file.writeBytes(ByteArray(16))
        val source = DataSource.toDataSource(file.path)
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT), ByteArray(frames * FRAME))
        sound(file, millis)
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$WIDTH")
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$HEIGHT")
        // The frame in the middle, which the device shows as the clip's thumbnail
        ShadowMediaMetadataRetriever.addFrame(file.path, millis * 500, android.graphics.Bitmap.createBitmap(WIDTH, HEIGHT, android.graphics.Bitmap.Config.ARGB_8888))
    }

    /** A stereo sound of [millis] ms. */
    fun song(name: String, millis: Long): File = File(folder(), name).also { it.writeBytes(ByteArray(16)); sound(it, millis) }

    private fun sound(file: File, millis: Long) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 2),
            ByteArray((millis * SAMPLE_RATE / 1000).toInt() * 4) { 1 })
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$millis")
    }

    /** The media store of the device, listing [files] (pictures, videos and sounds alike). */
    fun gallery(vararg files: File) = ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Store(files.toList()))

    private class Store(private val files: List<File>) : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            MatrixCursor(arrayOf("_id", "_data", "datetaken", "date_modified", "width", "height", "bucket_display_name")).apply {
                files.forEachIndexed { i, file -> addRow(arrayOf<Any>(i + 1L, file.path, 1_600_000_000_000L + i, 1_600_000_000L + i, WIDTH, HEIGHT, "DCIM")) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}

/** K. Video projects: made from the device's media, edited in the video editor, assembled with the device's codecs. */
@RunWith(AppTestRunner::class)
class VideoEditorActivityTest {
    @get:Rule
    val backend = Backend()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        DeviceMedia.codecs()
        backend.signIn()
        // The app's preferences outlive a test in this process; a device starts with no videos
        VideoProject.all().forEach { it.delete(app) }
    }

    /** The activities a test opened, closed after it as the user leaves them. */
    private val opened = ArrayList<org.robolectric.android.controller.ActivityController<*>>()

    private fun <T : Activity> open(type: Class<T>, intent: Intent?): T =
        Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()

    @After
    fun resetDevice() {
        opened.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        DeviceMedia.reset()
    }

    /** The activity that [from] started, built as the system would. */
    private inline fun <reified T : Activity> started(from: Activity): T {
        val intent = waitFor("${T::class.simpleName} started") {
            generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == T::class.java.name }
        }
        return open(T::class.java, intent)
    }

    /** Runs the service that [from] started, as the system would. */
    private inline fun <reified T : android.app.Service> runService() {
        val intent = waitFor("${T::class.simpleName} started") { shadowOf(app).nextStartedService?.takeIf { it.component?.className == T::class.java.name } }
        Robolectric.buildService(T::class.java, intent).create().startCommand(0, 1)
    }

    /** Taps the option that shows [text] in the options dialog over [activity]. */
    private fun choose(activity: androidx.fragment.app.FragmentActivity, text: String): Boolean {
        fun texts(v: android.view.View): List<String> = (v as? android.widget.TextView)?.let { listOf(it.text.toString()) }
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
        val dialog = allFragments(activity).filterIsInstance<com.dorderio.core.fragment.OptionsDialogFragment<*>>().lastOrNull { it.isResumed } ?: return false
        val row = laidOutRows(dialog.recyclerView).firstOrNull { row -> texts(row).any { it.startsWith(text, true) } } ?: return false
        row.performClick()
        return true
    }

    private fun VideoEditorActivity.parts() = allFragments(this).filterIsInstance<VideoPartsFragment>().single()

    /** Taps the tool bar's action for the selected part. */
    private fun VideoEditorActivity.tap(type: ElementActionType) {
        val position = waitFor("$type offered") { items.indexOfFirst { it.type == type }.takeIf { it >= 0 } }
        onItemClick(findViewById(R.id.rv)!!, position)
        settle(100)
    }

    /** Deletes the selected part with the tool bar's Delete, answering yes to the one question it asks. */
    private fun VideoEditorActivity.deleteAfterOneQuestion() {
        val questions = ShadowDialog.getShownDialogs().size
        tap(ElementActionType.PartDelete)
        assertEquals(questions + 1, ShadowDialog.getShownDialogs().size)
        ShadowDialog.getLatestDialog()!!.findViewById<android.view.View>(android.R.id.button1).performClick()
        settle()
    }

    /** A song of three seconds added from the audio manager's gallery (the videos button). */
    private fun VideoEditorActivity.addSong() {
        val song = DeviceMedia.song("song.m4a", 3_000)
        DeviceMedia.gallery(song)
        findViewById<android.view.View>(R.id.bVideosP)!!.performClick()
        val songs = waitFor("the songs") { allFragments(this).filterIsInstance<NestedScrollRecyclerFragment<*>>().firstOrNull { it.screen == Screen.DEVICE_AUDIO_PICKER && it.items.isNotEmpty() } }
        laidOutRows(songs.recyclerView as RecyclerView).first().performClick()
        waitFor("the song added") { videoProject.parts.lastOrNull()?.takeIf { it.isAudio }?.path == song.path }
    }

    /** Moves the slider [id] of the tool shown to [value], as the user lets go of it. */
    private fun VideoEditorActivity.slide(id: Int, value: Int) {
        val slider = anchorView!!.findViewById<SeekBar>(id)
        slider.progress = value
        shadowOf(slider).onSeekBarChangeListener.onStopTrackingTouch(slider)
    }

    /** The photo picker of home's create button, "Video" and "Start from image", from the projects tab; with home. */
    private fun photosForAVideo(): Pair<MainActivity, PhotoPickerActivity> {
        val home = open(MainActivity::class.java, null)
        settle()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(BottomTab.PROJECTS.index).performClick()
        settle()

        // The home screen's button opens the create picker, then "Video" and its first part
        home.findViewById<android.view.View>(R.id.bAddMain).performClick()
        waitFor("the video choice") { choose(home, app.getString(R.string.video)) }
        waitFor("the part choices") { choose(home, app.getString(R.string.start_from_image_or_gif)) }
        return home to started<PhotoPickerActivity>(home)
    }

    /** The video editor that [home] opened, on the only project, of one picture: the picture shown. */
    private fun pictureVideoOpened(home: MainActivity): VideoProject {
        val editor = waitFor("the editor opened") {
            generateSequence { shadowOf(home).nextStartedActivityForResult }.firstOrNull { it.intent.component?.className == VideoEditorActivity::class.java.name }
                ?.let { open(VideoEditorActivity::class.java, it.intent) }
        }
        val project = VideoProject.all().single()
        assertEquals(listOf(VideoPart.Type.IMAGE), project.parts.map { it.type })
        assertEquals(project.id, editor.videoProject.id)
        waitFor("the picture shown") { editor.findViewById<ImageView>(R.id.ivPreview)!!.drawable }
        return project
    }

    @Test
    fun videoMadeFromAGalleryPictureFromTheProjectsTab() {
        val picture = DeviceMedia.picture("beach.png")
        DeviceMedia.gallery(picture)
        val (home, photos) = photosForAVideo()
        val gallery = waitFor("the gallery") {
            allFragments(photos).filterIsInstance<NestedScrollRecyclerFragment<*>>().firstOrNull { it.isResumed && it.items.isNotEmpty() }
        }
        (gallery.recyclerView as RecyclerView).let { laidOutRows(it).first().performClick() }
        assertEquals(picture.path, pictureVideoOpened(home).parts.single().path)
    }

    @Test
    fun videoMadeFromAFacebookPhoto() {
        val photo = java.io.ByteArrayOutputStream().also { ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        backend.store.putFile("fb/beach.jpg", photo, "image/jpeg", "", null)
        backend.withFacebookPhoto {
            val (home, photos) = photosForAVideo()
            photos.tabLayout!!.let { tabs -> (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "facebook" }.select() }
            val albums = waitFor("the albums") { allFragments(photos).filterIsInstance<com.dorderio.app.fragments.create.FacebookAlbumPicker>().firstOrNull()?.takeIf { it.items.isNotEmpty() } }
            laidOutRows(albums.recyclerView as RecyclerView).last().performClick()
            val album = waitFor("the album's photos") { allFragments(photos).filterIsInstance<com.dorderio.app.fragments.create.FacebookPhotoPicker>().firstOrNull { it.items.isNotEmpty() } }
            laidOutRows(album.recyclerView as RecyclerView).first().performClick()
            // The photo, fetched from its address, is the video's picture.
            assertTrue(File(pictureVideoOpened(home).parts.single().path!!).readBytes().contentEquals(photo))
        }
    }

    /** A project of a picture, a clip and a picture, opened in the editor as the projects list opens it. */
    private fun editorOf(vararg media: File, exportFlow: Boolean = false, stored: VideoProject.() -> Unit = {}): VideoEditorActivity {
        var project: VideoProject? = null
        VideoProject.create(app, media[0].path, media[0].extension == "png") { it, _ -> project = it }
        waitFor("the project made") { project }
        for (file in media.drop(1)) {
            var added = false
            project!!.addVideoOrImage(app, file.path, file.extension == "png", false, -1, null) { _, _ -> added = true }
            waitFor("${file.name} added") { added }
        }
        project!!.stored()
        project!!.save(false)
        return open(VideoEditorActivity::class.java, Intent(app, VideoEditorActivity::class.java).putExtra("argProjectId", project!!.id).putExtra("argExportFlow", exportFlow))
    }

    @Test
    fun stickersKeptWhenTheEditorOpensOnTheVideoOptions() {
        val logo = com.dorderio.app.model.EditorElement("1", com.dorderio.app.model.ElementType.imageSticker).apply { url = DeviceMedia.picture("logo.png").path }
        val editor = editorOf(DeviceMedia.picture("a.png"), exportFlow = true) { saveStickerElements(ResourceHelper.gson.toJson(listOf(logo))) }
        waitFor("the logo over the video") { editor.canvas.stickers.isNotEmpty() }
        settle()
        assertEquals(listOf(logo.url), VideoProject.all().single().elements.map { it.url })
    }

    @Test
    fun storedStickersKeepTheirLayers() {
        // A logo under a caption: the logo's picture loads more slowly than the caption
        val logo = com.dorderio.app.model.EditorElement("1", com.dorderio.app.model.ElementType.imageSticker).apply { url = DeviceMedia.picture("logo.png").path }
        val caption = com.dorderio.app.model.EditorElement("2", com.dorderio.app.model.ElementType.textSticker).apply {
            text = "Party"
            val font = AppConfig.defaultFonts.first()
            textSettings = com.dorderio.app.model.TextSettings(com.dorderio.app.model.FontSettings(font, font.findClosestStyle(400, false), false, true), 32f)
        }
        val editor = editorOf(DeviceMedia.picture("a.png")) { saveStickerElements(ResourceHelper.gson.toJson(listOf(logo, caption))) }
        waitFor("both over the video") { editor.canvas.stickers.size == 2 }
        assertEquals(listOf(com.dorderio.app.widget.stickerView.DrawableSticker::class.java, com.dorderio.app.widget.stickerView.TextSticker::class.java), editor.canvas.stickers.map { it.javaClass })
        editor.onPause()
        assertEquals(listOf(com.dorderio.app.model.ElementType.imageSticker, com.dorderio.app.model.ElementType.textSticker), VideoProject.all().single().elements.map { it.type })
    }

    @Test
    fun partsTrimmedWithATransitionSoundAndText() {
        DeviceMedia.gallery(DeviceMedia.clip("party.mp4", 60, 2_000))
        val editor = editorOf(DeviceMedia.picture("a.png"), DeviceMedia.picture("b.png"))

        // A clip added after the first picture: its row selected, Add, "Add video", the gallery's clip
        editor.parts().onItemClick(editor.parts().recyclerView, 0)
        editor.tap(ElementActionType.PartAdd)
        waitFor("the part choices") { choose(editor, app.getString(R.string.add_video)) }
        val picker = started<com.dorderio.app.activity.VideoPickerActivity>(editor)
        val clips = waitFor("the clips") { allFragments(picker).filterIsInstance<NestedScrollRecyclerFragment<*>>().firstOrNull { it.screen == Screen.DEVICE_VIDEO_PICKER && it.items.isNotEmpty() } }
        laidOutRows(clips.recyclerView as RecyclerView).first().performClick()

        // It shows in the parts at once, and is trimmed to its second half: its row tapped, then Trim
        val parts = editor.parts()
        val row = waitFor("the clip's row") { laidOutRows(parts.recyclerView).firstOrNull { parts.recyclerView.getChildViewHolder(it).bindingAdapterPosition == parts.toAdapterPosition(1) && parts.items.getOrNull(1)?.isVideo == true } }
        row.performClick()
        editor.tap(ElementActionType.Trim)
        editor.slide(R.id.sbStart, 1_000)
        assertEquals(1_000L, editor.videoProject.parts[1].startTime)
        // The strip's running times follow at once
        settle()
        val clipRow = laidOutRows(parts.recyclerView).first { parts.recyclerView.getChildViewHolder(it).bindingAdapterPosition == parts.toAdapterPosition(1) }
        assertEquals("00:02 / 00:03", clipRow.findViewById<TextView>(R.id.tvDuration).text.toString())

        // A fade from the transitions picker goes after it
        editor.findViewById<android.view.View>(R.id.bElementsP)!!.performClick()
        val transitions = waitFor("the transitions") { allFragments(editor).filterIsInstance<app.search.VideoTransitionPicker>().firstOrNull { it.items.isNotEmpty() } }
        val transitionRows = laidOutRows(transitions.recyclerView as RecyclerView)
        assertEquals(transitions.items.map { app.getString(it.transitionTitleId!!) }, transitionRows.map { it.findViewById<TextView>(R.id.tvTitle).text.toString() })
        transitionRows[transitions.items.indexOf(VideoPart.Type.FADE)].performClick()
        waitFor("the fade added") { editor.videoProject.parts.any { it.type == VideoPart.Type.FADE } }
        // Its row in the strip shows its name, and no error
        val fadeRow = laidOutRows(parts.recyclerView).first { parts.recyclerView.getChildViewHolder(it).bindingAdapterPosition == parts.toAdapterPosition(2) }
        assertEquals(app.getString(VideoPart.Type.FADE.transitionTitleId!!), fadeRow.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertTrue(shownWithText(editor, "Error").isEmpty())

        // A song from the audio manager's gallery
        editor.addSong()

        // With the song there, the last picture duplicated, then the copy deleted, after one question
        parts.onItemClick(parts.recyclerView, 3)
        editor.tap(ElementActionType.PartDuplicate)
        assertEquals(listOf(VideoPart.Type.IMAGE, VideoPart.Type.VIDEO, VideoPart.Type.FADE, VideoPart.Type.IMAGE, VideoPart.Type.IMAGE, VideoPart.Type.AUDIO), editor.videoProject.parts.map { it.type })
        parts.onItemClick(parts.recyclerView, 4)
        editor.deleteAfterOneQuestion()
        assertEquals(listOf("a.png", "party.mp4", null, "b.png", "song.m4a"), editor.videoProject.parts.map { it.path?.let(::File)?.name })

        // A text over the video: the text picker's "Add a heading" row (its list comes with the
        // backend's text search), tapped
        editor.findViewById<android.view.View>(R.id.bTextsP)!!.performClick()
        waitFor("the text picker") { allFragments(editor).filterIsInstance<app.editor.TextPickerFragment>().firstOrNull() }
        com.dorderio.app.model.Event("cmdElementSelected", com.dorderio.app.model.EditorElement("HEADING", com.dorderio.app.model.ElementType.text)).post(0L)
        waitFor("the text on the video") { editor.canvas.stickers.isNotEmpty() }
        editor.onPause()

        val stored = waitFor("the text stored") { VideoProject.all().single().takeIf { it.elements.isNotEmpty() } }
        assertEquals(listOf(VideoPart.Type.IMAGE, VideoPart.Type.VIDEO, VideoPart.Type.FADE, VideoPart.Type.IMAGE, VideoPart.Type.AUDIO), stored.parts.map { it.type })
        assertEquals(1_000L, stored.parts[1].startTime)
        assertEquals(listOf(com.dorderio.app.model.ElementType.textSticker), stored.elements.map { it.type })
    }

    @Test
    fun segmentsGridDuplicatesAndDeletesOncePartSelectedInTheStripToo() {
        val editor = editorOf(DeviceMedia.picture("a.png"), DeviceMedia.clip("party.mp4", 30, 1_000), DeviceMedia.picture("b.png"))
        editor.addSong()

        // The first picture selected in the strip, then in the grid of the Pages button (after the clip)
        val strip = editor.parts()
        strip.onItemClick(strip.recyclerView, 0)
        editor.findViewById<android.view.View>(R.id.bPagesP)!!.performClick()
        val grid = waitFor("the segments grid") { allFragments(editor).filterIsInstance<VideoPartsGridFragment>().firstOrNull { it.items.isNotEmpty() } }
        assertTrue(shownWithText(editor, app.getString(R.string.manage_segments)).isNotEmpty())
        fun row(index: Int) = laidOutRows(grid.recyclerView).first { grid.recyclerView.getChildViewHolder(it).bindingAdapterPosition == grid.toAdapterPosition(index) }
        fun shown() = laidOutRows(grid.recyclerView).mapNotNull { row -> listOf(R.id.tvTitle, R.id.tvSegmentNumber).map { row.findViewById<TextView?>(it) }.firstOrNull { it != null && it.isShown && it.text.isNotEmpty() }?.text?.toString() }
        row(1).performClick()
        row(0).performClick()
        editor.tap(ElementActionType.PartDuplicate)
        settle()
        assertEquals(listOf("Add audio", "1", "2", "3", "4", "song.m4a"), shown())
        assertEquals(listOf("a.png", "a.png", "party.mp4", "b.png", "song.m4a"), VideoProject.all().single().parts.map { it.path?.let(::File)?.name })

        // The copy, selected in both, deleted after one question
        strip.onItemClick(strip.recyclerView, 1)
        row(1).performClick()
        editor.deleteAfterOneQuestion()
        assertEquals(listOf("Add audio", "1", "2", "3", "song.m4a"), shown())
        assertEquals(listOf("a.png", "party.mp4", "b.png", "song.m4a"), VideoProject.all().single().parts.map { it.path?.let(::File)?.name })
    }

    @Test
    fun videoAssembledIntoTheUsersMoviesAndShared() {
        val editor = editorOf(DeviceMedia.picture("a.png"), DeviceMedia.clip("party.mp4", 90, 3_000))

        editor.findViewById<android.view.View>(R.id.bShareP)!!.performClick()
        waitFor("the video options") { choose(editor, app.getString(R.string.share)) }
        runService<VideoAssemblyService>()
        val chooser = waitFor("the video shared") { shadowOf(editor).nextStartedActivity }

        val movie = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), editor.videoProject.title + ".mp4")
        assertTrue(movie.exists())
        // Four seconds of frames (the picture's and the clip's), and their sound, the clip's three seconds
        val frames = 4 * 30
        val sound = 4 * DeviceMedia.SAMPLE_RATE * 4
        assertEquals((frames * DeviceMedia.FRAME + sound).toLong(), movie.length())
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!.endsWith(movie.name))

        // And to the user's assets in the brand kit
        DeviceMedia.readsOpenFiles()
        DeviceMedia.made(movie, 4_000)
        editor.findViewById<android.view.View>(R.id.bShareP)!!.performClick()
        waitFor("the video options") { choose(editor, app.getString(R.string.my_assets)) }
        runService<VideoAssemblyService>()
        runService<com.dorderio.app.network.VideoUploadService>()
        val asset = waitFor("the video in the brand kit") { synchronized(backend.store) { backend.store.assets.rows.values.firstOrNull { it.get("kind").asString == "videos" } } }
        assertEquals(movie.name, asset.getAsJsonObject("data").get("name").asString)
    }

    @Test
    fun sharedPicturesStartAVideoAndGoOverIt() {
        val first = DeviceMedia.picture("shared.png")
        val segment = Intent(Intent.ACTION_SEND).setClass(app, ImageSegmentRedirectActivity::class.java).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(first))
        val redirect = open(ImageSegmentRedirectActivity::class.java, segment)
        val editor = started<VideoEditorActivity>(redirect)
        val project = VideoProject.all().single()
        assertEquals(project.id, editor.videoProject.id)
        assertEquals(listOf(VideoPart.Type.IMAGE), project.parts.map { it.type })
        // Named after the shared picture, not the app's copy of it
        assertEquals("shared", project.title)

        // A second picture shared as an overlay: the user picks the project it goes over
        val overlay = Intent(Intent.ACTION_SEND).setClass(app, ImageOverlayRedirectActivity::class.java).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(DeviceMedia.picture("logo.png")))
        val home = started<MainActivity>(open(ImageOverlayRedirectActivity::class.java, overlay))
        val projects = waitFor("the video listed") { allFragments(home).filterIsInstance<UserProjects>().firstOrNull { it.items.any { p -> p is VideoProject } } }
        val row = laidOutRows(projects.recyclerView as RecyclerView).first { projects.recyclerView.getChildViewHolder(it).bindingAdapterPosition == projects.toAdapterPosition(projects.items.indexOfFirst { it is VideoProject }) }
        row.performClick()
        val overEditor = waitFor("the editor opened") {
            shadowOf(home).nextStartedActivityForResult?.intent?.let { open(VideoEditorActivity::class.java, it) }
        }
        waitFor("the picture over the video") { overEditor.canvas.stickers.isNotEmpty() }
        overEditor.onPause()
        waitFor("the picture stored") { VideoProject.all().single().elements.takeIf { it.size == 1 } }
    }

    @Test
    fun myVideosListed() {
        // A clip shared into the app from the media store starts a video named after it
        DeviceMedia.readsOpenFiles()
        DeviceMedia.gallery(DeviceMedia.clip("party.mp4", 30, 1_000))
        val share = Intent(Intent.ACTION_SEND).setClass(app, com.dorderio.app.VideoSegmentRedirectActivity::class.java).setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/1"))
        started<VideoEditorActivity>(open(com.dorderio.app.VideoSegmentRedirectActivity::class.java, share))
        editorOf(DeviceMedia.picture("a.png")).videoProject.apply { setUniqueTitle("Holiday"); save(false) }
        val videos = open(ContainerActivity::class.java, Screen.USER_VIDEOS.intent.setClass(app, ContainerActivity::class.java))

        val list = waitFor("the videos") { allFragments(videos).filterIsInstance<UserProjects>().firstOrNull { it.items.size == 2 } }
        assertEquals(2, laidOutRows(list.recyclerView as RecyclerView).size)
        assertTrue(shownWithText(videos, "Holiday.mp4").isNotEmpty())
        assertTrue(shownWithText(videos, "party.mp4").isNotEmpty())
    }
}
