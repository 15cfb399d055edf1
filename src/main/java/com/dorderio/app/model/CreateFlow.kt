/*
 * Lists the create-picker options as OptionItem values, each with a test key used as content
 * description, icon and title resources, a beta flag and a visibility check. isDisplayed is a
 * lambda, so the feature flags it reads are checked on every call.
 */
package com.dorderio.app.model

import android.graphics.drawable.Drawable
import com.dorderio.app.utilities.addPdfHidden
import com.dorderio.app.utilities.pdfImportAndEdit
import com.dorderio.app.utilities.socialAndConvertHidden
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.createPicker
import com.dorderio.app.utilities.videoCreationEnabled
import com.dorderio.core.fragment.OptionItem
import com.dorderio.invitations.R

enum class CreateFlow(
    key: TestKey,
    override val iconId: Int,
    override val titleId: Int,
    val beta: Boolean = false,
    val isDisplayed: () -> Boolean = { true }
) : OptionItem {
    SOCIAL(
        createPicker.button.social,
        R.drawable.create_social,
        R.string.social,
        isDisplayed = { !socialAndConvertHidden }
    ),
    PRINT(
        createPicker.button.print,
        R.drawable.create_print,
        R.string.formatstandardgroupprint
    ),
    VIDEO(
        createPicker.button.video,
        R.drawable.create_video,
        R.string.video,
        beta = true,
        isDisplayed = { videoCreationEnabled }
    ),
    ADD_PDF(
        createPicker.button.addPdf,
        if (pdfImportAndEdit) R.drawable.ic_edit_24dp else R.drawable.create_pdf,
        if (pdfImportAndEdit) R.string.import_and_edit else R.string.plus_pdf,
        isDisplayed = { !addPdfHidden }
    ),
    CONVERT(
        createPicker.button.convert,
        R.drawable.create_convert,
        R.string.convert_file,
        isDisplayed = { !socialAndConvertHidden }
    ),
    ADD_FOLDER(
        createPicker.button.addFolder,
        R.drawable.create_folder,
        R.string.add_folder
    );

    // These start as null, and because each enum constant is a single shared instance, any value
    // set here is seen everywhere that constant is used.
    override var title: String? = null
    override var icon: Drawable? = null
    override val contentDescription = key.key

    // Has no members of its own; it gives a receiver for CreateFlow.Companion extension functions.
    companion object
}
