/*
 * Shows a user's profile by opening a FRIEND_PROJECTS screen built from itemName and itemIndex,
 * and closes when no name was passed.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentContainerView
import com.dorderio.app.Screen
import com.dorderio.core.activity.SearchContainerActivity
import com.dorderio.invitations.R
import app.core.setArgumentSpaceIndex
import app.core.setArgumentSpaceName

class ProfileActivity : SearchContainerActivity() {

    override val layoutId = R.layout.activity_profile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.users_profile)

        // The container is pulled up by setting its top margin to scrollContainer.top minus that
        // view's layout height, for example 0 - 200 = -200.
        findViewById<View>(R.id.scrollContainer)?.let { scrollContainer ->
            (findViewById<FragmentContainerView>(R.id.container).layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                scrollContainer.top - scrollContainer.layoutParams.height
        }

        // The screen is created only on first creation. After recreation the restored fragment is
        // kept, and a missing name is not checked again.
        if (savedInstanceState == null) {
            if (itemName != null) {
                val screen = Screen.FRIEND_PROJECTS.create().apply {
                    setArgumentSpaceName(itemName!!)
                    setArgumentSpaceIndex(itemIndex)
                }
                replaceScreen(screen)
            } else {
                finish()
            }
        }
    }
}
