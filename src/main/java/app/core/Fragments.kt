package app.core

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.toJsonString
import app.display.activity
import app.display.surfaceColor
import java.io.Serializable

// region Host and state

/** The ToolbarActivity hosting the fragment, null while detached. */
val Fragment?.toolbarActivity: ToolbarActivity?
    get() = this?.activity as? ToolbarActivity

/** The context as a ToolbarActivity, null when it is none. */
@get:JvmName("toolbarActivityOf")
val android.content.Context?.toolbarActivity: ToolbarActivity?
    get() = this as? ToolbarActivity

val Fragment.hostActivity: ToolbarActivity?
    get() = activity as? ToolbarActivity

@JvmName("hostActivityOf")
fun Fragment.hostActivity(): ToolbarActivity? = activity as? ToolbarActivity

val Fragment.hostToolbarActivity: ToolbarActivity?
    get() = activity as? ToolbarActivity

fun getFragmentToolbarActivity(fragment: Fragment?): ToolbarActivity? = fragment?.activity as? ToolbarActivity

/** The activity of the context, when the context is or wraps one. */
val Context.activityIfAvailable: Activity?
    get() = activity

val Context.mainActivity: MainActivity?
    get() = activity as? MainActivity

/** Added to a living activity and not being removed. */
val Fragment.isAttached: Boolean
    get() = isAdded && !isDetached && activity?.isFinishing == false

@JvmName("isAttachedNow")
fun Fragment.isAttached() = isAttached

val Fragment.isAttachedToActivity: Boolean
    get() = isAttached

val Fragment.isUsable: Boolean
    get() = isAttached && !isRemoving

@JvmName("isUsableNow")
fun Fragment.isUsable() = isUsable

/** Attached, not being removed, with its view created. */
val Fragment.isActive: Boolean
    get() = isUsable && view != null

@JvmName("isActiveNow")
fun Fragment.isActive() = isActive

val Activity.isActive: Boolean
    get() = !isFinishing && !isDestroyed

val Fragment.active: Boolean
    get() = isActive

val Fragment.isFragmentActive: Boolean
    get() = isActive

@JvmName("isFragmentActiveNow")
fun Fragment.isFragmentActive() = isActive

fun Fragment.isActiveFragment() = isActive

val Fragment.isValid: Boolean
    get() = isActive

val Fragment.isReady: Boolean
    get() = isActive

@JvmName("isReadyNow")
fun Fragment.isReady() = isActive

fun Fragment.isInitialised() = isActive

fun Fragment.isAlive() = isAttached

@get:JvmName("isAliveValue")
val Fragment.isAlive: Boolean
    get() = isAttached

fun Fragment.isManagedFragmentAlive() = isAttached

val Fragment.removeFragmentById: Boolean
    get() = isAttached

@JvmName("isViewAvailableExt")
fun Fragment.isViewAvailable() = isAttached && view != null

fun isViewAvailable(fragment: Fragment) = fragment.isViewAvailable()

/** Resumed and visible to the user. */
fun Fragment.isDisplayed() = isResumed && isVisible

fun Fragment.isShown() = isDisplayed()

val Fragment.isVisibleFragment: Boolean
    get() = isDisplayed()

val Fragment.isAttachedAndVisible: Boolean
    get() = isAttached && isVisible

/** True when a back press may pop this screen. */
val Fragment.isBackNavigationAllowed: Boolean
    get() = isAttached && !isStateSaved

/** A screen can refresh once it is attached and its view exists. */
val ScreenFragment.canRefresh: Boolean
    get() = isActive

val Activity.isInForegroundActivity: Boolean
    get() = (this as? androidx.lifecycle.LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true

fun Activity.isInMultiWindow() = Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode

/** The class name used in logs and analytics for the fragment. */
val Fragment.screenName: String
    get() = (this as? ScreenFragment)?.screen?.name ?: javaClass.simpleName

fun fragmentName(fragment: Fragment) = fragment.screenName

fun Fragment.getFragmentSurfaceColor() = activity.surfaceColor

// endregion

// region Arguments

/** The fragment's arguments, set to a new bundle when it has none. */
fun Fragment.ensureArguments(): Bundle = arguments ?: Bundle().also { arguments = it }

val Fragment.args: Bundle
    get() = ensureArguments()

fun args(fragment: Fragment) = fragment.ensureArguments()

@JvmName("argsOf")
fun Fragment.getArgs() = ensureArguments()

val Fragment.argsBundle: Bundle
    get() = ensureArguments()

val Fragment.argumentsBundle: Bundle
    get() = ensureArguments()

@JvmName("argumentsBundleOf")
fun Fragment.argumentsBundle() = ensureArguments()

val Fragment.argumentsOf: Bundle
    get() = ensureArguments()

val Fragment.safeArguments: Bundle
    get() = ensureArguments()

fun Fragment.argumentBundle() = ensureArguments()

fun Fragment.argumentsOrNew() = ensureArguments()

fun Fragment.assignArgs() = ensureArguments()

fun Fragment.nonNullArguments() = ensureArguments()

fun Fragment.requireArgs() = ensureArguments()

/** Puts each value into the bundle under its key, by the value's type. */
fun Bundle.putAll(vararg pairs: Pair<String, Any?>): Bundle {
    for ((key, value) in pairs)
        when (value) {
            null -> putString(key, null)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Boolean -> putBoolean(key, value)
            is Float -> putFloat(key, value)
            is Double -> putDouble(key, value)
            is String -> putString(key, value)
            is CharSequence -> putCharSequence(key, value)
            is Bundle -> putBundle(key, value)
            is IntArray -> putIntArray(key, value)
            is LongArray -> putLongArray(key, value)
            is BooleanArray -> putBooleanArray(key, value)
            is Array<*> -> @Suppress("UNCHECKED_CAST") putStringArray(key, (value as Array<Any?>).map { it?.toString() }.toTypedArray())
            is Serializable -> putSerializable(key, value)
            else -> putString(key, value.toJsonString())
        }
    return this
}

/** Adds the pairs to the fragment's arguments and returns the fragment. */
fun <T : Fragment> T.withArguments(vararg pairs: Pair<String, Any?>): T = apply { ensureArguments().putAll(*pairs) }

fun <T : Fragment> T.addArguments(vararg pairs: Pair<String, Any?>): T = withArguments(*pairs)

fun <T : Fragment> T.setFragmentArgs(vararg pairs: Pair<String, Any?>): T = withArguments(*pairs)

fun <T : Fragment> T.fragmentArgs(vararg pairs: Pair<String, Any?>): T = withArguments(*pairs)

fun <T : Fragment> T.arg(vararg pairs: Pair<String, Any?>): T = withArguments(*pairs)

@JvmName("setArgsExt")
fun <T : Fragment> T.setArgs(vararg pairs: Pair<String, Any?>): T = withArguments(*pairs)

fun <T : Fragment> T.setArguments(vararg pairs: Pair<String, Any?>): T = withArguments(*pairs)

fun <T : Fragment> setArgs(fragment: T, vararg pairs: Pair<String, Any?>): T = fragment.withArguments(*pairs)

fun <T : Fragment> putArgs(fragment: T, vararg pairs: Pair<String, Any?>): T = fragment.withArguments(*pairs)

/** The main argument of a screen, under "item". */
fun Fragment.putItem(item: String?) = ensureArguments().putString("item", item)

fun Fragment.setArgument(item: String?) = putItem(item)

fun Fragment.setMimeTypeArgument(mimeType: String?) = putItem(mimeType)

fun Fragment.setIdentifier(id: String?) = putItem(id)

fun Fragment.setArgumentSpaceName(name: String) = putItem(name)

val Fragment.argCallerId: String?
    get() = arguments?.getString("item")

val Fragment.argItemId: String?
    get() = arguments?.getString("item")

val Fragment.projectIdArg: Long
    get() = arguments?.getLong("argProjectId") ?: 0L

fun Fragment.getFamilyNameArgument(): String? = arguments?.getString("argFamily")

/** The page key of a pager page, from "item". */
val Fragment.pageKey: String?
    get() = arguments?.getString("item")

/** The index of a screen's item, under "index". */
fun Fragment.putIndex(index: Int) = ensureArguments().putInt("index", index)

fun putInt(fragment: Fragment, index: Int) = fragment.putIndex(index)

fun Fragment.setArgumentSpaceIndex(index: Int) = putIndex(index)

fun Fragment.setFragmentPage(page: Int) = putIndex(page)

fun Fragment.setRequestCode(requestCode: Int) = putIndex(requestCode)

fun Fragment.setRequestIdArgument(requestCode: Int) = putIndex(requestCode)

fun Fragment.argIndex() = arguments?.getInt("index", 0) ?: 0

fun Fragment.indexFromArguments() = argIndex()

fun Fragment.getContentTypeArg() = argIndex()

fun Fragment.getPostCount() = argIndex()

val Fragment.argInt: Int
    get() = argIndex()

val Fragment.textSizeArg: Int
    get() = argIndex()

/** The id of the screen or view that asked for this one, under "id". */
fun Fragment.setCallerId(id: Long) = ensureArguments().putLong("id", id)

fun Fragment.setCallbackId(id: Long) = setCallerId(id)

var Fragment.callerId: Long
    get() = arguments?.getLong("id") ?: 0L
    @JvmName("putCallerId") set(value) {
        setCallerId(value)
    }

fun getFragmentId(fragment: Fragment) = fragment.callerId

/** The title of a screen, under "title". */
var Fragment.title: String?
    get() = arguments?.getString("title")
    set(value) = ensureArguments().putString("title", value)

fun Fragment.setTitleArgument(title: String?) = ensureArguments().putString("title", title)

fun Fragment.setScreenTitle(title: String?) = setTitleArgument(title)

fun Fragment.getTitleArg(): String? = title

/** A text or URL a screen shows, under "text". */
fun Fragment.setTextArgument(text: String?) = ensureArguments().putString("text", text)

val Fragment.argButtonText: String?
    get() = arguments?.getString("text")

fun urlFromArguments(fragment: Fragment): String? = fragment.arguments?.getString("text")

/** The type of a screen, under "type". */
fun getTypeIndex(fragment: Fragment) = fragment.arguments?.getInt("type", 0) ?: 0

/** Copies the editor context to a page of the screen. */
var Fragment.editorContext: String?
    get() = arguments?.getString("argEditorContext")
    set(value) = ensureArguments().putString("argEditorContext", value)

/** Drops a result that a screen kept for the next time it is shown. */
fun Fragment.clearPendingResult() {
    arguments?.remove("argPendingResult")
}

/** Tells the host that the screen's work is done, as an activity result. */
fun Fragment.notifyActivityResult() {
    activity?.setResult(Activity.RESULT_OK)
}

/** Puts the screen back after a shared element transition was cancelled. */
fun Fragment.restoreAfterTransition() {
    view?.let {
        it.alpha = 1f
        it.translationX = 0f
        it.translationY = 0f
    }
}

// endregion
