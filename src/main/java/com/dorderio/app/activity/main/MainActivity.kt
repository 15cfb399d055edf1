/*
 * Runs the main screen: a drawer with a profile header, a bottom tab bar and a FAB around a single
 * screen container. Bottom tabs are rebuilt from the available BottomTab values in
 * updateMenuTitles. Tab taps, drawer picks and new intents all go through selectItem;
 * handleNavigationItem may take an item over first, otherwise showFragment clears the back stack,
 * copies one-shot intent extras into the fragment's arguments and shows it. The header, credit and
 * carousel views are refreshed in onStart and again when Event commands reach onEventMainThread.
 * The createFlow flag is set by the convert and PDF-import events and used up by the next
 * showFragment call.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.MenuItemCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.fragment.app.FragmentContainerView
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.work.WorkManager
import com.dorderio.app.BuildConfig
import app.display.NavigationItem
import com.dorderio.core.base.ScreenType
import app.display.accentColor
import app.display.attrColor
import app.display.color
import app.display.colorOf
import app.display.dimen
import app.display.flag
import app.display.integer
import app.display.isLandscape
import app.display.isLight
import app.display.plural
import app.display.primaryColor
import app.display.primaryTextColor
import app.display.removeKey
import app.display.str
import app.display.string
import app.display.themeOverrideColor
import com.dorderio.app.utilities.userPrefs
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationBehavior
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Incentive
import com.dorderio.app.utilities.FreeVersionNotificationWorker
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.canEarnCredit
import com.dorderio.app.utilities.canSchedule
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.changeCompany
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.fetchUserProfile
import com.dorderio.app.utilities.hasFullAccess
import com.dorderio.app.utilities.hasLanguage
import com.dorderio.app.utilities.hasNotifications
import com.dorderio.app.utilities.hasUnlimitedCredit
import com.dorderio.app.utilities.hasUnlimitedPdfs
import com.dorderio.app.utilities.isBusiness
import com.dorderio.app.utilities.isCompanyAdmin
import com.dorderio.app.utilities.isGuest
import com.dorderio.app.utilities.isInCompany
import com.dorderio.app.utilities.isOnFreePlan
import com.dorderio.app.utilities.isPartnerApp
import com.dorderio.app.utilities.isPdfApp
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.isProductionServer
import com.dorderio.app.utilities.isSchedulerUnlocked
import com.dorderio.app.utilities.isSessionValid
import com.dorderio.app.utilities.isSubscribed
import com.dorderio.app.utilities.isVideoApp
import com.dorderio.app.utilities.loadAppLogo
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.openHelpCenter
import com.dorderio.app.utilities.pickLanguage
import com.dorderio.app.utilities.promptSignIn
import com.dorderio.app.utilities.refreshProjects
import com.dorderio.app.utilities.requestFeature
import com.dorderio.app.utilities.requiresLanguageSelection
import com.dorderio.app.utilities.showNewUserDialog
import com.dorderio.app.utilities.showsProjectsTab
import com.dorderio.app.utilities.test.mainNavigationHeader
import com.dorderio.app.utilities.upgrade
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.app.widget.BadgeView
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.clearBackStack
import com.dorderio.core.base.delayedOnUiThread
import com.dorderio.core.base.onUiThread
import com.dorderio.core.base.suppressAnimations
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.Ambiance
import com.dorderio.core.util.AmbientCircleTransformation
import com.dorderio.core.util.Search
import com.dorderio.core.util.analyticsName
import com.dorderio.core.util.intervene
import com.dorderio.core.util.isSimilarColor
import com.dorderio.core.util.picasso
import com.dorderio.core.util.picassoResource
import com.dorderio.core.util.picassoUrl
import com.dorderio.core.util.showToasterOnLongClick
import com.dorderio.core.util.toAnalyticsString
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastResource
import com.dorderio.core.view.FloatingActionButton
import com.dorderio.invitations.R
import org.jetbrains.anko.notificationManager
import com.dorderio.core.util.withArgs
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import app.display.colorWithAlpha
import com.dorderio.core.util.setBottomPadding
import app.core.CircleTransformation
import app.core.args
import app.core.logException
import app.core.putItem
import app.core.Searchable

class MainActivity :
    DrawerActivity(),
    Search
{
    override var searchAction: MenuItem? = null

    // Makes the inherited closeDrawerIfOpen public and keeps the superclass's behavior.
    public override fun closeDrawerIfOpen() = super.closeDrawerIfOpen()

    override var placeholder: MenuItem? = null

    override var searchView: SearchView? = null

    // Saved under "search_text" in onSaveInstanceState and read back by restoreSearchText at the
    // start of onCreate.
    override var searchText = ""

    // Null whenever the current screen does not implement Searchable.
    override val searchable: Searchable? get() = currentScreen as? Searchable

    override fun onQueryTextSubmit(query: String?) = submitQuery(query, true)

    // Builds no drawer content here; visibility of drawer entries is set in updateMenuTitles and
    // updateMenuTitlesExtra.
    override fun initDrawerContent() {}

    // A one-shot flag. The convert and PDF-import event handlers set it to isRunning. showFragment
    // then forces first_page 1 for CREATE and MORE, adds argCreateFlow to any screen and resets it
    // to false.
    var createFlow: Boolean = false
    // Cleared in onCreate on a restored start or in the excluded apps. It also gates the
    // account-setup launch on cmdNotifyCreditChanged.
    var showStartDialogs = true

    // While true, updateToolbar hides the FAB on every call, even after a fragment was added.
    var fabSuppressed = false

    // The layout that holds the header container and the screen container, never empty on start.
    private val contentContainer: ViewGroup? get() = findViewById<View>(R.id.container)?.parent as? ViewGroup

    // The checks run in order, so the video app wins over any intent extra. Example: a PDF app
    // opened without argFormatToOpen and with prefsKeyHasCreatedABook unset gets IMPORT_PDF. With
    // that flag set it gets PDFS. The branding view click also goes here.
    override val defaultItem: NavigationItem get() =
        when {
            isVideoApp() -> DrawerItem.VIDEOS
            intent.hasExtra("argAddUriToVideoProject") -> DrawerItem.PROJECTS
            isPdfApp() && !intent.hasExtra("argFormatToOpen") ->
                if (flag(usagePrefs(), "prefsKeyHasCreatedABook")) DrawerItem.PDFS
                else DrawerItem.IMPORT_PDF
            else -> DrawerItem.CREATE
        }

    // Only the bottom navigation counts. The height is 0 when the navigation is not visible or hidden
    // (isHidden).
    override fun getToolbarHeight(): Int {
        var height = 0

        val navigation = findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        if (navigation != null && navigation.visibility == View.VISIBLE && !navigation.isHidden)
            height += dimen(R.dimen.bottom_navigation_height)

        return height
    }

    // The drawer opens on first run only when no deep-link extra (argFormatToOpen or
    // argAddUriToVideoProject) is present and the prefsKeyNew usage flag is unset.
    override fun shouldOpenDrawerOnFirstRun(): Boolean =
        !intent.hasExtra("argFormatToOpen") &&
                !intent.hasExtra("argAddUriToVideoProject") &&
                !flag(usagePrefs(), "prefsKeyNew")

    // This value also decides canSearch and which menu resource menuId returns.
    override fun isUpNavigationEnabled(): Boolean = !isVideoApp()

    // The title shows only on a root screen, with an empty back stack.
    override fun shouldShowTitle(): Boolean = supportFragmentManager.backStackEntryCount == 0

    override fun updateMenuTitles() {
        toolbar?.setNavigationContentDescription(mainNavigationHeader.button.hamburger.key)

        for (item in DrawerItem.values()) {
            // Binds each drawer item that has a test key to its menu item.
            item.testKey?.set(menuItemFor(item))
        }

        // Setup bottom navigation
        val navigation = findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        // BottomTab.tabs is shared and is cleared and refilled here. The tab listener below looks
        // tabs up by position in this list, so it must stay in the same order as the items added
        // to the bar.
        BottomTab.tabs.clear()
        BottomTab.values().filterTo(BottomTab.tabs) { it.isAvailable() }
        navigation.setDefaultBackgroundColor(
            colorWithAlpha(
                attrColor(
                    navigation.context,
                    R.attr.colorBottomNavigation,
                    colorOf(navigation, R.color.bottomNavigationBackground)
                ), 230
            )
        )
        navigation.setTitleState(com.aurelhubert.ahbottomnavigation.AHBottomNavigation.TitleState.ALWAYS_SHOW)

        val themeAccentColor = accentColor(navigation.context)
        val defaultAccentColor = colorOf(navigation, R.color.accent)

        // The theme accent replaces the default only while the bar still carries the default
        // accent, so an accent already set on the bar is kept.
        if (themeAccentColor != defaultAccentColor && navigation.accentColor == defaultAccentColor)
            navigation.accentColor = themeAccentColor

        // Builds one bar item per available tab, in BottomTab.tabs order.
        val items = BottomTab.tabs.map {
            AHBottomNavigationItem(
                it.drawerItem.menuId,
                it.iconRes,
                it.colorRes
            )
        }

        navigation.run {
            // Clears the bar before adding, so repeated calls do not duplicate items.
            removeAllItems()
            addItems(items)
            refresh()
        }

        // Returns false when the already selected tab is tapped while its screen is the current
        // fragment. Otherwise it returns selectItem's result.
        navigation.setOnTabSelectedListener { position, wasSelected ->
            if (wasSelected && currentFragment == currentScreen) {
                false
            } else {
                val tab = BottomTab.tabs[position]

                // The click point is the tab view's horizontal center at the bar's top edge.
                // Example: a tab at left 200 with width 100 gives x 250.
                val view = findViewById<AHBottomNavigation>(
                    R.id.bottomNavigation
                ).getViewAtPosition(position)

                // Only real tab changes are logged; reselecting a tab is not.
                if (!wasSelected)
                    Analytics.logEvent("Bottom tab clicked", mapOf("tab" to analyticsName(tab)))

                selectItem(
                    tab.drawerItem,
                    Point(view.left + view.width / 2, findViewById<AHBottomNavigation>(R.id.bottomNavigation).top)
                )
            }
        }

        // Attached with a zero offset here; onDrawerPaddingChanged attaches it again with the
        // bottom inset.
        findViewById<AHBottomNavigation>(R.id.bottomNavigation)
            .attachFabBehavior(findViewById<FloatingActionButton>(R.id.bAddMain), 0)

        // A long press toasts the FAB's content description, which cmdShowFab can replace.
        findViewById<FloatingActionButton>(R.id.bAddMain)
                .setOnLongClickListener {
                    toast(it.contentDescription.toString())
                    true
                }

        // The FAB posts a cmdFabPressed event instead of acting itself, leaving the action to
        // whatever handles that event.
        findViewById<FloatingActionButton>(R.id.bAddMain).setOnClickListener {
            Event("cmdFabPressed").post()
        }

        // The drawer footer is hidden in partner and video apps.
        findViewById<LinearLayout>(R.id.llDrawerFooterContent).visibility =
            if (!isPartnerApp() && !isVideoApp()) View.VISIBLE else View.GONE

        val learnMoreButton = findViewById<LinearLayout>(R.id.bLearnMore)
        learnMoreButton?.setOnClickListener {
            openHelpCenter()
        }

        // Warn when a release build is pointed at the test site
        if (!BuildConfig.DEBUG && !isProductionServer())
            toast("Release build on test site")
    }

    // TEAM is shown to users outside a company and to company admins, and never in the video app.
    // HELP_CENTER is shown only when a help center URL is configured.
    override fun updateMenuTitlesExtra() {
        super.updateMenuTitlesExtra()

        menuItemFor(DrawerItem.TEAM)?.isVisible =
            (!isInCompany() || isCompanyAdmin()) && !isVideoApp()
        menuItemFor(DrawerItem.HELP_CENTER)?.isVisible = AppConfig.helpCenterUrl() != null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("search_text", searchText)
    }

    override fun onStart() {
        super.onStart()

        // An index of -1 means the tab is not in the current bar, so the block is skipped. The
        // title reads schedule_post while the scheduler, full access and the per-app pro flag are
        // all missing, and my_posts otherwise.
        BottomTab.SCHEDULE.index.takeIf { it > -1 }?.let { indexOfTab ->
            val tab = findViewById<AHBottomNavigation>(R.id.bottomNavigation)
                .getItem(indexOfTab)

            tab.setTitle(
                if (!isSchedulerUnlocked() && !hasFullAccess() &&
                    !flag(userPrefs(), "prefsKeyProUnlockedForApp_${MicroApp.SOMP.name}"))
                    R.string.schedule_post
                else R.string.my_posts)

            // The bar is refreshed so the changed title shows.
            findViewById<AHBottomNavigation>(R.id.bottomNavigation).refresh()
        }

        BottomTab.BRAND_ASSETS.index.takeIf { it > -1 }?.let { indexOfTab ->
            val tab = findViewById<AHBottomNavigation>(R.id.bottomNavigation)
                    .getItem(indexOfTab)

            // Business users get the tab's own icon and title, guests a sign-in prompt, and
            // everyone else an upgrade prompt. This matches the BRAND_ASSETS handling in
            // handleNavigationItem.
            tab.setDrawable(
                if (isBusiness()) BottomTab.BRAND_ASSETS.iconRes
                else if (isGuest()) R.drawable.ic_person_24dp
                else R.drawable.ic_arrow_upward_24dp)
            tab.setTitle(
                if (isBusiness()) BottomTab.BRAND_ASSETS.drawerItem.menuId
                else if (isGuest()) R.string.sign_in
                else R.string.upgrade)

            findViewById<AHBottomNavigation>(R.id.bottomNavigation).refresh()
        }

        // The avatar view is taken as the first child of the header background group.
        val ivUser = (headerView.findViewById<View>(R.id.vgDrawerHeaderBackground) as ViewGroup).getChildAt(0)
        val btnCredit = headerView.findViewById<View>(R.id.bCredit)
        val btnCompany = headerView.findViewById<View>(R.id.bCompany) as? TextView

        // Binds the header views to their test keys.
        mainNavigationHeader.button.profile.set(ivUser)
        mainNavigationHeader.button.credits.set(btnCredit)
        mainNavigationHeader.button.company.set(btnCompany)

        (brandingView?.findViewById<View>(R.id.ivAppLogo) as? ImageView)?.loadAppLogo(true)

        // Goes to the default item. The company block below replaces this listener with TEAM when
        // the company button is visible.
        brandingView?.setOnClickListener {
            selectItem(defaultItem)
        }

        ivUser.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        btnCredit?.setOnClickListener {
            // The credit argument is passed as null.
            ShowAvailableCreditAction(this).invoke(null)
        }

        // The button is shown only inside a company and is underlined. Its text is the current
        // company's name.
        btnCompany?.run {
            visibility = if (isInCompany()) View.VISIBLE else View.GONE
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            text = currentCompany().name
            setOnClickListener {
                // The user's other companies, one of which the user switches to.
                val companies = Cache.getCompanies().orEmpty().filter { it.id != currentCompany().id }
                // Holds the choice made in the list. The listener fills it and OK reads it, so OK
                // without a choice changes nothing.
                val picked = kotlin.jvm.internal.Ref.ObjectRef<app.model.Company?>()
                androidx.appcompat.app.AlertDialog.Builder(this@MainActivity).setTitle(R.string.log_in_as_user_of)
                    .setSingleChoiceItems(companies.map { it.name }.toTypedArray(), -1, app.dialogs.CompanyPickListener(picked, companies))
                    .setPositiveButton(android.R.string.ok) { _, _ -> picked.element?.let { changeCompany(it.id) } }
                    .setNegativeButton(android.R.string.cancel, null).show()
            }

            // Runs after the branding listener set above and replaces it.
            if (visibility == View.VISIBLE) {
                brandingView?.setOnClickListener {
                    selectItem(DrawerItem.TEAM)
                }
            }
        }

        // updateProfile returns the exception when filling the header failed. In that case the
        // stored email is removed, a toast is shown and the user is logged out silently.
        if (updateProfile() != null) {
            removeKey(userPrefs(), "user_email")
            toastResource(R.string.terrible_failure)
            logOut(LogOutFlow.SILENT)
        }

        updateAvatar()
        updateCredits()

        // Runs the pending activityAction 300 ms later for users who are not new, or after a
        // redirect from guest mode. It runs only if the activity is still running and is then
        // cleared. If the activity has stopped, the action stays set for a later start.
        if (!flag(usagePrefs(), "prefsKeyNew") ||
            intent.getBooleanExtra("REDIRECT_FROM_GUEST_MODE", false))
            delayedOnUiThread(300L) {
                // Run the action that was deferred until this screen is active
                if (isRunning) {
                    Dorderio.activityAction?.invoke(this)
                    Dorderio.activityAction = null
                }
            }

        // The first_auth flag is removed as it is read, so "User authed" is logged once for each
        // time the flag is set.
        if (flag(userPrefs(), "first_auth")) {
            removeKey(userPrefs(), "first_auth")

            Analytics.logSimpleEvent("User authed")
        }

        // Every start cancels the free-version worker and removes its notification.
        WorkManager.getInstance(this).cancelUniqueWork("FreeVersionNotificationWorker")
        notificationManager.cancel(FreeVersionNotificationWorker.notificationId)

        // Runs last: an invalid session logs the user out silently unless they are a guest.
        if (!isSessionValid() && !isGuest())
            logOut(LogOutFlow.SILENT)
    }

    override fun updateToolbar(added: Boolean) {
        super.updateToolbar(added)

        setProgressVisibility(View.GONE)

        updateUpgradeCarousel()

        // Hide-on-scroll translation is on for tablets and for phones in portrait, except on the
        // IMPORT_PDF screen. Phones in landscape never get it.
        val shouldEnaledBehaviorTranslation = if (isTablet || !isLandscape(this)) {
            currentFragment?.screen != Screen.IMPORT_PDF
        } else false

        val bottomNavigation = findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        bottomNavigation.setBehaviorTranslationEnabled(shouldEnaledBehaviorTranslation)
        // With no fragment added, the bar is shown again. After an add, projects are refreshed
        // when the cache is empty, unless the item is CREATE or MORE.
        if (!added) {
            showBottomNavigation()
        } else {
            val selectedItem = currentItem
            if (selectedItem != DrawerItem.CREATE && selectedItem != DrawerItem.MORE && Cache.projects.isEmpty())
                refreshProjects()
        }

        // Only a cmdShowFab event shows the FAB again after this.
        if (!added || fabSuppressed)
            findViewById<FloatingActionButton>(R.id.bAddMain).hide()
    }

    // The carousel needs three things: the current drawer item must allow it, the back stack must
    // be empty and the user must not be subscribed. The scroll container shows when the item uses
    // it and either the carousel is shown or the item has no carousel. So for a subscribed user on
    // a carousel item, the container is hidden.
    fun updateUpgradeCarousel() {
        val drawerItem = currentItem as? DrawerItem

        val showUpgrade = drawerItem?.showUpgradeCarousel == true &&
                supportFragmentManager.backStackEntryCount == 0 &&
                !isSubscribed()

        val scrollContainer = findViewById<FragmentContainerView>(R.id.scrollContainer)

        if (drawerItem?.showScrollContainer == true && (showUpgrade || !drawerItem.showUpgradeCarousel)) {
            scrollContainer.layoutParams.height = dimen(
                when (currentItem) {
                    DrawerItem.IMPORT_PDF ->
                        R.dimen.import_container_scrollable_height
                    DrawerItem.PROJECTS, DrawerItem.PDFS, DrawerItem.VIDEOS ->
                        R.dimen.upgrade_carousel_height
                    else ->
                        R.dimen.profile_container_height
                }
            )

            // The toggle callback fires only when the container goes from hidden to shown.
            val animate = scrollContainer.visibility == View.GONE

            scrollContainer.visibility = View.VISIBLE

            val params = contentContainer!!.getChildAt(0).layoutParams as ViewGroup.MarginLayoutParams

            // Without the carousel the content is pulled up behind the header container
            var shift = 0
            // Example: top 300, status bar 24 and height 200 give a top margin of 76. With the
            // carousel shown the margin stays 0.
            if (!showUpgrade)
                shift = scrollContainer.top -
                        (if (scrollContainer.top > 0) ToolbarActivity.statusBarHeight else 0) -
                        scrollContainer.layoutParams.height

            // Layout is requested only when the margin actually changes.
            if (params.topMargin != shift) {
                params.topMargin = shift
                contentContainer!!.requestLayout()
            }

            if (animate)
                onScrollContainerToggled(true)
        } else if (scrollContainer.visibility == View.VISIBLE) {
            scrollContainer.visibility = View.GONE

            (contentContainer!!.getChildAt(0).layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            contentContainer!!.requestLayout()

            onScrollContainerToggled(false)
        }

        // The carousel fragment is added only when no fragment tagged with its name plus "_0"
        // exists, so repeated calls do not stack copies.
        if (!showUpgrade) {
            removeScreen(Screen.UPGRADE_CAROUSEL)
        } else if (supportFragmentManager.findFragmentByTag("${Screen.UPGRADE_CAROUSEL.name}_0") == null) {
            replaceScreen(
                Screen.UPGRADE_CAROUSEL,
                R.id.scrollContainer
            )
        }
    }

    // Applies the window insets: the bottom inset goes to the bar, the FAB, the drawer footer and
    // the container, and the top inset to the status bar background.
    override fun onDrawerPaddingChanged(left: Int, top: Int, right: Int, bottom: Int) {
        val navigation = findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        navigation.bottomOffset = bottom
        // A positive bottom inset turns translucent mode on. The mode and refresh() are applied only
        // when this differs from the current mode.
        val translucent = bottom > 0
        if (translucent != navigation.isTranslucentNavigationEnabled) {
            navigation.setTranslucentNavigationEnabled(translucent)
            navigation.refresh()
            // After the mode change, the bar's current translation setting is applied again.
            navigation.setBehaviorTranslationEnabled(navigation.isBehaviorTranslationEnabled)
        }

        findViewById<AHBottomNavigation>(R.id.bottomNavigation)
            .attachFabBehavior(findViewById<FloatingActionButton>(R.id.bAddMain), bottom)

        setBottomPadding(findViewById<LinearLayout>(R.id.llDrawerFooter), bottom)

        // The view is sized to the top inset and shifted up by the same amount. Example: top 72
        // gives height 72 and translationY -72.
        with(findViewById<View>(R.id.vStatusBarBackground)) {
            if (layoutParams.height != top) {
                layoutParams.height = top

                translationY = -top.toFloat()

                requestLayout()
            }
        }

        // A negative bottom margin lets the container reach under the bottom inset. Example:
        // bottom 48 gives a margin of -48.
        with(findViewById<View>(R.id.container)) {
            val params = layoutParams as ViewGroup.MarginLayoutParams

            if (params.bottomMargin != -bottom) {
                params.bottomMargin = -bottom
                requestLayout()
            }
        }
    }

    // Returns null on success and the caught exception otherwise; onStart logs the user out when
    // it gets one. Guests see the sign-in text and an empty, hidden email line.
    fun updateProfile() : Throwable? {
        return try {
            headerView.findViewById<TextView>(R.id.tvName).text =
                if (isGuest()) string(R.string.sign_in) else str(userPrefs(), "username")

            headerView.findViewById<TextView>(R.id.tvEmail).run {
                val sequence: CharSequence = if (isGuest()) "" else str(userPrefs(), "user_email")
                text = sequence
                visibility = if (sequence.isEmpty()) View.GONE else View.VISIBLE
            }

            null
        } catch (all: Throwable) {
            logException(6, all)

            all
        }
    }

    fun updateAvatar() {
        // The header color comes from the theme attribute, falling back to the drawerHeader color
        // resource.
        var defaultBackgroundColor = attrColor(
            this,
            R.attr.colorDrawerHeader,
            color(this, R.color.drawerHeader)
        )
        themeOverrideColor(this)?.let { overrideColor ->
            if (isSimilarColor(defaultBackgroundColor, primaryColor(this))) {
                // Swaps in the override color but keeps the original alpha byte from the ARGB
                // value. Example: 0x80FFFFFF keeps 0x80. This happens only when the default color
                // is similar to the primary color.
                defaultBackgroundColor = colorWithAlpha(overrideColor.toInt(), defaultBackgroundColor shr 24 and 0xff)
                headerView.findViewById<View>(R.id.vgDrawerHeaderBackground).setBackgroundColor(defaultBackgroundColor)
            }
        }

        // Colors the header background and every TextView directly inside the header, except the
        // credit button.
        fun setDrawerHeaderColors(backgroundColor: Int, textColor: Int) {
            headerView.findViewById<View>(R.id.vgDrawerHeaderBackground).setBackgroundColor(backgroundColor)
            val header = headerView
            val children = if (header is ViewGroup) header.children else emptySequence()
            for (view in children) {
                if (view.id != R.id.bCredit)
                    (view as? TextView)?.setTextColor(textColor)
            }
        }

        // Default text color: primary text when the background is similar to the accent, black on
        // a light background, white otherwise.
        fun setDrawerHeaderColorsWithDefaults(
            backgroundColor: Int = defaultBackgroundColor,
            textColor: Int = when {
                isSimilarColor(backgroundColor, accentColor(this)) -> primaryTextColor(this)
                isLight(backgroundColor) -> Color.BLACK
                else -> Color.WHITE
            }
        ) {
            setDrawerHeaderColors(backgroundColor, textColor)
        }

        val avatar = str(userPrefs(), "profile_picture").trim()
        // With no profile picture, the bundled image and the default colors are used.
        if (avatar.isEmpty()) {
            setDrawerHeaderColorsWithDefaults()
            picassoResource(R.drawable.profile_bike)
                .transform(CircleTransformation("avatar_default"))
                .into(headerView.findViewById<View>(R.id.ivUser) as ImageView)
        } else {
            // The cache entry for the URL is invalidated so a new picture at the same URL loads.
            picasso.invalidate(avatar)
            picassoUrl(avatar)
                .transform(when {
                    // The Pro app outside partner apps gets header colors taken from the avatar
                    // through the callback. Everyone else gets the defaults immediately.
                    isPro() && !isPartnerApp() -> {
                        // The cache key includes the URL. The callback gets the extracted color
                        // and sets white text unless the color is similar to the accent.
                        AmbientCircleTransformation("avatar_ambient_$avatar", defaultBackgroundColor, Ambiance.DARK_VIBRANT) {
                            setDrawerHeaderColors(it, when {
                                isSimilarColor(it, accentColor(this)) -> primaryTextColor(this)
                                else -> Color.WHITE
                            })
                        }
                    }
                    else -> {
                        setDrawerHeaderColorsWithDefaults()
                        // A per-URL key keeps different avatars apart in the cache.
                        CircleTransformation("avatar_$avatar")
                    }
                })
                .fit()
                .centerCrop()
                .into(headerView.findViewById<View>(R.id.ivUser) as ImageView)
        }
    }

    fun updateCredits() {
        // The learn-more button shows only for en, es and pt locales, and never in video or
        // partner apps.
        findViewById<LinearLayout>(R.id.bLearnMore)?.visibility =
            if (!isVideoApp() && !isPartnerApp() && listOf("en", "es", "pt").contains(appLocale().language))
                View.VISIBLE else View.GONE

        val credits = integer(userPrefs(), "prefsKeyCredit")
        // Without a credit button the method returns before touching the incentive views.
        val creditButton = headerView.findViewById<View>(R.id.bCredit) as? TextView ?: return

        val isGuest = isGuest()
        // Guests always hide credits. In the PDF app credits are hidden with unlimited PDFs.
        // Elsewhere they are hidden with unlimited credit, or with a paid plan that can earn
        // credit.
        val hideCredit = isGuest ||
                (if (isPdfApp()) hasUnlimitedPdfs() else hasUnlimitedCredit() || (!isOnFreePlan() && canEarnCredit()))

        creditButton.text = plural(R.plurals.p_credits, credits)
        creditButton.visibility = if (hideCredit) View.GONE else View.VISIBLE

        // Guests get no incentive, which hides both incentive views.
        val incentive = if (isGuest) null else Incentive.findNext()

        val bMoreCredit = findViewById<TextView>(R.id.bMoreCredit)
        val tvMoreCredit = findViewById<TextView>(R.id.tvMoreCredit)

        if (incentive != null) {
            bMoreCredit.setOnClickListener {
                incentive.onExecute(this)
            }
            tvMoreCredit.text = plural(R.plurals.p_want_d_more_credits_q, incentive.reward)
            bMoreCredit.text = getString(incentive.actionTextId)
            // The prompt text follows the credit visibility, but the action button stays visible.
            tvMoreCredit.visibility = if (hideCredit) View.GONE else View.VISIBLE
            bMoreCredit.visibility = View.VISIBLE
        } else {
            tvMoreCredit.visibility = View.GONE
            bMoreCredit.visibility = View.GONE
        }
    }

    override fun showFragment(screenFragment: ScreenFragment, clickLocation: Point?) {
        // Maps the current item to its tab. PROJECTS in the PDF app maps to PDFS, and PDFS outside
        // it maps to PROJECTS when that tab exists. Any other item must be non-null and share its
        // name with a BottomTab, or valueOf throws.
        val currentSelectedTab =
                when {
                    currentItem == DrawerItem.PROJECTS && isPdfApp() -> BottomTab.PDFS
                    currentItem == DrawerItem.PDFS && !isPdfApp() && showsProjectsTab() -> BottomTab.PROJECTS
                    else -> currentItem!!.name.let { BottomTab.valueOf(it) }
                }
        val currentSelectedIndex = currentSelectedTab.index

        if (currentSelectedIndex !=
            findViewById<AHBottomNavigation>(R.id.bottomNavigation).currentItem)
            findViewById<AHBottomNavigation>(R.id.bottomNavigation)
                    .setCurrentItem(currentSelectedIndex, false)

        // The back stack is cleared with animations suppressed, and the flag is restored right
        // after.
        suppressAnimations = true
        supportFragmentManager.clearBackStack(null)
        suppressAnimations = false

        // One-shot extras are copied into the fragment's arguments and then removed from the
        // intent, so a later showFragment does not apply them again.
        when (screenFragment.screen) {
            Screen.USER_PROJECTS -> {
                if (intent.hasExtra("argAddUriToVideoProject")) {
                    screenFragment.withArgs(
                            "argAddUriToVideoProject" to intent.getStringExtra("argAddUriToVideoProject"),
                            "argExtension" to intent.getStringExtra("argExtension"),
                            "argFromImage" to intent.getBooleanExtra("argFromImage", false),
                            "argFromGif" to intent.getBooleanExtra("argFromGif", false),
                            "argAsSticker" to intent.getBooleanExtra("argAsSticker", false)
                    )

                    intent.run {
                        removeExtra("argAddUriToVideoProject")
                        removeExtra("argExtension")
                        removeExtra("argFromImage")
                        removeExtra("argFromGif")
                        removeExtra("argAsSticker")
                    }
                }
            }
            Screen.CREATE, Screen.MORE -> {
                if (intent.hasExtra("first_page")) {
                    // first_page wins over argFormatToOpen and defaults to 1. argFormatToOpen is
                    // removed either way, but first_page stays on the intent.
                    screenFragment.args.putInt("first_page", intent.getIntExtra("first_page", 1))
                } else if (intent.hasExtra("argFormatToOpen")) {
                    screenFragment.args.putString(
                            "argFormatToOpen",
                            intent.getStringExtra("argFormatToOpen")
                    )
                }
                if(this.createFlow){
                    screenFragment.args.putInt("first_page", 1)
                }
                intent.removeExtra("argFormatToOpen")
            }
            Screen.BRAND_ASSETS -> {
                if (intent.hasExtra("argAction")) {
                    screenFragment.args.putString(
                            "argAction",
                            intent.getStringExtra("argAction")
                    )
                    intent.removeExtra("argAction")
                }
            }
            Screen.CONVERT -> {
                if (intent.hasExtra("argAction")) {
                    // Copies the item and the action only when argAction is present.
                    screenFragment.putItem(
                        intent.getStringExtra("item")
                    )
                    screenFragment.args.putString(
                        "argAction",
                        intent.getStringExtra("argAction")
                    )
                    intent.removeExtra("argAction")
                }
            }
        }
        // createFlow is used up by whichever screen comes next.
        if(this.createFlow){
            screenFragment.args.putBoolean("argCreateFlow", true)
            this.createFlow = false
        }

        showScreen(
                screenFragment,
                R.id.container,
                Transition.FADE,
                false
        )
    }

    // Shows the bar again only if it is hidden. Errors are logged, not thrown. It is called on
    // back stack changes, on toolbar updates without an add, and by cmdShowBottomNavigation.
    fun showBottomNavigation() {
        try {
            if (findViewById<AHBottomNavigation>(R.id.bottomNavigation).isHidden) {
                findViewById<AHBottomNavigation>(
                        R.id.bottomNavigation
                ).run {
                    restoreBottomNavigation(true)
                }
            }
        } catch (all: Throwable) {
            logException(5, all)
        }
    }

    override fun onDrawerOpened(drawerView: View) {
        // The options menu is hidden while the drawer is open.
        setMenuVisible(false)
    }

    override fun onDrawerClosed(drawerView: View) {
        // Credits are refreshed each time the drawer closes.
        updateCredits()

        setMenuVisible(true)
    }

    override fun setToolbarSelected(selected: Boolean) {
        appBarLayout?.isSelected = selected
        findViewById<View>(R.id.vStatusBarBackground).isSelected = selected
    }

    // Returns true when this method has fully handled the item. Returning false leaves the item to
    // the normal selection path.
    override fun handleNavigationItem(c: NavigationItem, clickLocation: Point?): Boolean {
        when {
            c == DrawerItem.SCHEDULE -> {
                if (!canSchedule()) {
                    // Business users fall through to normal selection unless the scheduled post
                    // list is known and empty: a null or non-empty list returns false. Everyone
                    // else goes to the unlock screen.
                    if (isBusiness() && Cache.scheduledPosts?.isEmpty() != true)
                        return false

                    // The request code 6003 is checked in onActivityResult, which then selects
                    // SCHEDULE.
                    startActivityForResult(Intent(this, UnlockSchedulerActivity::class.java), 6003)
                    return true
                }
            }
            c == DrawerItem.BRAND_ASSETS -> {
                if (isGuest()) {
                    promptSignIn(null)
                    return true
                }
                if (!isBusiness()) {
                    upgrade(this, "Unlock brand kit")
                    return true
                }
            }
            c == DrawerItem.SETTINGS -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                return true
            }
            c == DrawerItem.TEAM -> {
                startActivity(Intent(this, TeamActivity::class.java))
                return true
            }
            c == DrawerItem.REPORT_ISSUE -> {
                contactSupport()
                return true
            }
            c == DrawerItem.REQUEST_FEATURE -> {
                if (!isPartnerApp() && !isVideoApp())
                    requestFeature()
                else
                    contactSupport(Support.FEATURE_REQUEST)

                return true
            }
            c == DrawerItem.RATE -> {
                showDialog(DialogScreen.RATE_APP)
                return true
            }
            c == DrawerItem.HELP_CENTER -> {
                openHelpCenter()
                return true
            }
            c == DrawerItem.TERMS -> {
                startActivity(Intent(this, WebContainerActivity::class.java).putExtra("text", AppConfig.termsText()))
                return true
            }
            c == DrawerItem.PRIVACY -> {
                startActivity(Intent(this, WebContainerActivity::class.java).putExtra("text", AppConfig.privacyText()))
                return true
            }
            // Applies only when IMPORT_PDF is not a bottom tab. If nothing is selected yet,
            // PROJECTS is selected first. The screen is then pushed with a right transition unless
            // it is already showing.
            c == DrawerItem.IMPORT_PDF -> {
                if (!BottomTab.IMPORT_PDF.isAvailable()) {
                    if (currentItem == null)
                        selectItem(DrawerItem.PROJECTS, null)

                    if (currentFragment?.screen != c.screenProvider)
                        replaceScreen(c.screenProvider, R.id.container, Transition.RIGHT, true)
                    return true
                }
            }
            c == DrawerItem.IMAGES -> {
                if (!BottomTab.IMAGES.isAvailable()) {
                    if (currentItem == null)
                        // Same pattern as IMPORT_PDF, but falls back to the default tab's item.
                        selectItem(BottomTab.defaultTab().drawerItem, null)
                    if (currentFragment?.screen != c.screenProvider)
                        replaceScreen(c.screenProvider, R.id.container, Transition.RIGHT, true)
                    return true
                }
            }
            c == DrawerItem.CONVERT -> {
                if (!BottomTab.CONVERT.isAvailable()) {
                    if (currentItem == null) {
                        selectItem(DrawerItem.PROJECTS, null)
                    }
                    if (currentFragment?.screen != c.screenProvider)
                        replaceScreen(c.screenProvider, R.id.container, Transition.RIGHT, true)
                    return true
                }
            }
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only OK results are acted on; any other result is ignored.
        if (requestCode == 6002 && resultCode == RESULT_OK)
            selectItem(DrawerItem.BRAND_ASSETS)
        else if (requestCode == 6003 && resultCode == RESULT_OK)
            selectItem(DrawerItem.SCHEDULE)
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        // A drawer item is found by comparing its titleRes with the menu item's id; without a
        // match nothing is logged.
        DrawerItem.values().firstOrNull { it.titleRes == menuItem.itemId }?.run {
            Analytics.logEvent("Drawer item clicked", mapOf("tab" to toAnalyticsString(name)))
        }
        return super.onNavigationItemSelected(menuItem)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val created = super.onCreateOptionsMenu(menu)

        // Sets content descriptions from the test keys.
        menu.findItem(R.id.profile)?.run {
            MenuItemCompat.setContentDescription(
                this,
                mainNavigationHeader.button.profile.key
            )
        }

        menu.findItem(R.id.notifications)?.run {
            MenuItemCompat.setContentDescription(
                this,
                mainNavigationHeader.button.notifications.key
            )

            // Clicks on the custom action view are forwarded to onOptionsItemSelected; long
            // presses toast the title.
            actionView?.setOnClickListener { onOptionsItemSelected(this) }
            actionView?.showToasterOnLongClick(title)
        }

        return setupSearchMenu(
            created,
            menu,
            searchViewContentDescription = mainNavigationHeader.button.search.key,
            queryTextContentDescription = mainNavigationHeader.textField.search.key
        )
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The badge shows the current count each time the menu is prepared; cmdNewNotifications
        // triggers this through invalidateOptionsMenu.
        val badgeView = menu.findItem(R.id.notifications)?.actionView?.run {
            findViewById<View>(R.id.badgeView) as? BadgeView
        }

        if (badgeView != null)
            badgeView.setBadgeCount(Dorderio.badgeCount)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.profile -> {
                drawerLayout.openDrawer(Gravity.START)
                true
            }
            item.itemId == R.id.notifications -> {
                startActivity(Intent(this, NotificationsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Consumes suggestion selections without acting on them.
    override fun onSuggestionSelect(position: Int): Boolean = true

    // Search is possible only when up navigation is off, that is in the video app, and the base
    // Search check also allows it.
    override fun canSearch(): Boolean = !isUpNavigationEnabled() && super<Search>.canSearch()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate runs. toSet keeps the enum order, which matters because
        // onNewIntent looks items up by index.
        Config.screens = Screen.values().toSet<ScreenType>().toTypedArray()
        Config.navigationItems = DrawerItem.values().toSet<NavigationItem>().toTypedArray()

        // The search text is restored before super.onCreate.
        restoreSearchText(savedInstanceState)

        super.onCreate(savedInstanceState)

        val startSession = intent.getBooleanExtra("argStartSession", false)
        if (startSession) {
            // The extra is removed so the session starts only once for this intent.
            intent.removeExtra("argStartSession")
            Config.sessionHandler?.startSession(this, false)
        }

        // Start dialogs show only on a fresh start, outside PDF and video apps, with no language
        // pending, in the Pro app outside partner apps.
        if (savedInstanceState != null) {
            showStartDialogs = false
        } else if (isPdfApp() || isVideoApp() || (requiresLanguageSelection() && !hasLanguage())) {
            showStartDialogs = false

            val showNewUserDialogAfterFilterSelection = intent.getBooleanExtra("prefsKeyNew", false)

            // With a pending language code, the language picker runs first, then the new-user
            // dialog if the prefsKeyNew extra is set. The extra is removed only when that dialog
            // returns a non-null result.
            if (str(usagePrefs(), "prefsKeyPendingLanguageCode").isNotEmpty()) {
                pickLanguage {
                    if (showNewUserDialogAfterFilterSelection)
                        showNewUserDialog {
                            if (it != null)
                                intent.removeExtra("prefsKeyNew")
                        }
                }
            } else if (showNewUserDialogAfterFilterSelection) {
                intent.removeExtra("prefsKeyNew")
            }
        } else if (!isPro() || isPartnerApp()) {
            showStartDialogs = false
        }

        // Only the first matching branch runs: new users go to account setup, otherwise the stored
        // setup dialog opens, otherwise the incentive runs. Both valueOf calls throw on names that
        // do not match, and argIncentive must be present.
        if (showStartDialogs) {
            if (flag(usagePrefs(), "prefsKeyNew")) {
                startActivity(Intent(this, AccountSetupActivity::class.java))
            } else if (usagePrefs().contains("prefsKeySetupDialogOnStart")) {
                showDialog(DialogScreen.valueOf(
                        str(usagePrefs(), "prefsKeySetupDialogOnStart")
                ))
            } else if (intent.hasExtra("argIncentive")) {
                Incentive.valueOf(intent.getStringExtra("argIncentive")!!).onExecute(this)
            }
        }
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        // Any back stack change shows the bar again.
        showBottomNavigation()
    }

    @Suppress("unused")
    fun onEventMainThread(dialog: DialogScreen) {
        showDialog(dialog)
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdHideFab" -> {
                findViewById<FloatingActionButton>(R.id.bAddMain).hide()
            }
            "cmdShowFab" -> {
                if (event.text != null)
                    findViewById<FloatingActionButton>(R.id.bAddMain).contentDescription = event.text

                findViewById<FloatingActionButton>(R.id.bAddMain).show()
            }
            "cmdHideBottomNavigation" -> {
                try {
                    val navigation = findViewById<AHBottomNavigation>(R.id.bottomNavigation)
                    // Acts only while it is not hidden, while showBottomNavigation acts only when it is
                    // hidden.
                    if (!navigation.isHidden) {
                        navigation.hideBottomNavigation(true)
                    }
                } catch (all: Throwable) {
                    logException(5, all)
                }
            }
            "cmdShowBottomNavigation" -> showBottomNavigation()
            "cmdShowConvertScreen" -> {
                if (BottomTab.CONVERT.isAvailable()) {
                    // createFlow is armed only while the activity is running. The point is the
                    // FAB's center. Example: x 500 and width 112 give 556.
                    createFlow = isRunning
                    val x = findViewById<FloatingActionButton>(R.id.bAddMain).run { x + width / 2f }.toInt()
                    val y = findViewById<FloatingActionButton>(R.id.bAddMain).run { y + height / 2f }.toInt()

                    selectItem(DrawerItem.CONVERT, Point(x, y))
                } else {
                    // When CONVERT is not a tab, the screen is pushed directly with argCreateFlow
                    // set, and createFlow is left alone.
                    val screenFragment = DrawerItem.CONVERT.screenProvider.create()

                    screenFragment.withArgs(
                        "argCreateFlow" to true
                    )

                    showScreen(
                        screenFragment,
                        R.id.container,
                        Transition.RIGHT,
                        true
                    )
                }
            }
            "cmdShowPdfImportOptions" -> {
                if (BottomTab.IMPORT_PDF.isAvailable()) {
                    createFlow = isRunning
                    val x = findViewById<FloatingActionButton>(R.id.bAddMain).run { x + width / 2f }.toInt()
                    val y = findViewById<FloatingActionButton>(R.id.bAddMain).run { y + height / 2f }.toInt()

                    selectItem(DrawerItem.IMPORT_PDF, Point(x, y))
                } else {
                    val screenFragment = DrawerItem.IMPORT_PDF.screenProvider.create()

                    screenFragment.withArgs(
                        "argCreateFlow" to true
                    )

                    showScreen(
                        screenFragment,
                        R.id.container,
                        Transition.RIGHT,
                        true
                    )
                }
            }
            "cmdNotifyCreditChanged" -> {
                // Account setup opens after a profile fetch succeeds, and only when start dialogs
                // are allowed and the event flag is true. Credits refresh every time.
                if (showStartDialogs && event.flag == true)
                    fetchUserProfile(onError = null) { _, _ ->
                        startActivity(Intent(this, AccountSetupActivity::class.java))
                    }

                updateCredits()
            }
            "cmdNotifyProfileChanged" -> {
                updateProfile()

                // The avatar reloads only when the event flag is true.
                if (event.flag == true)
                    updateAvatar()
            }
            "cmdNewNotifications" -> {
                // The menu is rebuilt only when notifications are enabled.
                if (hasNotifications())
                    invalidateOptionsMenu()
            }
            "cmdNotifyProUnlocked" -> {
                updateUpgradeCarousel()
            }
            "cmdCloseMainActivity" -> {
                finish()
            }
        }
    }

    // Both drawer descriptions return the same test key string.
    override fun getDrawerOpenDescription(): Int = R.string.drawer_toggle_test_key

    override fun getDrawerCloseDescription(): Int = R.string.drawer_toggle_test_key

    override val menuId: Int get() =
        when {
            // Checked in order, so the notifications menu wins over the profile menu.
            hasNotifications() -> R.menu.search_and_notifications_and_profile
            isUpNavigationEnabled() -> R.menu.search_and_profile
            else -> R.menu.search
        }

    override fun onNewIntent(intent: Intent?) {
        var pendingDestination: NavigationItem? = null

        intent?.let {
            // The new extras are merged into the current intent before super.onNewIntent, so later
            // reads such as showFragment see them.
            this@MainActivity.getIntent()?.putExtras(it)

            val menuItemIndex = it.getIntExtra("extra_drawer_item", -1)
            // Valid indexes run from 0 to size-1. Example: index 3 with 10 items picks
            // navigationItems[3], while -1 or 10 picks nothing.
            if (-1 < menuItemIndex && menuItemIndex < Config.navigationItems.size)
                pendingDestination = Config.navigationItems[menuItemIndex]

            it.removeExtra("extra_drawer_item")
        }

        super.onNewIntent(intent)

        pendingDestination?.let { destination ->
            // Skip if that screen is already showing
            if (!isPdfApp() &&
                (destination.screenProvider == Screen.IMPORT_PDF || destination.screenProvider == Screen.CONVERT) &&
                destination.screenProvider == currentFragment?.screen)
                return

            // The selection is posted to the UI thread after super.onNewIntent has finished.
            onUiThread {
                selectItem(destination)
            }
        }
    }

    override val layoutId get() = R.layout.activity_main

    companion object {
        const val startIndex = 0
    }
}
