/*
 * Shows scheduled posts as a searchable list linked to a calendar, and runs the edit, duplicate,
 * post-now and delete actions on them. itemsCopy turns Cache.scheduledPosts into rows with one
 * time each, and setCachedItems hands those rows to the list and sets the calendar's date range,
 * dots and first selection. Scrolling the list selects the matching calendar day, and picking a
 * day scrolls the list to that day's first row. Row option taps store selectedPost and open a
 * dialog. The dialog's choice comes back as a "cmdExecuteAction" event, which runs only if its
 * extra equals selectedPost.
 */
package com.dorderio.app.fragments

import app.callbacks2.Analytics
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.style.LineBackgroundSpan
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.fetchScheduledPosts
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.isSompUnlocked
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.shareTo
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.myPosts
import com.dorderio.app.utilities.tintDrawable
import com.dorderio.app.widget.Action
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.jsonObjectOf
import com.dorderio.core.util.consumeMustInvalidate
import com.dorderio.core.util.showConfirmation
import com.dorderio.core.util.showConfirmationMessage
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.toJson
import com.dorderio.core.util.withTestKey
import com.dorderio.core.view.Button
import com.dorderio.invitations.R
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import de.greenrobot.event.EventBus
import app.display.applyWindowInsetPadding
import app.display.color
import app.display.dimenPixelSize
import app.display.dp
import app.display.drawable
import app.display.formatted
import app.display.primaryColor
import app.display.string
import app.display.themeColor
import app.display.imageResource
import com.dorderio.core.util.withArgs
import app.core.Searchable
import app.core.isDisplayed
import app.display.setImageTintColor
import app.core.toolbarActivity
import com.dorderio.app.utilities.startForResult
import app.model.ScheduledPost
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.DayOfWeek
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import com.dorderio.core.util.setBottomPadding
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class Schedule : RecyclerListFragment2<ScheduledPost>(), Searchable {
    companion object {
        /**
         * Passed as the offset argument to scrollToPositionWithOffset whenever the list is
         * scrolled to a row picked on the calendar.
         */
        const val NO_POSITION = 0
    }

    override val screen: Screen
        get() = Screen.SCHEDULE

    /**
     * Current search text, replaced only by onQueryTextSubmit. An empty value turns filtering off
     * in itemsCopy.
     */
    override var query = ""
    /**
     * Row index that the calendar selection currently follows, with -1 meaning none. The scroll
     * listener updates it, and setCachedItems seeds it when currentIndex is negative.
     */
    var selectedIndex = -1
    /**
     * Row whose options dialog was opened last. A "cmdExecuteAction" event is acted on only when
     * its extra equals this value.
     */
    var selectedPost: ScheduledPost? = null

    override val layoutRes get() = R.layout.fragment_schedule

    override fun getLayoutRes(viewType: Int) = R.layout.item_scheduled_post

    /**
     * Gives the calendar view, or null once the fragment has no view.
     */
    val fragmentLayoutPlaceholder
        get() = view?.findViewById<View>(R.id.calendar)

    override fun shouldShowToolbar()
        = true

    /**
     * Builds the rows from Cache.scheduledPosts. A post with several times becomes one row per
     * time, then rows are sorted by time and filtered by the search text.
     */
    override val itemsCopy: List<ScheduledPost> get() {
        val items = ArrayList<ScheduledPost>()

        Cache.scheduledPosts?.forEach { post ->
            if (post.times.size == 1) {
                items += post
            } else {
                items += post.times.map {
                    // Each time becomes its own row, and it keeps only the ids whose key pair has
                    // that time as its second part. For example, a post with times 9:00 and 14:00
                    // and one id per time gives two rows, each holding a single time and its own
                    // id.
                    ScheduledPost(
                        post.ids.filterKeys { pair -> pair.second == it },
                        post.targets.toMutableSet(),
                        setOf(it),
                        post.boards,
                        post.link,
                        post.caption,
                        post.text,
                        post.modified,
                        post.scheduledImageUrl,
                        post.projectId,
                        post.designId,
                        post.size,
                        post.isPublished,
                        post.isPostingFailed
                    )
                }
            }
        }

        if (items.size > 1)
            // Every row now holds exactly one time, so last() is that time and rows come out in
            // ascending time order. setCachedItems relies on this when it treats the first row as
            // the oldest.
            items.sortWith(compareBy { it.times.last() })

        // An empty search returns every row. Otherwise a row stays if its link, caption or text
        // matches the query.
        return items.takeIf { query.isEmpty() } ?: items.filter {
            it.link.isQueryMatch() ||
            it.caption.orEmpty().isQueryMatch() ||
            it.text.orEmpty().isQueryMatch()
        }
    }

    /**
     * Returns true when there are no cached posts, or when the stored cache time is older than the
     * current time rounded down to ten minutes. For example, at 10:47 the limit is 10:40, so a
     * cache stored at 10:38 counts here but one stored at 10:41 does not.
     */
    override fun hasCachedData(dataKey: String): Boolean =
        Cache.scheduledPosts.isNullOrEmpty() ||
        getCacheTime(dataKey) < Calendar.getInstance().also { ScheduledPost.roundDownToTenMinutes(it) }.timeInMillis

    /** The posts are fetched again when [hasCachedData] finds them gone or old, as after a post is saved. */
    override fun isCacheExpired(dataKey: String) = hasCachedData(dataKey)

    override fun setCachedItems(items: Collection<ScheduledPost>) {
        // The calendar can be browsed up to two years ahead.
        val endDate = LocalDate.now().plusYears(2)
        // Rows are sorted by time, so the first row is the oldest. Its day becomes the calendar's
        // minimum only if it lies in the past. Otherwise, or when there are no rows, the minimum
        // is today.
        val oldestDate = items?.firstOrNull()?.times?.last()?.takeIf { it.before(Date()) }?.let { toLocalDate(it) }
            ?: LocalDate.now()

        view?.findViewById<MaterialCalendarView>(R.id.calendar)?.run {
            state().edit()
                .setMinimumDate(CalendarDay.from(oldestDate))
                .setMaximumDate(CalendarDay.from(endDate))
                .commit()
        }

        // With no rows and the scheduler still locked, the drawer switches to projects after a
        // delay and the unlock screen is started with request code 6003.
        if (items?.isEmpty() == true && !isSompUnlocked()) {
            runAfterDelay {
                EventBus.getDefault().post(DrawerItem.PROJECTS)
                activity?.let { startForResult(it, UnlockSchedulerActivity::class.java, 6003) }
            }
        } else {
            view?.findViewById<LinearLayout>(R.id.llEmpty)?.run {
                // This checks the whole cache, not the filtered rows. A search that matches
                // nothing therefore hides the empty view instead of showing it.
                visibility = (if (Cache.scheduledPosts?.isEmpty() == true) {
                    Event("cmdHideFab").post()
                    View.VISIBLE
                } else {
                    if (this@Schedule.isDisplayed())
                        Event("cmdShowFab", myPosts.button.schedulePost.key).post()
                    View.GONE
                })
            }
        }

        if (items?.isNotEmpty() == true)
            updateDecorators(items)

        // Picks the first row still due after now, or the last row if all are past. For example,
        // with rows at 9:00, 11:00 and 13:00, the pick is 13:00 (index 2) both at 12:00 and at
        // 14:00.
        val now = Date()
        val currentPost = items?.firstOrNull {
            it.times.last().after(now) // Select the first post that is still due after now
        } ?: items?.lastOrNull()

        val initialIndex = currentIndex
        // The automatic pick is used only when currentIndex is negative, so an existing selection
        // is not overwritten.
        if (initialIndex < 0)
            selectedIndex = currentPost?.let { items!!.indexOf(it) } ?: -1

        setItems(items)

        // The calendar and list are moved to the picked row only when it set selectedIndex, and
        // only after setItems has filled the list.
        if (initialIndex < 0 && currentPost != null)
            view?.findViewById<MaterialCalendarView>(R.id.calendar)?.run {
                clearSelection()
                setSelectedDate(toLocalDate(currentPost.times.last()))
                scrollToPositionWithOffset(toAdapterPosition(selectedIndex), NO_POSITION)
            }
    }

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        super.restoreInstanceState(savedInstanceState)

        // Attaches the scroll listener only while the fragment is shown.
        if (shown)
            setupScrollListener()
        myPosts.button.start.set(view!!.findViewById<Button>(R.id.bSchedule))
        myPosts.postList.set(recyclerView)
        // Sets top and bottom padding to 8dp. Inside a DrawerActivity the bottom then also gets
        // the bottom navigation height plus 64dp.
        recyclerView.setPadding(recyclerView.paddingLeft, 8.dp, recyclerView.paddingRight, 8.dp)
        if (activity is DrawerActivity) {
            recyclerView.setBottomPadding(recyclerView.paddingBottom + R.dimen.bottom_navigation_height.dimenPixelSize + 64.dp)
        }
        recyclerView.applyWindowInsetPadding()
        recyclerView.addOnScrollListener(
            ScheduleScrollListener(this)
        )

        view!!.findViewById<LinearLayout?>(R.id.llEmpty)?.applyWindowInsetPadding()

        if (App.PINTEREST.isSchedulingEnabled) {
            // Help text
            view!!.findViewById<TextView>(R.id.tvDescription).setText(R.string.schedule_your_designs_to_appear_on_facebook_pinterest_etc)
        }

        // Calendar skin
        view?.findViewById<MaterialCalendarView>(R.id.calendar)?.let { calendar ->
            calendar.findViewById<View>(R.id.header)?.layoutDirection = View.LAYOUT_DIRECTION_LTR
            // Tapping the month title switches between week and month display.
            calendar.findViewById<View>(R.id.month_name)?.setOnClickListener {
                // Toggle between week and month display
                calendar.state().edit()
                    .setCalendarDisplayMode(
                        if (calendar.calendarMode == CalendarMode.WEEKS) CalendarMode.MONTHS else CalendarMode.WEEKS
                    )
                    .commit()
            }
            // Maps the locale's first weekday from java.util.Calendar constants to DayOfWeek, with
            // SUNDAY for any value not listed. The display mode comes from the ordinal stored
            // under "CALENDAR_MODE" by onSaveInstanceState, or WEEKS when nothing was saved, so
            // the order of CalendarMode values must stay stable.
            calendar.state().edit()
                .setFirstDayOfWeek(
                    when (Calendar.getInstance().firstDayOfWeek) {
                        Calendar.MONDAY -> DayOfWeek.MONDAY
                        Calendar.TUESDAY -> DayOfWeek.TUESDAY
                        Calendar.WEDNESDAY -> DayOfWeek.WEDNESDAY
                        Calendar.THURSDAY -> DayOfWeek.THURSDAY
                        Calendar.FRIDAY -> DayOfWeek.FRIDAY
                        Calendar.SATURDAY -> DayOfWeek.SATURDAY
                        else -> DayOfWeek.SUNDAY
                    }
                )
                .setCalendarDisplayMode(
                    CalendarMode.values()[savedInstanceState?.getInt("CALENDAR_MODE", CalendarMode.WEEKS.ordinal)
                        ?: CalendarMode.WEEKS.ordinal]
                )
                .commit()
            calendar.addDecorator(FutureDaysDecorator())
            calendar.addDecorator(TodayDecorator(activity))
            // Scrolls to the first row whose time falls on the chosen day. A day without rows
            // leaves the list where it is.
            calendar.setOnDateChangedListener { _, date, _ ->
                val index = items.indexOfFirst { toLocalDate(it.times.last()) == date.date }
                if (index > -1)
                    scrollToPositionWithOffset(toAdapterPosition(index), NO_POSITION)
            }
        }

        view?.findViewById<Button>(R.id.bSchedule)?.setOnClickListener {
            EventBus.getDefault().post(DrawerItem.PROJECTS)
        }
    }

    /**
     * Converts using the device's default time zone, so a post near midnight can fall on different
     * days in different zones.
     */
    fun toLocalDate(date: Date): LocalDate =
        ZonedDateTime.ofInstant(Instant.ofEpochMilli(date.time), ZoneId.systemDefault()).toLocalDate()

    fun updateDecorators(it: Collection<ScheduledPost>) {
        // Counts rows per local day, then groups the days by that count, which gives one
        // EventDecorator per count. For example, two posts on Monday, two on Tuesday and one on
        // Wednesday give {2: [Mon, Tue], 1: [Wed]}.
        it.groupBy { toLocalDate(it.times.last()) }.mapValues { it.value.count() }.let {
            val dotToDays = it.entries.groupBy({ it.value }) {
                CalendarDay.from(it.key)
            }

            view?.findViewById<MaterialCalendarView>(R.id.calendar)?.run {
                // Clearing removes every decorator, including the today and future-day ones, so
                // those are added back along with the dot decorators.
                removeDecorators()
            }

            view?.findViewById<MaterialCalendarView>(R.id.calendar)?.addDecorators(
                dotToDays.map { entry ->
                    EventDecorator(entry.value, entry.key, primaryColor())
                } + FutureDaysDecorator() + TodayDecorator(activity)
            )
        }
    }

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<ScheduledPost> = ViewHolder(v)

    /**
     * Binds one scheduled-post row. Its options button goes through bindItemView to open the
     * options dialog.
     */
    inner class ViewHolder(v: View) : BaseItemHolder(v, true) {
        val timeText: TextView = v.findViewById<TextView>(R.id.tvTime)
        val captionText: TextView = v.findViewById<TextView>(R.id.tvCaption)
        val text: TextView = v.findViewById<TextView>(R.id.tvText)
        val moreTargetsText: TextView = v.findViewById<TextView>(R.id.tvTarget4OrMore)
        val target1: ImageView = v.findViewById<ImageView>(R.id.ivTarget1)
        val target2: ImageView = v.findViewById<ImageView>(R.id.ivTarget2)
        val target3: ImageView = v.findViewById<ImageView>(R.id.ivTarget3)
        val statusImage: ImageView = v.findViewById<ImageView>(R.id.ivStatus)
        val image: ImageView = v.findViewById<ImageView>(R.id.ivImage)

        init {
            val bOptions = v.findViewById<View>(R.id.bMore)
            myPosts.cell.button.options.set(bOptions)
            setOnPositionClickListener(bOptions) { position ->
                this@Schedule.bindItemView(bOptions, position)
            }
        }

        // The status icon and tint follow three cases. Published is shown as available in green.
        // Due but not published is shown as busy in the error color. Anything else is shown as a
        // clock in gray.
        override fun bindItem(position: Int, item: ScheduledPost) {
            // Views
            val isPosted = item.isPublished || item.isDue

            timeText.text = item.timeRange

            captionText.run {
                text = item.caption
                visibility = if (item.caption.isNotEmpty()) View.VISIBLE else View.GONE
            }

            text.text = item.text

            statusImage.imageResource = if (item.isPublished)
                R.drawable.ic_event_available_24dp
            else if (isPosted)
                R.drawable.ic_event_busy_24dp
            else
                R.drawable.ic_access_time_24dp

            statusImage.setImageTintColor(
                this@Schedule.color(
                    if (item.isPublished)
                        R.color.green
                    else if (isPosted)
                        R.color.error
                    else
                        R.color.gray5
                )
            )

            target1.bindTargetIcon(item, 0)
            target2.bindTargetIcon(item, 1)
            target3.bindTargetIcon(item, 2)

            // Only three target icons fit. For example, five targets show three icons and "+2",
            // and three or fewer hide the counter.
            val moreTargets = item.targets.size - 3
            moreTargetsText.text = "+${moreTargets.formatted}"
            moreTargetsText.visibility = if (moreTargets > 0) View.VISIBLE else View.GONE

            // When consumeMustInvalidate flags the image, it is loaded with a 10,000 ms duration
            // and loadDirty set.
            if (consumeMustInvalidate(item.postImage))
                loadImage(position, item, 10_000L, true)
            else
                loadImage(position, item)
        }

        private fun ImageView.bindTargetIcon(item: ScheduledPost, index: Int) {
            // Targets is a set, so which targets land in the three slots follows that set's
            // iteration order.
            val target = item.targets.toList().getOrNull(index)
            if (target != null) {
                setImageResource(target.network.icon)
                background.tintDrawable(color(target.network.colorId), 0, true)
            }
            visibility = if (target != null) View.VISIBLE else View.GONE
        }

        fun loadImage(
            position: Int,
            item: ScheduledPost,
            duration: Long = 0L,
            loadDirty: Boolean = false,
            loadResizeBelowTag: Boolean = true
        ) {
            // The image tag holds a pair whose first part is the image it shows. If that matches
            // and is not flagged, no new load starts. The one exception is a view narrower than
            // the pair's second part, or any width if the second part is not an Int. In that case
            // loading runs again with loadResizeBelowTag false, which skips this check and goes
            // straight to LoadImageAfterDelay.
            whenLaidOut(position) {
                if (loadResizeBelowTag) {
                    (image.tag as? Pair<*, *>)?.let {
                        if (it.first == item.postImage && !consumeMustInvalidate(item.postImage)) {
                            if (image.width < (it.second as? Int ?: Integer.MAX_VALUE)) {
                                loadImage(
                                    position,
                                    item,
                                    duration,
                                    loadDirty,
                                    false
                                )
                            }
                            return@whenLaidOut
                        }
                    }
                }
                LoadImageAfterDelay(item, this@Schedule, this, duration, position, loadDirty, loadResizeBelowTag).invoke()
            }
        }
    }

    /**
     * Opens the editor for the row. Published or due rows are passed as they are, and other rows
     * are first looked up in the cache.
     */
    override fun setViewMargin(v: View, position: Int) {
        val scheduledPost = items[position]
        val post = if (scheduledPost.isPublished || scheduledPost.isDue) scheduledPost else findCachedPost(scheduledPost)
        editPost(post, scheduledPost, false)
    }

    /**
     * Returns the cached post equal to the given one. If the cache is null or holds no match, it
     * returns the given post itself.
     */
    fun findCachedPost(post: ScheduledPost) = Cache.scheduledPosts?.find { it == post } ?: post

    /**
     * Draws a tinted solid circle behind today's date.
     */
    class TodayDecorator(context: Context?) : DayViewDecorator {
        val today: CalendarDay = CalendarDay.today()
        val background: Drawable = context.drawable(R.drawable.solid_circle).apply {
            tintDrawable(
                context.color(R.color.iconActive),
                context.themeColor(),
                true,
                26
            )
        }

        override fun decorate(view: DayViewFacade) {
            view.setBackgroundDrawable(background)
        }

        override fun shouldDecorate(day: CalendarDay) = day == today
    }

    /**
     * Disables every day after today in the calendar.
     */
    class FutureDaysDecorator : DayViewDecorator {
        val today: CalendarDay = CalendarDay.today()

        override fun decorate(view: DayViewFacade) {
            view.setDaysDisabled(true)
        }

        override fun shouldDecorate(day: CalendarDay) = day.isAfter(today)
    }

    /**
     * The constructor argument named color receives the dot count from updateDecorators and is
     * passed on as DotSpan's dotCount. dotColor is the actual color.
     */
    class EventDecorator(
        val dates: List<CalendarDay>,
        val color: Int,
        val dotColor: Int
    ) : DayViewDecorator {
        override fun shouldDecorate(day: CalendarDay) = dates.contains(day)

        override fun decorate(view: DayViewFacade) {
            view.addSpan(
                DotSpan(color, color = dotColor)
            )
        }
    }

    class DotSpan(val dotCount: Int, val radius: Float = 2F.dp, val color: Int) : LineBackgroundSpan {

        override fun drawBackground(
            canvas: Canvas,
            paint: Paint,
            left: Int,
            right: Int,
            top: Int,
            baseline: Int,
            bottom: Int,
            text: CharSequence,
            start: Int,
            end: Int,
            lnum: Int
        ) {
            // Dots are spaced 2.5 radii apart and centered under the day. Dot i sits at center +
            // (i - (n - 1) / 2) × spacing. So three dots sit at -1, 0 and +1 spacing, and two dots
            // at -0.5 and +0.5. Each dot is drawn one radius below the line's bottom.
            val circleWidth = radius * 5 / 2
            (0 until dotCount).forEach { it ->
                val oldColor = paint.color
                paint.color = color
                canvas.drawCircle(
                    ((left + right) / 2).toFloat() + (it - (dotCount - 1) / 2F) * circleWidth,
                    (bottom + radius),
                    radius,
                    paint
                )
                // The paint's previous color is restored so the day text keeps its own color.
                paint.color = oldColor
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The steps run in order and each return ends the rest. When a refresh is not allowed but
        // a cache exists, rows are rebuilt from the cache. When the empty view is showing, the FAB
        // is hidden. Otherwise the schedule FAB is shown if the fragment is displayed.
        if (!canRefresh() && Cache.scheduledPosts != null) {
            refreshFromCache()
            return
        }

        if (Cache.scheduledPosts != null && (view?.findViewById<LinearLayout?>(R.id.llEmpty)?.visibility) == View.VISIBLE) {
            Event("cmdHideFab").post()
            return
        }

        if (Cache.scheduledPosts != null && isDisplayed()) {
            Event("cmdShowFab", myPosts.button.schedulePost.key).post()
        }
    }

    override fun markLoaded() {
        // After fetching, the cache time is stored before the rows are rebuilt, so the next check
        // in hasCachedData compares against this fetch.
        fetchScheduledPosts(activity, false, arrayOf<String>()) {
            putCacheTime()
            setCachedItems(itemsCopy)
            refreshView()
        }
    }

    override val queryTime get() = 200L

    override val isCaseSensitive get() = false

    /**
     * Does nothing unless the text changed, and returns true only in that case. With no cache it
     * fetches, and otherwise it filters the cached rows again.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        var submitted = false

        if (query != this.query) {
            this.query = query
            submitted = true

            if (Cache.scheduledPosts == null)
                retryOrUpdate()
            else
                refreshFromCache()
        }

        return submitted
    }

    override fun onMenuItemActionExpand(item: MenuItem) = true

    override fun onMenuItemActionCollapse(item: MenuItem) = true

    override val isSearchVisible get() = true

    override fun onSuggestionSelected(suggestion: String) {
        onQueryTextSubmit(suggestion)
    }

    /**
     * Holds the fragment through a WeakReference, so the RecyclerView's listener does not keep it
     * reachable.
     */
    class ScheduleScrollListener(schedule: Schedule) :
        RecyclerView.OnScrollListener() {

        val scheduleRef = WeakReference(schedule)

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            scheduleRef.get()?.run {
                // Uses the first fully visible position, or the first visible one if there is
                // none, or -1.
                val itemIndex = firstCompletelyVisiblePosition.takeIf { it > -1 }?.let {
                    getSpanIndexOf(it)
                } ?: firstVisiblePosition.takeIf { it > -1 }?.let {
                    getSpanIndexOf(it)
                } ?: -1

                // Runs only when the top row changed and is a valid index. The calendar date and
                // page are set only if the selected day differs, but selectedIndex is updated in
                // either case.
                if (itemIndex != selectedIndex && itemIndex in items.indices) {
                    view?.findViewById<MaterialCalendarView>(R.id.calendar)?.run {
                        selectedDates.firstOrNull().let { selectedDay ->
                            val visibleItemDate = CalendarDay.from(toLocalDate(items[itemIndex].times.last()))
                            if (selectedDay != visibleItemDate)
                                setSelectedDate(visibleItemDate).also { setCurrentDate(visibleItemDate.date) }
                        }

                        selectedIndex = itemIndex
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stores the mode's ordinal, which restoreInstanceState reads back under the same key.
        view?.findViewById<MaterialCalendarView?>(R.id.calendar)?.calendarMode?.ordinal?.let {
            outState.putInt("CALENDAR_MODE", it)
        }
    }

    fun deletePost(post: ScheduledPost) {
        // Sends the ids of every time in the post in one request. A multi-time post therefore
        // loses all its times.
        val joParams = JSONObject().put(
            "post_ids",
            JSONArray().apply {
                post.ids.values.forEach {
                    put(it)
                }
            }
        )
        setProgressVisibility(View.VISIBLE)
        FirestarterK<Any>(activity, "schedulepost/deletepost", jsonToRequestBody(joParams)) {
            setProgressVisibility(View.GONE)
            if (it.status == 200) {
                // On success, equal posts are dropped from the cache and "cmdPostDeleted" is
                // posted. onEventMainThread handles that event by removing the rows and redrawing
                // the dots.
                Cache.scheduledPosts?.removeAll { cached -> cached == post }
                showFragmentToast(R.string.finished)
                Event(
                    "cmdPostDeleted",
                    post
                ).post()
            } else
                showRequestError()
        }
    }

    /**
     * Stores the row as selectedPost before opening the dialog, which receives it as JSON.
     */
    override fun bindItemView(v: View, position: Int) {
        selectedPost = items[position]
        toolbarActivity?.let { activity ->
            val fragment = DialogScreen.SCHEDULED_POST_OPTIONS.create()
            fragment.withArgs("item" to selectedPost!!.toJson())
            activity.showDialog(fragment)
        }
    }

    fun editPost(post: ScheduledPost, uiModelPost: ScheduledPost?, duplicate: Boolean) {
        EditPostAction(uiModelPost, this, post, duplicate).invoke()
    }

    /**
     * By EventBus's method-name convention, this runs on the main thread for each Event posted
     * while the fragment is registered. Commands not matched below go to the toolbar activity.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPostScheduled" -> {
                retryOrUpdate()
                if (isDisplayed())
                    Event("cmdShowFab", myPosts.button.schedulePost.key).post()
            }
            "cmdPostDeleted" -> (event.data as? ScheduledPost)?.let { data ->
                removeAll { it == data }
                updateDecorators(items)
            }
            "cmdFabPressed" -> view?.findViewById<Button>(R.id.bSchedule)?.callOnClick()
            "cmdExecuteAction" -> {
                // Ignores actions meant for any row other than the one whose dialog was opened.
                if (event.extra == selectedPost) {
                    val post = selectedPost
                    post?.let { it ->
                        when (event.data as? Action) {
                            Action.EDIT_POST -> editPost(findCachedPost(post), post, false)
                            Action.DUPLICATE_POST -> {
                                editPost(if (post.isPublished || post.isDue) post else findCachedPost(post), post, true)
                            }
                            Action.POST_NOW -> {
                                // Splits the post's ids into two groups. Accounts whose network
                                // has profiles or is Facebook are posted by the server through
                                // postnow. The rest are marked as posted through editpost and then
                                // shared from the device.
                                val myAccounts =
                                    it.ids.filterKeys { pair ->
                                        val networkType = pair.first.network

                                        networkType.hasProfiles || networkType.isFacebook
                                    }
                                val allAccounts = it.ids.toMutableMap()

                                if (myAccounts.isNotEmpty()) {
                                    val joParams = JSONObject().put(
                                        "post_ids",
                                        JSONArray().apply {
                                            // Each id sent to postnow is also removed from
                                            // allAccounts. This must happen before the check
                                            // below, so that allAccounts keeps only the ids to
                                            // share locally.
                                            myAccounts.forEach { (account, postId) ->
                                                allAccounts.remove(account)
                                                put(postId)
                                            }
                                        }
                                    )
                                    setProgressVisibility(View.VISIBLE)
                                    FirestarterK<Any>(activity, "postscheduled/postnow", jsonToRequestBody(joParams)) { result ->
                                        setProgressVisibility(View.GONE)
                                        if (result.status == 200)
                                            retryOrUpdate()
                                        else
                                            showRequestError()
                                    }
                                }
                                if (allAccounts.isNotEmpty()) {
                                    // Marks the remaining ids as posted, with a schedule time of
                                    // now rounded down to ten minutes. For example, 15:37 becomes
                                    // 15:30.
                                    val now = Calendar.getInstance()
                                    ScheduledPost.roundDownToTenMinutes(now)
                                    val joParams = JSONObject().put(
                                        "post_ids",
                                        JSONArray().apply {
                                            allAccounts.values.forEach { postId ->
                                                put(postId)
                                            }
                                        }
                                    ).put(
                                        "edit_data",
                                        jsonObjectOf("posted", "1")
                                            .put("schedule_time", DateSerialization.dateFormat.format(now.time))
                                    )
                                    FirestarterK<Any>(activity, "schedulepost/editpost", jsonToRequestBody(joParams)) { result ->
                                        if (result.status == 200)
                                            retryOrUpdate()
                                        else
                                            showRequestError()
                                    }
                                    // The share is started right after the request is sent, not
                                    // after its response.
                                    allAccounts.forEach { (account, postId) ->
                                        activity?.let { activity ->
                                            shareTo(activity, account.first.network, post.scheduledImageUrl, postId, post.text)
                                        }
                                    }
                                }
                            }
                            Action.DELETE_POST -> {
                                val selectedPost = findCachedPost(post)
                                // A posted post is deleted without asking. A single
                                // time gets a plain confirmation. Several times are listed first,
                                // because deletePost removes the ids of every time.
                                if (selectedPost.isPublished) {
                                    deletePost(selectedPost)
                                }
                                else if (selectedPost.times.size == 1)
                                    showConfirmation(R.string.are_you_sure_q) {
                                        deletePost(selectedPost)
                                    }.withTestKey(myPosts.button.delete.key)
                                else
                                    showConfirmationMessage(
                                        string(R.string.the_following_times_will_be_deleted) + "\n" +
                                            selectedPost.times.joinToString("\n") { time ->
                                                DateFormat.getDateTimeInstance().format(time)
                                            },
                                        string(R.string.are_you_sure_q)
                                    ) {
                                        deletePost(selectedPost)
                                    }.withTestKey(myPosts.button.delete.key)
                            }
                            else -> {
                            }
                        }
                        // Gives the let block a Unit result whatever branch the when took.
                        Unit
                    }
                }
            }
            else -> toolbarActivity?.handleEvent(event)
        }
    }
}
