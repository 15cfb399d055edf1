package com.dorderio.app.fragments.editor

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.fragments.FocusChangeListener
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayerType
import com.dorderio.app.utilities.CropTransformation
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.invitations.R
import app.editor.DragTouchListener
import java.io.File

/**
 * The layers of the design in the editor's panel, one tab a [LayerType]. A tap selects a layer, the
 * check box adds it to a multiple selection where that is allowed, and the handle drags it to
 * another place in the stacking order. The editor sends the layers as cmdShowLayers.
 */
class Layers : RecyclerListFragment2<EditorElement>() {

    companion object {
        /** Shown for layers without a thumbnail. */
        @JvmField
        var placeholder = R.drawable.ic_broken_image_gray_24dp
    }

    override val screen = Screen.LAYERS

    var layerType = LayerType.ALL

    @JvmField
    val selection = mutableListOf<EditorElement>()

    @JvmField
    val elementsById = mutableMapOf<String, EditorElement>()

    @JvmField
    var multiSelect = false

    @JvmField
    var itemTouchHelper: ItemTouchHelper? = null

    private var layers = listOf<EditorElement>()

    val selectedElements: List<EditorElement>
        get() = selection.toList()

    override fun getLayoutRes(position: Int) = R.layout.item_layer

    override fun markLoaded() = Unit

    /** The layers of this tab's types, the top one first. */
    override val itemsCopy: List<EditorElement>
        get() = layerType.elementTypes.let { types -> if (types.isEmpty()) layers else layers.filter { it.type in types } }

    override fun createDefaultViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layerType = LayerType.values()[arguments?.getInt("index", 0)?.coerceIn(0, LayerType.values().lastIndex) ?: 0]
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(recyclerView: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                val element = items.getOrNull(from.adapterPosition) ?: return false
                val target = items.getOrNull(to.adapterPosition) ?: return false
                items.removeAt(from.adapterPosition)
                items.add(to.adapterPosition, element)
                recyclerView.adapter?.notifyItemMoved(from.adapterPosition, to.adapterPosition)
                // The editor moves the element to the place of the layer it was dropped on
                Event("cmdEditorRunJs", "AppBridge.design.call('move', '${element.id}', {'to': '${target.id}'})").post()
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            override fun isLongPressDragEnabled() = false
        }).also { it.attachToRecyclerView(recyclerView) }

        Event("cmdRequestLayers", number = hashCode()).post()
    }

    fun selectElement(element: EditorElement?) {
        val previous = selection.toList()
        selection.clear()
        multiSelect = false
        element?.let { selection += it }
        (previous + selection).forEach { refreshItem(it) }
    }

    /** Selects [element] alone and has the editor select it too. */
    fun selectAndNotify(element: EditorElement) {
        selectElement(element)
        Event("cmdSelectElements", number = hashCode(), data = selection.toList(), extra = elementsById, flag = multiSelect).post()
    }

    override fun refreshItem(element: EditorElement) {
        items.indexOfFirst { it.id == element.id }.takeIf { it > -1 }?.let { recyclerView.adapter?.notifyItemChanged(it) }
    }

    /** Has the editor take the text of [element] as typed in its row; [reload] renews its thumbnail. */
    fun updateLayer(element: EditorElement, reload: Boolean) {
        (activity as? DesignEditorActivity)?.updateElement(element)
        if (reload)
            Event("cmdReloadLayer", element.id).post()
    }

    /** The rotation of the element with those of the groups it is in. */
    fun getCumulativeRotation(item: EditorElement): Float {
        var rotation = item.rotation
        var parent = item.parent
        while (parent != null) {
            rotation += parent.rotation
            parent = parent.parent
        }
        return rotation
    }

    @Suppress("UNCHECKED_CAST")
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdShowLayers" -> {
                layers = (event.data as? List<EditorElement>) ?: emptyList()
                elementsById.clear()
                fun index(elements: List<EditorElement>) {
                    for (element in elements) {
                        elementsById[element.id] = element
                        index(element.subElements)
                    }
                }
                index(layers)
                (event.extra as? List<EditorElement>)?.let { selected ->
                    selection.clear()
                    selection += selected
                }
                setItems(itemsCopy)
            }
            "cmdEditorElementsSelected" -> {
                selection.clear()
                selection += (event.data as? List<EditorElement>) ?: emptyList()
                multiSelect = selection.size > 1
                recyclerView.adapter?.notifyDataSetChanged()
            }
            "cmdAddLayers" -> (event.data as? List<EditorElement>)?.forEach { layer ->
                val index = items.indexOfFirst { it.id == layer.id }
                if (index > -1) {
                    items[index] = layer
                    elementsById[layer.id] = layer
                    recyclerView.adapter?.notifyItemChanged(index)
                }
            }
        }
    }

    inner class ViewHolder(v: View) : AbstractItemHolder(v) {
        @JvmField val box: View = v.findViewById(R.id.llLayer)!!
        @JvmField val checkBox: CheckBox = v.findViewById(R.id.cbSelected)!!
        @JvmField val imageView: ImageView = v.findViewById(R.id.ivThumb)!!
        @JvmField val textField: EditText = v.findViewById(R.id.etText)!!
        @JvmField val progressBar: ProgressBar = v.findViewById(R.id.pbLoading)!!
        @JvmField var ignoreCheckChange = false
        /** Whether the text of the row is being typed; the typed text goes to its element. */
        var editing = false
        val layers: Layers get() = this@Layers
        val horizontalPadding: Float get() = (itemView.paddingLeft + itemView.paddingRight).toFloat() + imageView.left

        init {
            checkBox.setOnCheckedChangeListener(LayerCheckedListener(this, this@Layers))
            v.findViewById<View>(R.id.ivDrag)?.setOnTouchListener(DragTouchListener(this, this@Layers))
            box.setOnClickListener { getValidPosition()?.let { selectAndNotify(items[it]) } }
            textField.onFocusChangeListener = FocusChangeListener(this, this@Layers, 1)
            textField.doAfterTextChanged { text ->
                if (textField.hasFocus()) {
                    editing = true
                    getValidPosition()?.let { items[it].text = text?.toString() }
                }
            }
        }

        fun isTextFocused() = textField.hasFocus()

        override fun bindItem(position: Int, item: EditorElement) {
            ignoreCheckChange = true
            checkBox.isChecked = selection.any { it.id == item.id }
            ignoreCheckChange = false
            box.setBackgroundResource(if (checkBox.isChecked) R.drawable.selected_layer_background else 0)
            progressBar.visibility = View.GONE

            val isText = item.type == ElementType.text || item.type == ElementType.textInsideSticker
            textField.visibility = if (isText) View.VISIBLE else View.GONE
            imageView.visibility = if (isText) View.GONE else View.VISIBLE

            if (isText)
                textField.setText(item.text)
            else
                requestThumbnailIfNeeded(position, item)
        }

        /** The thumbnail of the layer, from its file when the editor has sent one. */
        fun requestThumbnailIfNeeded(position: Int, item: EditorElement) {
            val file = item.thumbFile
            when {
                file.exists() -> showThumbnail(position, item, file)
                item.thumbUrl == "failed" || item.thumbUrl == null -> showImagePlaceholder(position, item)
                else -> Event("cmdRequestThumbnail", item.id, this@Layers.hashCode()).post()
            }
        }

        fun showThumbnail(position: Int, item: EditorElement, file: File) {
            if (position != adapterPosition) return
            imageView.alpha = item.opacity.coerceIn(0.2f, 1f)
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.path))
        }

        fun showImagePlaceholder(position: Int, item: EditorElement) {
            if (position != adapterPosition) return
            imageView.alpha = 0.5f
            imageView.setImageResource(placeholder)
        }

        /** Shows only the cropped area of an image layer, turned and flipped like the layer. */
        fun createCropTransformation(item: EditorElement, flipHorizontally: Boolean = false, flipVertically: Boolean = false, rotation: Float = 0f): CropTransformation? {
            val crop = item.cropArea ?: return null
            return CropTransformation(crop.left.toInt(), crop.top.toInt(), crop.width().toInt(), crop.height().toInt())
                .setFlip(flipHorizontally, flipVertically, CropTransformation.FlipMode.BEFORE_CROP_AND_ROTATE)
                .setRotation(rotation)
        }
    }
}
