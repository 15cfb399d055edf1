/*
 * Hosts the inline field for editing a text element, posting every change as cmdTextChanged and
 * closing itself when editing ends. onCreate reads the restrictions and element type from the
 * arguments, and onCreateView fills and wires the field and buttons. The resumed flag, set by
 * onResume and onPause, limits when a loss of focus dismisses the editor.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.test.textEditor
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.setToastOnLongClick
import com.dorderio.core.view.ImageView
import com.dorderio.invitations.R
import org.json.JSONObject
import app.display.ResourceHelper
import app.core.FragmentUtils
import app.core.logException

class PullOutTextEditor : ScreenFragment() {
    override val screen = Screen.PULL_OUT_TEXT_EDITOR
    override val layoutId get() = R.layout.fragment_pull_out_text_editor

    /**
     * True only between onResume and onPause, so focus lost while paused does not dismiss.
     */
    private var resumed = false
    private var restrictions: JSONObject = JSONObject()
    private var elementType = ElementType.text

    override fun onCreateView(savedInstanceState: Bundle?) {
        // Registers the buttons and the field with textEditor's holders.
        textEditor.button.font.set(view?.findViewById<ImageView>(R.id.ivEditorShowFont))
        textEditor.button.close.set(view?.findViewById<ImageView>(R.id.ivEditorHideKeyboard))

        val etSetup = view?.findViewById<EditTextWithOnBack>(R.id.editText)
        textEditor.textField.text.set(etSetup)
        val text = FragmentUtils.textArgument(this)

        etSetup!!.setText(text)

        // The placeholder text is fully selected so the first keystroke replaces it; a failing
        // selection is only logged.
        if (text == ResourceHelper.getString(R.string.double_tap_on_text_to_edit)) {
            try {
                etSetup.setSelection(0, text.length)
            } catch (t: Throwable) {
                logException(6, t)
            }
        }

        // An emptied field is reported as the placeholder string, never as empty text.
        etSetup.addOnTextChangedListener { s, _, _, _ ->
            val t = if (s.isEmpty()) ResourceHelper.getString(R.string.double_tap_on_text_to_edit) else s.toString()

            Event("cmdTextChanged", t).post(0L)
        }

        // A back key while the field has focus only clears focus; a back key without focus
        // dismisses the editor.
        etSetup.setOnEditTextImeBackListener(object : EditTextWithOnBack.OnEditTextImeBackListener {
            override fun onImeBack(ctrl: EditTextWithOnBack, text: String) {
                if (ctrl.hasFocus())
                    ctrl.clearFocus()
                else
                    dismiss()
            }
        })

        etSetup.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus && resumed) dismiss() }

        view?.findViewById<ImageView>(R.id.ivEditorHideKeyboard)!!.setToastOnLongClick(R.string.done)
        view?.findViewById<ImageView>(R.id.ivEditorShowFont)!!.setToastOnLongClick(R.string.action_font)

        view?.findViewById<ImageView>(R.id.ivEditorHideKeyboard)!!.setOnClickListener { dismiss() }

        // The font button is hidden only when the element type is not font-editable and the text
        // restrictions give false for text_font_family; otherwise it opens the font picker.
        if (!elementType.isFontEditable && !restrictions.optJSONObject(ElementType.text.key).getBooleanOrTrue("text_font_family")) {
            view?.findViewById<ImageView>(R.id.ivEditorShowFont)!!.visibility = View.GONE
        } else {
            view?.findViewById<ImageView>(R.id.ivEditorShowFont)!!.setOnClickListener { Event("cmdShowFontPicker").post() }
        }

        activity?.showKeyboard(etSetup)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments?.containsKey("argRestrictions") == true)
            // Restrictions arrive as a JSON string; a malformed one makes the JSONObject
            // constructor throw.
            restrictions = JSONObject(FragmentUtils.requireArgs(this).getString("argRestrictions")!!)
        if (arguments?.containsKey("argElementType") == true)
            // The element type arrives as its ordinal in ElementType.values().
            elementType = ElementType.values()[FragmentUtils.requireArgs(this).getInt("argElementType")]
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
        resumed = true
    }

    /** The view of [id] in this editor, null before the view exists. */
    fun findCachedView(id: Int): View? = view?.findViewById(id)

    companion object {
        const val NO_VALUE = 0
    }
}
