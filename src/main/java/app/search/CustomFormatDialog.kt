package app.search

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.dorderio.app.activity.main.FormatCreatorView
import com.dorderio.app.model.Event
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.invitations.R
import com.google.android.material.button.MaterialButtonToggleGroup
import de.greenrobot.event.EventBus

/**
 * Asks for a custom size (width, height, unit, or a common paper size) for a new design; the
 * "UNIT" argument preselects the unit. The size goes out as "cmdFormatSelected" and the dialog
 * closes.
 */
open class CustomFormatDialog : DialogScreenFragment(), FormatCreatorView {

    override val screenName get() = "Custom Format"

    override val layoutRes get() = R.layout.dialog_format_creator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        view?.findViewById<View>(R.id.tilName)?.visibility = if (nameField() != null) View.VISIBLE else View.GONE
        FormatCreatorView.FormatCreatorImpl.setup(this, savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        FormatCreatorView.FormatCreatorImpl.saveUnit(this, outState)
    }

    override fun nameField(): EditText? = null

    override fun widthField(): EditText? = view?.findViewById(R.id.etWidth)

    override fun heightField(): EditText? = view?.findViewById(R.id.etHeight)

    override fun paperSizeDropDown(): EditText? = view?.findViewById(R.id.etStandardSize)

    override fun unitToggleGroup(): MaterialButtonToggleGroup? = view?.findViewById(R.id.rgUnit)

    override fun createButton(): View? = view?.findViewById(R.id.bCreate)

    override fun isCustomFormat() = nameField() != null

    override fun getFragment(): Fragment = this

    fun onEventMainThread(event: Event) {
        if (event.command == "cmdFormatSelected" || event.command == "cmdAddCustomFormat")
            dismiss()
    }
}
