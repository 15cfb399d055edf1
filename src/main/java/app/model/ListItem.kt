package app.model

/**
 * An entry of the object lists that ObjectListTypeToken reads.
 */
open class ListItem
