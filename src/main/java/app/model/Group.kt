package app.model

import androidx.annotation.StringRes

/**
 * A group of standard sizes, such as paper or social media sizes, with its title (a string
 * resource, or 0 to show name instead) and its sizes.
 */
class Group(val name: String, @StringRes val size: Int, @JvmField val items: List<SectionItem>) {
    /** The group's key: its name. */
    val id get() = name
}
