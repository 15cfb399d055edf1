package com.dorderio.app.fragments

/** Why templates are picked: a new design, a page added or a template changed, from the editor or not. */
enum class PickTemplateFlow {
    CREATE,
    ADD_PAGE,
    EDITOR_ADD_PAGE,
    CHANGE_TEMPLATE,
    EDITOR_CHANGE_TEMPLATE
}
