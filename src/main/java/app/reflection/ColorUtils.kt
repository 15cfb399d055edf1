package app.reflection

import androidx.fragment.app.Fragment
import app.core.ensureArguments

object ColorUtils {
    @JvmStatic
    fun compareInts(first: Int, second: Int): Int = first.compareTo(second)

    /** Gives [fragment] its arguments, so the setters that follow have a bundle to write to. */
    @JvmStatic
    fun configureFragment(fragment: Fragment) {
        fragment.ensureArguments()
    }
}
