package com.dorderio.app.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.os.Bundle
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.utilities.currentUserPrefs
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.getObject
import com.dorderio.core.util.startServiceCompat
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken

/**
 * Opened from the import notification when a PDF ("item": its uploaded url) uses fonts that are
 * missing: the user replaces them with similar open source fonts or confirms the rights to them,
 * and the import goes on in [PdfImportService].
 */
class PdfImportActivity : ToolbarActivity() {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /** The two import options of the screen. */
    class OptionsViewHolder(activity: PdfImportActivity, view: View) {
        companion object {
            const val ITEM_TYPE = 0
        }

        init {
            view.findViewById<View>(R.id.bReplaceFonts)!!.setOnClickListener(ClickDispatcher(activity, 2))
            view.findViewById<View>(R.id.bKeepFonts)!!.setOnClickListener(ToolbarClickListener(activity, 3))
        }
    }

    lateinit var url: String

    lateinit var missingFonts: List<String>

    override val layoutId: Int
        get() = R.layout.activity_pdf_import

    override fun onCreateView(savedInstanceState: Bundle?) {
        setTitle(R.string.replace_missing_fonts)

        url = intent.getStringExtra("item") ?: ""
        missingFonts = currentUserPrefs.getObject("prefsKeyPdfMissingFontsForUrl_$url", object : TypeToken<List<String>>() {}) ?: emptyList()
        findViewById<TextView>(R.id.tvMissingFonts)!!.text = missingFonts.joinToString("\n")

        OptionsViewHolder(this, findViewById(R.id.llOptions)!!)
    }

    /**
     * Stores the font choice for the PDF and restarts its import: [swapFonts] replaces fonts with
     * their open source equivalents, [realFonts] keeps the PDF's own, [ignoreFonts] skips the check.
     */
    fun startImport(swapFonts: Boolean, realFonts: Boolean, ignoreFonts: Boolean) {
        currentUserPrefs.edit()
            .putBoolean("prefsKeyPdfSwappedFontsForUrl_$url", swapFonts)
            .putBoolean("prefsKeyPdfRealFontsForUrl_$url", realFonts)
            .apply()

        startServiceCompat(Intent(this, PdfImportService::class.java).putExtra("item", url).putExtra("IGNORE_FONTS", ignoreFonts))
        finish()
    }

    /** Once the rights to the fonts are confirmed, the PDF is imported with its own fonts. */
    fun onFontRightsConfirmed(): () -> Unit = { startImport(false, missingFonts.isEmpty(), false) }
}
