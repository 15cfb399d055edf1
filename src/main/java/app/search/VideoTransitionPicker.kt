package app.search

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.VideoPart
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.invitations.R

/**
 * The transitions that can go between two parts of a video (a blank frame, a fade), in the video
 * editor's pull-out. A tap adds the chosen one for the parts list whose id came as "argCallerId".
 */
class VideoTransitionPicker : RecyclerListFragment2<VideoPart.Type>() {

    override val screen = Screen.VIDEO_TRANSITION_PICKER

    override fun getLayoutRes(position: Int) = R.layout.item_video_transition

    override fun markLoaded() = Unit

    override val isLoading get() = false

    override val itemsCopy: List<VideoPart.Type>
        get() = VideoPart.Type.values().filter { it.transitionTitleId != null }

    override fun createDefaultViewHolder(v: View, viewType: Int) = ViewHolder(v)

    fun pick(type: VideoPart.Type) {
        Event("cmdExecuteAction", number = arguments?.getInt("argCallerId") ?: 0, data = type).post()
        Event("cmdHidePullOutPicker").post()
    }

    inner class ViewHolder(v: View) : BaseItemHolder(v, true) {
        private val icon: ImageView = v.findViewById(R.id.ivIcon)!!
        private val title: TextView = v.findViewById(R.id.tvTitle)!!

        init {
            v.setOnClickListener { getValidPosition()?.let { pick(items[it]) } }
        }

        override fun bindItem(position: Int, item: VideoPart.Type) {
            icon.setImageResource(item.iconId)
            title.setText(item.transitionTitleId ?: item.addTextId)
        }
    }
}
