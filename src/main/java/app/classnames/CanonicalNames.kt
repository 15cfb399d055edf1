package app.classnames

import app.classes.PrimaryClass
import app.classes.SecondaryClass

object CanonicalNames {
    @JvmField
    val secondCanonicalName: String = SecondaryClass::class.java.canonicalName as String

    @JvmField
    val firstCanonicalName: String = PrimaryClass::class.java.canonicalName as String
}
