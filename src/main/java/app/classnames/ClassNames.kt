package app.classnames

/** The classes whose names tell apart the app's own code from a copy renamed by a build step. */
class PrimaryClass

class SecondaryClass
