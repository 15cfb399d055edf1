package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.display.ResourceHelper
import app.ui.ViewerClickListener
import app.ui.WatermarkOrShareClickListener
import com.dorderio.app.Screen
import com.dorderio.app.activity.ClickDispatcher
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R

/**
 * Shows the pages of a project full screen, a page at a time, with an overview of all pages, and
 * offers sharing and editing. Started with "argProject" (JSON), "argRestrictions" and the one-based
 * "first_page".
 */
class ViewerActivity : ToolbarActivity() {

    companion object {
        @JvmField
        val defaultFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    @JvmField
    var project: Project? = null

    /** The page shown, from zero. */
    @JvmField
    var pageIndex = 0

    @JvmField
    var fromTemplate = false

    /** Credit that the template still needs before it can be edited. */
    @JvmField
    var proPending = 0

    @JvmField
    var editPending = false

    override val layoutId: Int
        get() = R.layout.activity_viewer

    private val viewPager get() = findViewById<ViewPager>(R.id.viewPager)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val project = intent.getStringExtra("argProject")?.let { ResourceHelper.gson.fromJson(it, Project::class.java) }
            ?: return finish()
        this.project = project
        title = project.title
        window.decorView.systemUiVisibility = defaultFlags

        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = project.pages.size

            override fun getItem(position: Int): Fragment = Screen.VIEWER_PAGE.create().apply {
                arguments = Bundle().apply {
                    putString("argProject", project.toJsonString())
                    putInt("index", position)
                }
            }
        }
        viewPager.currentItem = (intent.getIntExtra("first_page", 1) - 1).coerceIn(0, (project.pages.size - 1).coerceAtLeast(0))
        pageIndex = viewPager.currentItem
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                pageIndex = position
            }
        })

        findViewById<View>(R.id.bOverview)?.setOnClickListener { showOverview() }
        findViewById<View>(R.id.bCloseOverview)?.setOnClickListener(ViewerClickListener(this, 0))
        findViewById<View>(R.id.bWatermark)?.setOnClickListener(WatermarkOrShareClickListener(this, 0))
        findViewById<View>(R.id.bShare)?.setOnClickListener(WatermarkOrShareClickListener(this, 1))
        findViewById<View>(R.id.bEdit)?.setOnClickListener(ClickDispatcher(this, 12))
        window.decorView.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(this))
    }

    /** All pages at once, over the pager; a tap on one goes to it. */
    fun showOverview() {
        showScreen(Screen.VIEWER_OVERVIEW.create().apply {
            arguments = Bundle().apply {
                putString("argProject", project?.toJsonString())
                putInt("index", viewPager.currentItem)
            }
        }, R.id.container, Transition.OPEN)
        animateOverlay(true)
        findViewById<View>(R.id.bOverview)?.visibility = View.GONE
    }

    fun showOverviewButton() {
        findViewById<View>(R.id.bOverview)?.visibility = View.VISIBLE
    }

    fun animateOverlay(show: Boolean) {
        findViewById<View>(R.id.bCloseOverview)?.visibility = if (show) View.VISIBLE else View.GONE
        findViewById<View>(R.id.container)?.run {
            if (show) visibility = View.VISIBLE
            animate().alpha(if (show) 1f else 0f).withEndAction { if (!show) visibility = View.GONE }
        }
    }

    /** The tool bar shows with the system bars and hides with them. */
    fun onUiVisibilityChanged(visibility: Int) {
        val fullscreen = visibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0
        toolbar?.animate()?.alpha(if (fullscreen) 0f else 1f)
        findViewById<View>(R.id.llViewerActions)?.visibility = if (fullscreen) View.GONE else View.VISIBLE
    }

    fun onEventMainThread(event: Event) {
        // The overview posts the page that was tapped
        if (event.command == "cmdPageSelected") {
            viewPager.currentItem = event.number
            if (supportFragmentManager.backStackEntryCount > 0)
                supportFragmentManager.popBackStack()
            animateOverlay(false)
            showOverviewButton()
        }
    }
}
