package com.dorderio.app.activity.main

import android.animation.Animator
import android.view.View

import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.TextSettings
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.runAfterDelay

import app.model.ElementActionItem
import util.isShown

abstract class EditorActivity : RecyclerActivity<ElementActionItem>() {

    var lastActionItem: ElementActionItem? = null
    var pendingAction: (() -> Unit)? = null
    var busy = false
    var anchorView: View? = null
    var animator: Animator? = null
    var selectedElements = mutableListOf<EditorElement>()

    /**
     * Zero elements give no actions. One element gives its own actions, and on selection it may
     * reopen the last action. Two or more get a synthetic multiSelect element whose properties and
     * actions are merged from all of them.
     */
    open fun getApplicableActionsForElements(forSelection: Boolean, editorElements: List<EditorElement>): List<ElementActionItem> =
        when (editorElements.size) {
            0 -> arrayListOf()
            1 -> {
                val element = editorElements.single()
                // Layers is added at the front only when no panel is open and the element is a
                // group or has sticker texts.
                val actions = if (panelFragment != null)
                    element.applicableActions
                else {
                    val text = element.stickerTexts

                    if (element.type == ElementType.group || !text.isNullOrEmpty()) {
                        element.applicableActions.toMutableList().apply {
                            add(0, ElementActionItem(this@EditorActivity, ElementActionType.Layers, element))
                        }
                    } else
                        element.applicableActions
                }

                // This is let, not ?.let, so the block also runs when currentScreen is null, and a
                // null screen passes both checks.
                currentScreen?.screen.let { prevActiveScreen ->
                    if (prevActiveScreen != Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT && prevActiveScreen != Screen.PULL_OUT_ANIMATIONS &&
                        forSelection) {
                        val lastAction = lastActionItem

                        if (lastAction != null) {
                            val sameAction = actions.find { it.type == lastAction.type || it.children.any { it.type == lastAction.type } }
                            // This is set only when the match was found through a child, so the
                            // parent is opened first and then the child.
                            val sameSubAction = if (sameAction?.type != lastAction.type) sameAction?.children?.firstOrNull { it.type == lastAction.type } else null

                            // && binds tighter than ||, so a type mismatch closes the pull-out
                            // only when at least one of the two types is not interchangeable.
                            // Duplicate and VectorFillColor are never repeated.
                            if (sameAction == null || lastAction.type == ElementActionType.Duplicate || lastAction.type == ElementActionType.VectorFillColor || lastAction.editorElement.type != element.type && (!lastAction.editorElement.type.isInterchangeable || !element.type.isInterchangeable))
                                closePullOut()
                            else {
                                // The panel check below is deferred, so anchorView and
                                // currentFragment are read when it runs, not when this list is
                                // built.
                                runAfterDelay {
                                    // Repeat the last action only if nothing is anchored or the open panel already fits it
                                    if (anchorView != null || currentFragment?.let { fragment ->
                                        fragment.isShown() && when (fragment.screen) {
                                            Screen.PULL_OUT_PHOTO_PICKER ->
                                                sameAction.type == ElementActionType.ReplaceImage
                                                        && element.type in listOf(ElementType.image, ElementType.imageSticker)
                                                        && element.imageOptions() == null
                                            Screen.PULL_OUT_ELEMENT_PICKER ->
                                                sameAction.type == ElementActionType.ReplaceElement
                                                        && element.type in listOf(ElementType.logo, ElementType.icon, ElementType.elementSticker, ElementType.svgSticker)
                                                        && element.imageOptions() == null
                                            Screen.PULL_OUT_VIDEO_PICKER ->
                                                sameAction.type == ElementActionType.ReplaceVideo
                                                        && element.videoOptions() == null
                                            Screen.PULL_OUT_TEXT_PICKER -> sameAction.type == ElementActionType.ReplaceText
                                            Screen.PULL_OUT_FONT_PICKER -> sameAction.type == ElementActionType.TextFont
                                            Screen.PULL_OUT_COLOR_PICKER ->
                                                sameAction.type == ElementActionType.HighlightColor || sameAction.type in listOf(ElementActionType.TextColor, ElementActionType.FillColor, ElementActionType.StrokeColor) && element.colorOptions() == null
                                            Screen.PULL_OUT_ANIMATIONS -> sameAction.type == ElementActionType.Animate
                                            else -> false
                                        }
                                    } == true) {
                                        val index = actions.indexOf(sameAction)

                                        if (sameSubAction != null)
                                            selectAction(sameSubAction, index, sameAction, forceGoToNextLevel = true)
                                        else
                                            selectAction(sameAction, index, forceGoToNextLevel = true)
                                    } else
                                        closePullOut()
                                }
                            }
                        } else
                            closePullOut()
                    }
                }

                actions
            }
            else -> {
                val multiElement = EditorElement(ElementType.multiSelect.name, ElementType.multiSelect).apply {
                    subElements = editorElements
                    opacity = editorElements.maxOf { it.opacity }
                    // If any rotation is negative the largest is used, otherwise the smallest. For
                    // example [-10, 30] gives 30 and [10, 30] gives 10. The !! holds because this
                    // branch has at least two elements.
                    rotation = editorElements.map { it.rotation }.let {
                        if (it.any { it < 0f })
                            it.maxOrNull()!!
                        else
                            it.minOrNull()!!
                    }
                    imageLocked = editorElements.any { it.imageLocked }
                    flippedHorizontally = editorElements.any { it.flippedHorizontally }
                    flippedVertically = editorElements.any { it.flippedVertically }
                    // Uses the thinnest stroke among elements that have one, or 0 when none do.
                    strokeWidth = editorElements.mapNotNull { it.strokeWidth }.minOrNull() ?: 0f

                    val firstElement = editorElements.first()

                    // The color is copied only when every element shares it. Otherwise the default
                    // is left.
                    if (editorElements.all { it.strokeColor == firstElement.strokeColor })
                        strokeColor = firstElement.strokeColor

                    if (editorElements.all { it.fillColor == firstElement.fillColor })
                        fillColor = firstElement.fillColor

                    // Shapes come from the element with the most vector shapes. A fill at an index
                    // is kept only when every element that has a shape there agrees. Elements with
                    // fewer shapes don't block later indexes.
                    vectorShapes = editorElements.maxByOrNull { it.vectorShapes?.size ?: 0 }?.vectorShapes?.mapIndexed { index, shape ->
                        EditorElement(shape.id, shape.type).apply {
                            if (editorElements.mapNotNull { it.vectorShapes?.getOrNull(index)?.fillColor }.all { it == shape.fillColor })
                                fillColor = shape.fillColor
                        }
                    }

                    vectorStrokes = editorElements.maxByOrNull { it.vectorStrokes?.size ?: 0 }?.vectorStrokes?.mapIndexed { index, stroke ->
                        EditorElement(stroke.id, stroke.type).apply {
                            if (editorElements.mapNotNull { it.vectorStrokes?.getOrNull(index)?.strokeColor }.all { it == stroke.strokeColor })
                                strokeColor = stroke.strokeColor
                        }
                    }

                    // A synthetic font's settings take priority. The clone is edited below instead
                    // of the source element's settings.
                    textSettings = editorElements.find { it.textSettings?.font?.isSynthetic == true }.let { e ->
                        (e ?: editorElements.find { it.textSettings != null })?.textSettings?.clone()
                    }

                    textSettings?.bold = editorElements.any { it.textSettings?.bold == true }
                    textSettings?.italic = editorElements.any { it.textSettings?.italic == true }
                    textSettings?.underline = editorElements.any { it.textSettings?.underline == true }
                    textSettings?.allCaps = editorElements.any { it.textSettings?.allCaps == true }
                    // Alignment becomes unknown as soon as any element's alignment differs from
                    // the merged one.
                    if (editorElements.any { element -> element.textSettings?.let { it.alignment != textSettings?.alignment } == true })
                        textSettings?.alignment = TextSettings.Alignment.unknown

                    // This local list shadows the property, so the merged settings below must be
                    // reached through this.textSettings. The safe-call assignments skip maxOf
                    // whenever this.textSettings is null, so maxOf only runs when at least one
                    // element has textSettings and the list is not empty.
                    val textSettings = editorElements.mapNotNull { it.textSettings }

                    this.textSettings?.paragraphSpacing = textSettings.maxOf { it.paragraphSpacing }
                    this.textSettings?.letterSpacing = textSettings.maxOf { it.letterSpacing }
                    this.textSettings?.lineSpacing = textSettings.maxOf { it.lineSpacing }

                    autoPlay = editorElements.any { it.autoPlay }
                    moveToNext = editorElements.any { it.moveToNext }
                    videoControls = editorElements.any { it.videoControls }
                    fullscreen = editorElements.any { it.fullscreen }
                    loop = editorElements.any { it.loop }
                    mute = editorElements.any { it.mute }
                }

                // A clip is exactly two elements where the last one's stickerTexts contain the
                // first.
                val selectedClip = editorElements.size == 2 && editorElements.last().stickerTexts?.contains(editorElements.first()) == true

                editorElements.forEach {
                    it.applicableActions.forEach { action ->
                        val n = when {
                            !selectedClip && action.type in listOf(ElementActionType.EditText, ElementActionType.LayerOrderAll, ElementActionType.Filters, ElementActionType.UseAsBackground, ElementActionType.Crop, ElementActionType.RemoveBackground, ElementActionType.ReplaceImage, ElementActionType.ReplaceElement, ElementActionType.ConvertToImageBox, ElementActionType.Ungroup, ElementActionType.ReplaceVideo, ElementActionType.ViewVideo, ElementActionType.AddLink, ElementActionType.RemoveLink) -> null  // only allows editing text, cropping or replacing the content of a single item
                            // Flipping is dropped when any element is a raster-like type or a
                            // non-vector sticker.
                            !selectedClip && action.type == ElementActionType.FlipAll && editorElements.any { it.type == ElementType.image || it.type == ElementType.background || it.type == ElementType.logo || it.type == ElementType.icon || (it.type == ElementType.sticker && !it.isVector) } -> null
                            // When only some of the elements are selected, these whole-selection
                            // actions are dropped.
                            !selectedClip && selectedElements.size < editorElements.size && action.type in listOf(ElementActionType.Group, ElementActionType.Delete, ElementActionType.Duplicate, ElementActionType.Unlock, ElementActionType.Lock, ElementActionType.Alignment) -> null
                            // Actions are deduplicated by type and index. Children are rebuilt so
                            // they point at the multiSelect element.
                            !multiElement.applicableActions.any { it.type == action.type && it.index == action.index } -> ElementActionItem(this, action.type, multiElement, action.index).apply {
                                action.children.forEach {
                                    children += ElementActionItem(this@EditorActivity, it.type, multiElement, it.index)
                                }
                            }
                            else -> null
                        }
                        if (n != null)
                            multiElement.applicableActions.add(n)
                    }
                }

                // TextStyleAll replaces the separate text and highlight color actions.
                if (multiElement.applicableActions.any { it.type == ElementActionType.TextStyleAll }) {
                    multiElement.applicableActions.removeAll {
                        it.type in listOf(ElementActionType.TextColor, ElementActionType.HighlightColor)
                    }
                }

                // If any element is unlocked, Unlock is renamed to Lock when no Lock action
                // exists. Otherwise Delete, Duplicate and Unlock are removed.
                if (editorElements.any { !it.locked }) {
                    if (multiElement.applicableActions.none { it.type == ElementActionType.Lock })
                        multiElement.applicableActions.find { it.type == ElementActionType.Unlock }?.type = ElementActionType.Lock
                    else
                        multiElement.applicableActions.removeAll {
                            it.type in listOf(ElementActionType.Delete, ElementActionType.Duplicate, ElementActionType.Unlock)
                        }
                }

                // An empty selection, or one lacking element_position permission, loses Lock and
                // layer ordering.
                if (selectedElements.isEmpty() || selectedElements.any { !it.permitted("element_position") })
                    multiElement.applicableActions.removeAll { it.type in listOf(ElementActionType.Lock, ElementActionType.LayerOrderAll) }

                // A clip keeps only these five actions.
                if (selectedClip) {
                    multiElement.applicableActions.removeAll {
                        it.type != ElementActionType.Delete &&
                        it.type != ElementActionType.Duplicate &&
                        it.type != ElementActionType.ReplaceVideo &&
                        it.type != ElementActionType.ViewVideo &&
                        it.type != ElementActionType.RemoveBackground
                    }

                    multiElement.applicableActions.sortBy { it.type.ordinal }
                } else {
                    val forAllElements = selectedElements.size == editorElements.size
                    val p = panelFragment

                    // An existing Group is dropped unless every selected element allows grouping.
                    // Group is added only when all elements are selected.
                    if (multiElement.applicableActions.any { it.type == ElementActionType.Group }) {
                        if (selectedElements.any { !it.permitted("element_grouping") })
                            multiElement.applicableActions.removeAll { it.type == ElementActionType.Group }
                    } else if (forAllElements) {
                        multiElement.applicableActions += ElementActionItem(this, ElementActionType.Group, multiElement)
                    }

                    if (forAllElements && p == null) {
                        multiElement.applicableActions += ElementActionItem(this, ElementActionType.Layers, multiElement)
                    }

                    // Sorting by enum ordinal gives a stable order regardless of which element
                    // contributed an action.
                    multiElement.applicableActions.sortBy { it.type.ordinal }

                    if (forAllElements) {
                        val group = multiElement.applicableActions.find { it.type == ElementActionType.Group }

                        if (group != null) {
                            // Put Group right after Layers, or first when a panel is open
                            multiElement.applicableActions.removeAll { it.type == ElementActionType.Group }
                            // indexOfFirst gives -1 when Layers is absent, which puts Group at
                            // index 0. With Layers at 2, Group goes to 3.
                            multiElement.applicableActions.add(if (p == null) multiElement.applicableActions.indexOfFirst { it.type == ElementActionType.Layers } + 1 else 0, group)
                        }
                    }
                }

                multiElement.applicableActions
            }
        }
}
