package app.core

/** Something the app presents to the user, such as an offer, reported through Config.activityCallbacks. */
interface FragmentHost
