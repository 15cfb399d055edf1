package app.menu

/** The popup menus that show their items' icons. */
typealias PopupMenuWithIcons = IconPopupMenu

typealias StyledPopupMenu = IconPopupMenu
