/*
 * Resizes one page of a project chosen through a format selection screen, then finishes with
 * RESULT_OK. The project and a 1-based page number come from intent extras, and the screen closes
 * at once if the project has no encoded id or the format or team caches are empty. A
 * cmdFormatSelected event carrying this activity's hashCode starts the resize. When the page
 * already has the chosen size and unit, the user must first confirm with the duplicate action.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.fragments.editor.FormatSelection
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.applyResizeToPage
import com.dorderio.app.utilities.getFormatsMatchingSize
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken

class ResizeActivity : ContainerActivity() {

    // region PROPERTIES
    lateinit var project: Project
    /**
     * 1-based, so the default of 1 addresses project.pages[0].
     */
    var currentPage = 1
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.resize)

        val extras = intent.extras
        project = extras?.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {}) ?: Project()
        currentPage = intent.getIntExtra("argEditorCurrentPage", 1)

        if (project.encodedId.isEmpty() || Cache.formats.isEmpty() || Cache.teams.isEmpty())
            finish()
        else if (savedInstanceState == null)
            // Shown only on a fresh start; after recreation the restored screen is kept.
            replaceScreen(Screen.FORMAT_SELECTION)
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdFormatSelected" -> {
                // Events from other instances carry a different hashCode and are ignored.
                if (event.number == hashCode()) {
                    // The company's formats and the standard sizes that the list shows
                    val allFormats = Cache.getSections() + (currentScreen as? FormatSelection)?.itemsCopy.orEmpty().flatMap { it.formats }
                    val format = event.data as LayoutFormat
                    // A format without a unit is treated as pixels, both in the size check below
                    // and in the resize.
                    val unit = format.unit ?: "px"
                    val page = project.pages[currentPage - 1]
                    val currentFormatName = page.getFormatName(project)
                    // The current format is looked up by the page's format name first; if there is
                    // none, the first format whose size exactly matches the page's width, height
                    // and unit is used.
                    val currentFormat = currentFormatName?.let { formatName -> allFormats.firstOrNull { it.key == formatName } }
                        ?: getFormatsMatchingSize(Size(page.width, page.height), allFormats, page.unit, exact = true).firstOrNull()

                    // All three must match for the confirmation; for example 1080 by 1080 "px"
                    // against a current 1080 by 1080 "px" format asks first, while the same
                    // numbers in another unit resize directly.
                    if (currentFormat?.width == format.width && currentFormat?.height == format.height && currentFormat?.unit == unit) {
                        alertCompat(R.string.the_design_is_already_of_this_size_etc) {
                            positiveButton(R.string.action_duplicate) {
                                applyFormatAndFinish(format, unit, allFormats)
                            }

                            negativeButton(android.R.string.cancel) {}
                        }.showAlertWithButtonDescriptions()
                    } else
                        applyFormatAndFinish(format, unit, allFormats)
                }
            }
            "cmdEditorCloseAndGo" -> finish()
        }
    }

    // region HELPER METHODS
    private fun applyFormatAndFinish(targetFormat: LayoutFormat, unit: String, sections: List<LayoutFormat>) {
        // Custom and keyless formats pass id 0; otherwise the id of the first listed format with
        // the same key is used, falling back to the chosen format's own id.
        applyResizeToPage(project, currentPage, targetFormat.width, targetFormat.height, unit, if (targetFormat.isCustom || targetFormat.key.isEmpty()) 0L else sections.firstOrNull { it.key == targetFormat.key }?.id ?: targetFormat.id)
        setResult(Activity.RESULT_OK)
        finish()
    }
    // endregion
}
