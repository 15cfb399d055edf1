package com.dorderio.app.model

import androidx.annotation.StringRes
import com.dorderio.invitations.R
import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * What the print service offers for an order: the allowed copy counts, in ascending order, and
 * the shipping methods.
 */
class PrintOptions(
    @SerializedName("copies") val copies: List<Int>? = null,
    @SerializedName("shipping") val shipping: List<ShippingMethod> = emptyList()
) {
    /**
     * The order's choices that are picked from a list of option strings.
     */
    enum class Type(@StringRes val titleRes: Int) {
        PAPER_SIZE(R.string.paper_size),
        PAPER_TYPE(R.string.paper_type),
        COATING_TYPE(R.string.paper_finish),
        SIDE_TYPE(R.string.printed_sides);

        /**
         * The option as shown: words split at underscores and capitalised, e.g. "single_sided"
         * gives "Single Sided"; short paper size codes such as "a4" show upper-cased. The names
         * are the same in every country, so countryCodes does not change them.
         */
        fun getLabel(option: String, countryCodes: String?): String =
            if (this == PAPER_SIZE && option.length <= 3) option.uppercase(Locale.US)
            else option.split('_', ' ').filter { it.isNotEmpty() }.joinToString(" ") { word ->
                word.replaceFirstChar { it.titlecase(Locale.US) }
            }
    }
}
