package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import app.core.fragmentName
import app.core.logDebug

/**
 * Returns true only when nothing needs requesting. If any permission is outstanding, every listed
 * one is requested, including those already granted.
 */
fun Activity.requestPermissionsForActivity(requestCode: Int, vararg permissions: String): Boolean {
    val haveAtLeastOne = permissions.any { isPermissionGranted(it) }

    if (haveAtLeastOne)
        requestPermissions(requestCode, *permissions)

    return !haveAtLeastOne
}

fun Fragment.requestPermissionsForFragment(requestCode: Int, vararg permissions: String): Boolean {
    val haveAtLeastOne = permissions.any { isPermissionGrantedForFragment(it) }

    if (haveAtLeastOne && activity != null) {
        val request: () -> Unit = {
            logDebug("Requesting permissions from ${fragmentName(this)} using request code $requestCode: ${permissions.joinToString()}")
            requestPermissions(permissions, requestCode)
        }
        // Always true here, since the enclosing condition already checked activity.
        if (activity != null)
            activity?.eatAllToasts { request() }
        else
            request()
    }

    return !haveAtLeastOne
}

// True if any of the results is not PERMISSION_GRANTED
fun IntArray.anyGranted() = any { it != PackageManager.PERMISSION_GRANTED }

// True when the permission still has to be requested
fun Context.isPermissionGranted(permission: String): Boolean =
    Build.VERSION.SDK_INT >= 23 && intArrayOf(checkSelfPermission(permission)).anyGranted()

/**
 * A fragment with no activity counts as still needing the permission, so
 * requestPermissionsForFragment returns false without requesting.
 */
fun Fragment.isPermissionGrantedForFragment(permission: String): Boolean =
    activity?.isPermissionGranted(permission) != false

fun Activity.requestPermissions(requestCode: Int, vararg permissions: String) {
    val request: () -> Unit = {
        logDebug("Requesting permissions from ${javaClass.simpleName} using request code $requestCode: ${permissions.joinToString()}")
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }
    eatAllToasts { request() }
}

/** True when a permission request was refused or cancelled (an empty result counts as refused). */
fun IntArray.anyDenied(): Boolean = isEmpty() || any { it != PackageManager.PERMISSION_GRANTED }

fun permissionDenied(grantResults: IntArray): Boolean = grantResults.anyDenied()

fun permissionsDenied(grantResults: IntArray): Boolean = grantResults.anyDenied()

/** True when this context has yet to be granted [permission]. */
fun Context.lacksPermission(permission: String): Boolean = isPermissionGranted(permission)

/**
 * True when every permission is granted already; otherwise they are requested (the answer comes to
 * onRequestPermissionsResult with [requestCode]) and it is false.
 */
fun Fragment.checkPermissions(requestCode: Int, vararg permissions: String): Boolean =
    requestPermissionsForFragment(requestCode, *permissions)

fun Fragment.hasPermissionOrRequest(requestCode: Int, vararg permissions: String): Boolean =
    requestPermissionsForFragment(requestCode, *permissions)

fun Activity.requestPerms(requestCode: Int, vararg permissions: String) = requestPermissions(requestCode, *permissions)

/** Java callers' form: true when [permission] needs no request, else it is requested with [requestCode]. */
fun requestPermission(fragment: Fragment, requestCode: Int, permission: String) = fragment.requestPermissionsForFragment(requestCode, permission)
