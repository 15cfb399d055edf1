package com.dorderio.app.model

/**
 * What a file status offers the user next, on its notification and in the convert list. Sent by
 * ordinal in intents; the conversion actions share their names with PdfConvertService.Action.
 */
enum class FileAction {
    CANCEL,
    RETRY,
    OPEN,
    EDIT,
    CONTACT,
    CONTINUE,
    UPLOAD_OTHER,
    UPLOAD_AGAIN,
    UPGRADE,
    UPGRADE_PROCESSING,
    BUY_CREDITS,
    ENTER_PASSWORD,
    REENTER_PASSWORD,
    REPLACE_MISSING_FONTS,
    SPLIT_PDF,
    MERGE_PDF,
    SHRINK_PDF,
    PDF_TO_JPG,
    PDF_TO_PNG,
    PDF_TO_DOC
}
