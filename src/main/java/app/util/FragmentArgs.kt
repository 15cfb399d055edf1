package app.util

import androidx.fragment.app.Fragment
import app.core.withArguments

object FragmentArgs {
    @JvmStatic
    fun <T : Fragment> setArguments(fragment: T, vararg pairs: Pair<String, Any?>): T = fragment.withArguments(*pairs)

    @JvmStatic
    fun <T : Fragment> withArgs(fragment: T, pairs: Array<out Pair<String, Any?>>): T = fragment.withArguments(*pairs)
}
