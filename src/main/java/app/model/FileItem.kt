package app.model

/**
 * An entry of the file lists that the list type tokens read.
 */
open class FileItem
