/*
 * Looks up a language by code on a background context and posts the match to the UI thread. When
 * no language matches, the callback is never called.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Language
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class FetchLanguageAsync(
        private val supportedOnWeb: Boolean,
        private val code: String,
        private val callback: (Language?) -> Unit
) : (AnkoAsyncContext<Context>) -> Unit {

    override fun invoke(it: AnkoAsyncContext<Context>) {
        var language: Language? = null

        // The context comes from a weak reference and may be null when passed to getAll.
        Language.getAll(it.weakRef.get(), false, supportedOnWeb, null)?.let { languages ->
            for (lang in languages) {
                // Codes match case-insensitively, and the first match wins.
                if (lang.code.equals(code, ignoreCase = true)) {
                    language = lang
                    break
                }
            }

            language?.let { language ->
                it.uiThread(FetchLanguageOnSuccess(callback, language))
            }
        }
    }
}
