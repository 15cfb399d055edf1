package app.core

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.Recycler
import java.util.Arrays

/**
 * The fragment helpers of Fragments.kt, reachable as FragmentUtils.x from Java and Kotlin.
 */
object FragmentUtils {

    @JvmStatic
    fun getToolbarActivity(fragment: Fragment?): ToolbarActivity? = fragment?.toolbarActivity

    @JvmStatic
    fun findToolbarActivity(fragment: Fragment?): ToolbarActivity? = fragment?.toolbarActivity

    @JvmStatic
    fun isAttached(fragment: Fragment) = fragment.isAttached

    @JvmStatic
    fun isAlive(fragment: Fragment) = fragment.isAlive()

    @JvmStatic
    fun isActive(fragment: Fragment) = fragment.isActive

    @JvmStatic
    fun isDisplayed(fragment: Fragment) = fragment.isDisplayed()

    @JvmStatic
    fun isResumedCompat(fragment: Fragment) = fragment.isResumed

    /** True when the fragment is at least started. */
    @JvmStatic
    fun isAtLeast(fragment: Fragment) = fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    @JvmStatic
    fun isRecyclerAvailable(recycler: Recycler<*>) = recycler.fragment?.isViewAvailable() != false

    // region Arguments

    @JvmStatic
    fun getArgs(fragment: Fragment): Bundle = fragment.ensureArguments()

    @JvmStatic
    fun args(fragment: Fragment): Bundle = fragment.ensureArguments()

    @JvmStatic
    fun argsOf(fragment: Fragment): Bundle = fragment.ensureArguments()

    @JvmStatic
    fun arguments(fragment: Fragment): Bundle = fragment.ensureArguments()

    @JvmStatic
    fun ensureArguments(fragment: Fragment): Bundle = fragment.ensureArguments()

    @JvmStatic
    fun getOrCreateArguments(fragment: Fragment): Bundle = fragment.ensureArguments()

    @JvmStatic
    fun getArguments(fragment: Fragment): Bundle = fragment.ensureArguments()

    @JvmStatic
    fun getArgumentsBundle(fragment: Fragment): Bundle = fragment.ensureArguments()

    @JvmStatic
    fun argumentsBundle(fragment: Fragment): Bundle = fragment.ensureArguments()

    @JvmStatic
    fun argumentsOf(fragment: Fragment): Bundle = fragment.ensureArguments()

    @JvmStatic
    fun requireArgs(fragment: Fragment): Bundle = fragment.ensureArguments()

    @JvmStatic
    fun withArguments(fragment: Fragment, arguments: Bundle?) {
        arguments?.let { fragment.ensureArguments().putAll(it) }
    }

    /** Prepares a screen created by its provider: it always carries an arguments bundle. */
    @JvmStatic
    fun initFragment(fragment: Fragment) {
        fragment.ensureArguments()
    }

    @JvmStatic
    fun setTitle(fragment: Fragment, title: String?) = fragment.setTitleArgument(title)

    @JvmStatic
    fun getTitleArgument(fragment: Fragment): String? = fragment.title

    @JvmStatic
    fun textArgument(fragment: Fragment): String? = fragment.arguments?.getString("text")

    @JvmStatic
    fun setMimeType(fragment: Fragment, mimeType: String?) = fragment.putItem(mimeType)

    @JvmStatic
    fun setItemName(fragment: Fragment, itemName: String?) = fragment.putItem(itemName)

    @JvmStatic
    fun setSourceScreen(fragment: Fragment, source: String?) = fragment.putItem(source)

    @JvmStatic
    fun getStringArgument(fragment: Fragment): String? = fragment.arguments?.getString("item")

    @JvmStatic
    fun getArgString(fragment: Fragment): String? = fragment.arguments?.getString("item")

    @JvmStatic
    fun getSelectedOption(fragment: Fragment): String? = fragment.arguments?.getString("item")

    @JvmStatic
    fun getAppArgument(fragment: Fragment): String? = fragment.arguments?.getString("item")

    @JvmStatic
    fun setRequestCode(fragment: Fragment, requestCode: Int) = fragment.setRequestCode(requestCode)

    @JvmStatic
    fun getRequestCode(fragment: Fragment) = fragment.argIndex()

    @JvmStatic
    fun getArgIndex(fragment: Fragment) = fragment.argIndex()

    @JvmStatic
    fun setType(fragment: Fragment, type: Int) = fragment.ensureArguments().putInt("type", type)

    @JvmStatic
    fun getTypeIndex(fragment: Fragment) = app.core.getTypeIndex(fragment)

    @JvmStatic
    fun setRequesterId(fragment: Fragment, id: Long) = fragment.setCallerId(id)

    @JvmStatic
    fun getFragmentId(fragment: Fragment) = fragment.callerId

    @JvmStatic
    fun getUniqueId(fragment: Fragment) = fragment.callerId

    @JvmStatic
    fun getLongArgument(fragment: Fragment) = fragment.callerId

    @JvmStatic
    fun getProjectId(fragment: Fragment) = fragment.projectIdArg

    /** Clears the result the screen was waiting for, once the activity result arrived. */
    @JvmStatic
    fun handleActivityResult(fragment: Fragment) = fragment.clearPendingResult()

    @JvmStatic
    fun handleResult(fragment: Fragment) = fragment.clearPendingResult()

    @JvmStatic
    fun onResultReturned(fragment: Fragment) = fragment.clearPendingResult()

    /** The fragment's class and, when it has one, its screen name, for logs. */
    @JvmStatic
    fun getDescription(fragment: Fragment) = "${fragment.javaClass.simpleName} (${fragment.screenName})"

    // endregion

    // region Arrays and sets

    @JvmStatic
    fun equals1D(a: ShortArray?, b: ShortArray?) = Arrays.equals(a, b)

    @JvmStatic
    fun equals2D(a: Array<ShortArray>?, b: Array<ShortArray>?) = Arrays.deepEquals(a, b)

    @JvmStatic
    fun equals3D(a: Array<Array<ShortArray>>?, b: Array<Array<ShortArray>>?) = Arrays.deepEquals(a, b)

    @JvmStatic
    fun <T> setOf(vararg elements: T): Set<T> = elements.toSet()

    // endregion

    // region Used by name from Kotlin and Java

    @JvmStatic
    fun toolbarActivity(fragment: Fragment?): ToolbarActivity? = fragment?.toolbarActivity

    /** Hides the progress of the fragment's activity. */
    @JvmStatic
    fun hideProgress(fragment: Fragment?) {
        fragment?.toolbarActivity?.hideProgress()
    }

    @JvmStatic
    fun setCallerId(fragment: Fragment, id: Long) = fragment.setCallerId(id)

    /** Records the caller's hash code as the caller id of [fragment]. */
    @JvmStatic
    fun setCallerHash(fragment: Fragment, hash: Int) = fragment.setCallerId(hash.toLong())

    /** The fragment's screen name, for logs and feedback. */
    @JvmStatic
    fun name(fragment: Fragment): String = fragment.screenName

    @JvmStatic
    fun <T : Fragment> withArgs(fragment: T, vararg pairs: Pair<String, Any?>): T = fragment.withArguments(*pairs)

    /** Forgets the fragment that [fragment] reports its result to. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun removeTargetFragment(fragment: Fragment) = fragment.setTargetFragment(null, 0)

    /** Whether [fragment] is a list whose content is taller (or wider) than the list, so it scrolls. */
    @JvmStatic
    fun hasScrollableRecycler(fragment: Fragment): Boolean {
        val list = (fragment as? com.dorderio.core.base.recycler.Recycler<*>)?.recyclerView ?: return false
        return list.canScrollVertically(1) || list.canScrollVertically(-1) ||
            list.canScrollHorizontally(1) || list.canScrollHorizontally(-1)
    }

    /** The parsed SVG as a drawable. */
    @JvmStatic
    fun toDrawable(picture: com.pixplicity.sharp.SharpPicture): android.graphics.drawable.Drawable =
        android.graphics.drawable.PictureDrawable(picture.picture)

    // endregion
}
