/*
 * Exposes the canonical names of SecondaryClass and PrimaryClass as static fields, set when the
 * object initialises.
 */
package app.classnames

import app.classnames.PrimaryClass
import app.classnames.SecondaryClass

object CanonicalNames {
    @JvmField
    val secondCanonicalName: String = SecondaryClass::class.java.canonicalName as String

    @JvmField
    val firstCanonicalName: String = PrimaryClass::class.java.canonicalName as String
}
