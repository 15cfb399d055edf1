package com.dorderio.app.fragments

import android.content.pm.ResolveInfo
import com.dorderio.app.utilities.App

/**
 * Orders by position in list; unlisted packages rank after every listed one.
 */
internal class PackageOrderComparator<T>(private val list: List<String>) : Comparator<ResolveInfo> {
    override fun compare(first: ResolveInfo, second: ResolveInfo): Int {
        val p1Package = first.activityInfo.packageName

        var p1Index = list.indexOf(p1Package)

        // Unlisted apps go after the listed ones, with our own apps ahead of the others
        if (p1Index <= -1) {
            // Substring match: any package name containing com.dorderio counts as our own.
            val ownApp = p1Package.contains("com.dorderio") || p1Package == App.DORDERIO.packageName
            // With list [a, b]: a=0, b=1, unlisted own app=2, any other unlisted=3; equal ranks
            // compare as 0.
            p1Index = list.size + if (ownApp) 0 else 1
        }

        val p2Package = second.activityInfo.packageName

        var p2Index = list.indexOf(p2Package)

        if (p2Index <= -1) {
            val ownApp = p2Package.contains("com.dorderio") || p2Package == App.DORDERIO.packageName
            p2Index = list.size + if (ownApp) 0 else 1
        }

        return compareValues(p1Index, p2Index)
    }
}
