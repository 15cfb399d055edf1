package com.dorderio.app.fragments.library

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import app.listeners2.BrandKitClickListener
import app.listeners2.VideoPreparedListener
import app.model.VideoAsset
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.fragments.ViewClickDispatcher
import com.dorderio.app.model.Event
import com.dorderio.app.model.brandKitLinksById
import com.dorderio.app.network.VideoUploadService
import app.core.parseUri
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.invitations.R
import com.dorderio.app.utilities.createIntent
import org.json.JSONObject

/**
 * The videos of the brand kit: each plays in place (one at a time); new videos are added through
 * the video picker. The first row tells where videos are made and opens that app.
 */
class BrandKitVideos : PlayableBrandKitElements<VideoAsset>() {

    companion object {
        private const val TYPE_VIDEO = 0
        private const val TYPE_PLAYING = 187
        private const val TYPE_DISCLAIMER = -2
    }

    /** The row about making videos in the app, with a button that opens it. */
    class DisclaimerViewHolder(videos: BrandKitVideos, v: View) : RecyclerViewHolder<VideoAsset>(videos, v, false) {
        companion object {
            const val defaultIndex = 0
        }

        init {
            v.findViewById<View>(R.id.bOpenApp)?.setOnClickListener(ViewClickDispatcher(videos, 22))
            v.findViewById<View>(R.id.bInstall)?.setOnClickListener(BrandKitClickListener(videos, 3))
        }

        override fun bindItem(position: Int, item: VideoAsset) = Unit
    }

    inner class VideoViewHolder(v: View) : PlayableMediaViewHolder(v) {
        private val image: ImageView = v.findViewById(R.id.ivImage)!!

        override fun bindItem(position: Int, item: VideoAsset) {
            super.bindItem(position, item)
            loadImage(item.selectedThumbnail, image, null, null, this, { _, request -> request.fit().centerCrop() }, null)
        }
    }

    inner class PlayingVideoViewHolder(v: View) : PlayableViewHolder(v) {
        @JvmField
        val videoView: VideoView = v.findViewById(R.id.vv)!!

        @JvmField
        val mediaController = MediaController(v.context)

        val owner: BrandKitVideos
            get() = this@BrandKitVideos

        init {
            videoView.setMediaController(mediaController)
        }

        override fun bindItem(position: Int, item: VideoAsset) {
            super.bindItem(position, item)
            progressBar.visibility = View.VISIBLE
            videoView.setOnPreparedListener(VideoPreparedListener(position, this, item))
            videoView.setVideoURI(Uri.parse(item.file ?: item.source))
        }

        override fun hideProgress() {
            progressBar.visibility = View.GONE
            videoView.stopPlayback()
            mediaController.hide()
        }
    }

    override val screen = Screen.BRAND_KIT_VIDEOS

    override val mediaPickingFlows: List<MediaPickingFlow> = listOf(MediaPickingFlow.LIBRARY_VIDEO)

    /** A picked video is uploaded to this brand kit and folder by the video upload service. */
    override fun onEventMainThread(event: Event) {
        val path = event.media?.let { it.fileUrl?.parseUri()?.path ?: it.url }
        if (event.command == "cmdMediaSelected" && event.flow in pickingFlows() && event.data == brandKitContext && path != null)
            activity?.startServiceCompat(createIntent(requireActivity(), VideoUploadService::class.java,
                "item" to path,
                "argBrandKitContext" to brandKitContext.ordinal,
                "argFolderId" to folderId,
                "argUseInEditorAfterUploadToBrandKit" to false
            ).setData(null))
        else
            super.onEventMainThread(event)
    }

    override val assetType: BrandKitAssetType
        get() = BrandKitAssetType.VIDEO

    override val headerCount: Int
        get() = 1

    override fun parseItem(json: JSONObject) = VideoAsset(json)

    /** Kept with the videos that the video upload service adds, by folder. */
    override fun cachedItems(): MutableList<VideoAsset>? = brandKitContext.brandKitLinksById[folderId]

    override fun setItems(items: List<VideoAsset>) {
        brandKitContext.brandKitLinksById[folderId] = items.toMutableList()
    }

    /** The stored list, which the video upload service adds to, is shown again when the videos are updated (a folder's page keeps its rows). */
    override fun refreshItems() = if (cachedItems() != null) refreshFromCache() else super.refreshItems()

    override fun copyItem(item: VideoAsset) = item.clone()

    override fun createSpecialItem(flow: String) = VideoAsset(flow)

    /** Picks a video to upload to the brand kit. */
    override fun launchAddFlow(flow: String, type: BrandKitAssetType?) {
        val activity = activity ?: return
        startActivity(createIntent(activity, VideoPickerActivity::class.java,
            "argBrandKitContext" to brandKitContext.ordinal,
            "argMediaPickingFlow" to MediaPickingFlow.LIBRARY_VIDEO.name
        ))
    }

    override fun isPlaying(playingView: View, ignoreItemInView: Boolean) =
        (playingView.findViewById<View>(R.id.vv) as? VideoView)?.isPlaying == true || ignoreItemInView && playingView.findViewById<View>(R.id.vv) != null

    override fun getLayoutRes(viewType: Int) = when (viewType) {
        TYPE_DISCLAIMER, -1 -> R.layout.item_brand_kit_video_disclaimer
        TYPE_PLAYING -> R.layout.item_video_playing
        else -> R.layout.item_video
    }

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<VideoAsset> = when (viewType) {
        TYPE_DISCLAIMER, -1 -> DisclaimerViewHolder(this, v)
        TYPE_PLAYING -> PlayingVideoViewHolder(v)
        else -> VideoViewHolder(v)
    }
}
