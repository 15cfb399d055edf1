/*
 * Builds a screen for creating, editing, duplicating or just viewing a scheduled social post made
 * from one page of a project. onCreate fills the selected targets, times and boards from saved
 * state, the passed post, or defaults. onCreateView then wires the fields, the preview and the
 * submit button. The target grid shows selectedTargets plus a trailing add cell, and the picker
 * activity's result replaces the selection. Child screens and dialogs change the times and boards
 * by posting events. Submitting sends delete, edit or create requests counted in pendingRequests,
 * and finishScheduling closes the screen once that count reaches zero.
 */
package com.dorderio.app.activity.main

import app.callbacks2.Analytics
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SocialPublisher
import com.dorderio.app.utilities.applyColor
import com.dorderio.app.utilities.canScheduleToMultipleAccounts
import com.dorderio.app.utilities.convertToPx
import com.dorderio.app.utilities.getConnectedTargets
import com.dorderio.app.utilities.onFacebookActivityResult
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.utilities.scaleToFit
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.scheduler
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.unregisterFacebook
import com.dorderio.app.utilities.usesBrandSource
import com.dorderio.app.utilities.warnIfOffline
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.inflate
import com.dorderio.core.util.intoView
import com.dorderio.core.util.invalidateImage
import com.dorderio.core.util.limitSize
import com.dorderio.core.util.loadBitmap
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.optJson
import com.dorderio.core.util.putJson
import com.dorderio.core.util.requestImage
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.serializedName
import com.dorderio.core.util.setTooltip
import com.dorderio.core.util.showTip
import com.dorderio.core.util.showTipText
import com.dorderio.core.util.textValue
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toTypedJson
import com.dorderio.core.util.toast
import com.dorderio.core.util.withCacheKey
import com.dorderio.core.util.withPlaceholder
import com.dorderio.core.view.CollapsingToolbarLayoutWithScrimListener
import com.dorderio.invitations.R
import com.facebook.CallbackManager
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import app.core.argumentsOrNew
import app.core.setArgument
import app.core.setRequestCode
import app.display.tinted
import kotlinx.android.synthetic.main.activity_schedule_post.*
import app.model.ScheduledPost
import com.dorderio.app.model.SocialTarget
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import app.display.colorOf
import app.display.formatNumber
import app.display.formatString
import app.display.loadDrawable
import app.display.setOnApplyWindowInsets
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

/**
 * The date and time listener methods forward to whatever the current screen is, so pickers opened
 * by the times screen report back through this activity.
 */
class SchedulePostActivity : RecyclerActivity<SocialTarget>(), SocialPublisher, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	/**
	 * Add cell used when the grid is empty (view type 2); besides registering like AddViewHolder,
	 * it runs fixOutOfBoundsViewMarginFor on its view.
	 */
	inner class EmptyAddViewHolder(v: View) : AddViewHolder(v) {
		init {
			fixOutOfBoundsViewMarginFor(v)
		}
	}

	/**
	 * Trailing add cell (view type 1). Its item is the App.THIS placeholder appended in
	 * setCachedItems, so binding does nothing; taps reach onItemClick, which opens the picker.
	 */
	open inner class AddViewHolder(v: View) : RecyclerActivity<SocialTarget>.RecyclerActivityViewHolder(v, true) {
		init {
			scheduler.button.addSocialAccount.set(v)
		}

		override fun bindItem(position: Int, item: SocialTarget) {}
	}

	inner class ViewHolder(v: View) : RecyclerActivity<SocialTarget>.RecyclerActivityViewHolder(v, true) {
		val ivImage: ImageView = v.findViewById(R.id.ivImage)
		val ivNetwork: ImageView = v.findViewById(R.id.ivNetwork)

		/**
		 * Targets whose app has no profiles and is not Facebook get a tinted notification icon
		 * instead of a photo. Every other target loads photoUrl with the app's monochromatic icon
		 * as placeholder. The small network badge always shows the app icon on the app's colour.
		 */
		override fun bindItem(position: Int, item: SocialTarget) {
			if (!item.app.hasProfiles && !item.app.isFacebook) {
				// The holder is recycled, so a photo load started for an earlier item must be
				// cancelled before the fixed icon is set, or it could land on this view later.
				cancelImageLoad(ivImage)
				ivImage.setImageDrawable(loadDrawable(R.drawable.ic_notifications_24dp).tinted(colorOf(R.color.iconInactive)))
			} else {
				loadImageUrl(item.photoUrl, ivImage, modification = {
					it.placeholder(item.app.monochromaticIcon)
				})
			}

			ivNetwork.setImageResource(item.app.monochromaticIcon)
			ivNetwork.background.applyColor(colorOf(item.app.colorId), 0, true)
		}
	}

	/**
	 * Set in onCreate before super.onCreate, falling back to a new Project() when the extra is
	 * missing. onCreateView finishes the screen when encodedId is empty or there are no pages.
	 */
	internal lateinit var project: Project
	/** If non-null then [isEditing] or [isDuplicating] will be true (unless [post] is already out) */
	internal var post: ScheduledPost? = null
	/**
	 * Only set for new or duplicated posts on a fresh start, from the "DATE" extra as either a
	 * LocalDate or a Date converted in the system zone; handed to the scheduled times screen.
	 */
	private var date: LocalDate? = null
	/**
	 * Made null when the picker returns targets not already selected. It shrinks when targets are
	 * added or updated, or deselected in the picker.
	 */
	internal var excludedTargets: MutableSet<SocialTarget>? = null
	/** The index in the project's pages of the page to post, -1 when none is chosen */
	private var selectedIndex = -1
	/**
	 * True only when not duplicating and the post is neither published nor failed. A post with
	 * both flags false is shown read-only.
	 */
	private var isEditing = false
	/**
	 * Read from saved state when restoring, else from the "DUPLICATING" extra that the duplicate
	 * button adds.
	 */
	private var isDuplicating = false
	/**
	 * Computed once in onCreateView: editing, not yet regenerating, and the post's image was
	 * generated before the page's lastMod.
	 */
	private var isPostTimeLate = false
	/**
	 * Turned on by the Apply button, saved as "USE_NEW_VERSION" and sent as regenerate_image "1"
	 * or "0".
	 */
	@JvmField var regenerateImage = false
	@JvmField
	internal var isProcessing = false
	/**
	 * Set true when a submit starts and cleared by any request that returns status 200. If it is
	 * still true when pendingRequests reaches zero, finishScheduling only dismisses progress and
	 * keeps the screen open.
	 */
	internal var isSubmitting = false
	/**
	 * Starts at 1 in submitSchedule for the main edit or create request, and each delete adds 1.
	 * Most decrements are synchronized on the activity together with the check in
	 * finishScheduling.
	 */
	internal var pendingRequests = 0
	/**
	 * At most one board per target id; cmdBoardSelected replaces the entry whose targetId matches
	 * or appends one.
	 */
	private val boards = ArrayList<ScheduledPost.Board>()
	/**
	 * Kept in the same order as the times screen, because its events address entries by
	 * event.number.
	 */
	private val scheduledTimes = ArrayList<Calendar>()
	/**
	 * LinkedHashSet keeps the order targets were added and drops equal duplicates.
	 */
	internal val selectedTargets = LinkedHashSet<SocialTarget>()
	/**
	 * Both fields are the same objects as selectedTargets and scheduledTimes, not copies. The list
	 * is only exposed read-only. connectedAccounts below is a fresh snapshot taken on each read.
	 */
	@JvmField val selectedAccounts: MutableSet<SocialTarget> = selectedTargets
	@JvmField val scheduleTimes: List<Calendar> = scheduledTimes
	@JvmField var scheduling = false
	@JvmField var accountsToReauthenticate: MutableSet<SocialTarget>? = null
	val toastTarget: android.content.Context get() = this
	val connectedAccounts: List<SocialTarget> get() = selectedTargets.toList()

	/**
	 * Returns true when the caption is over a limit for some selected app, exactly as
	 * updateCharacterCount does.
	 */
	fun isTextInvalid(text: String, submitting: Boolean) = updateCharacterCount(text, submitting)
	override val callbackManager: CallbackManager = CallbackManager.Factory.create()
	/**
	 * The apply-and-delete menu appears only for an existing post that is not being duplicated, so
	 * in edit and view modes; other cases return 0.
	 */
	override val menuId get() = if (post != null && !isDuplicating) R.menu.apply_and_delete else 0

	/**
	 * The add placeholder (App.THIS) shows no tip. Targets without profiles that are not Facebook
	 * show the reminders text, and others show their name.
	 */
	override fun onItemLongClick(v: View, position: Int) {
		val target = items[position]

		if (target.app != App.THIS) {
			if (!target.app.hasProfiles && !target.app.isFacebook)
				v.showTip(R.string.reminders)
			else
				v.showTipText(target.name)
		}
	}

	/**
	 * Called after every request callback and on early exits of submitSchedule. It acts only when
	 * no request is pending. A submit where nothing succeeded dismisses progress and re-enables
	 * actions. Otherwise it clears the cached scheduled posts, drops the cached images of an
	 * edited post, posts cmdPostScheduled, sets RESULT_OK and finishes.
	 */
	fun finishScheduling() {
		synchronized(this) {
			if (pendingRequests < 1) {
				if (isSubmitting) {
					dismissProgress2()
					isProcessing = false
				} else {
					Cache.setScheduledPosts(null)
					toast(R.string.finished)

					if (isEditing) {
						post?.let {
							invalidateImage(it.imageUrl)
							invalidateImage(it.thumbnailUrl)
						}
					}

					Event("cmdPostScheduled").post(0)
					setResult(RESULT_OK)
					finish()
				}
			}
		}
	}

	/**
	 * Keeps only the character limits of apps among the selected targets. For any app except
	 * Pinterest, a non-empty link reduces the limit by its length plus one. The counter shows the
	 * distance to the first remaining limit, and the return is true when any limit is exceeded.
	 * Example: limit 280 and link of 11 characters gives 268; a 300-character caption shows 32,
	 * sets the error and returns true.
	 */
	fun updateCharacterCount(
		caption: String = etText.textValue(),
		submitting: Boolean = true
	): Boolean {
		// Check character length
		val supportedApps = SocialTarget.characterLimits.filter { entry ->
			selectedTargets.any { it.app == entry.first }
		}

		val appsWithLimit = supportedApps.map { entry ->
			var maxLength = entry.second

			if (!isPinterest(entry.first) && etLink.textValue().isNotEmpty())
				maxLength = maxLength - etLink.textValue().length - 1

			entry.first to maxLength
		}

		if (appsWithLimit.isNotEmpty()) {
			tvCharactersLeft.visibility = View.VISIBLE
			// abs makes an overrun show as a positive number; the error background set below is
			// what marks it as over.
			tvCharactersLeft.text = formatNumber(abs(appsWithLimit.first().second - caption.length))
			val exceededApp = appsWithLimit.firstOrNull { caption.length > it.second }

			if (exceededApp != null) {
				tvCharactersLeft.setBackgroundResource(R.drawable.error_rectangle_gray_stroke_rounded)
				etText.error = formatString(R.string.text_must_not_exceed_d1_symbols_for_s2, exceededApp.second, exceededApp.first.title)
				return true
			} else if (submitting) {
				tvCharactersLeft.setBackgroundResource(R.drawable.gray_rectangle_stroke_rounded)
				etText.error = null
			}
		} else tvCharactersLeft.visibility = View.GONE

		return false
	}

	/**
	 * Replaces grid items matched by id with their updated versions and removes all of them from
	 * excludedTargets. Clicking bSubmit then runs the normal submit checks again with the
	 * refreshed targets.
	 */
	override fun onTargetsAddedOrUpdated(added: List<SocialTarget>, updated: List<SocialTarget>) {
		for (target in updated)
			replaceItemWhere(target) { it.id == target.id }

		excludedTargets?.removeAll(added)
		excludedTargets?.removeAll(updated)
		bSubmit.callOnClick()
	}

	/**
	 * True while an edited post's image predates the page and the user has not pressed Apply. It
	 * drives the split preview, the Apply button and the apply menu item.
	 */
	fun isPreviewStale(): Boolean = isEditing && isPostTimeLate && !regenerateImage

	@SuppressLint("ClickableViewAccessibility")
	override fun setCachedItems(_cachedItems: Collection<SocialTarget>?) {
		val wasEmpty = isEmpty

		if (_cachedItems != null) {
			// && binds tighter than ||, so the link shows for an edited post that already had a
			// link, or for any Pinterest target.
			val linkVisibility = if (isEditing && post!!.link.isNotEmpty() || _cachedItems.any { isPinterest(it.app) })
				View.VISIBLE
			else
				View.GONE
			vDividerLink?.visibility = linkVisibility
			etLink?.visibility = linkVisibility

			val captionVisibility = if (_cachedItems.any { it.app == App.LINKEDIN }) View.VISIBLE else View.GONE
			vDividerCaption?.visibility = captionVisibility
			llCaptionNetworks?.visibility = captionVisibility
			rlCaption?.visibility = captionVisibility

			// A LinkedIn target makes the caption row visible and fills the default caption only
			// when the field is empty, so user text is kept.
			if (captionVisibility == View.VISIBLE && etCaption?.textValue()?.isEmpty() == true)
				etCaption?.setText(R.string.posted_by_the_dorderio_scheduling_engine_check_it_out_at_dorderio_com)

			val pinterestNetworks = ArrayList<SocialTarget>()
			_cachedItems.forEach {
				if (it.app == App.PINTEREST)
					pinterestNetworks.add(it)
			}
			llBoardNetworks?.visibility = if (pinterestNetworks.isEmpty()) View.GONE else View.VISIBLE
			// One Pinterest target uses the single board field, and more than one uses per-target
			// rows. The rows are cleared and rebuilt in the order of the Pinterest targets in the
			// collection, which cmdBoardSelected relies on to find a row by index.
			etBoard?.visibility = if (pinterestNetworks.size == 1) View.VISIBLE else View.GONE
			llMultipleBoards?.removeAllViews()
			if (pinterestNetworks.size > 1) {
				pinterestNetworks.forEach {
					val v = llMultipleBoards?.inflate(R.layout.item_additional_board)
					v?.run {
						v.findViewById<TextView>(R.id.tvProfileName).text = it.name
						val etAdditionalBoard = v.findViewById<TextView>(R.id.etAdditionalBoard)
						boards.firstOrNull { board -> board.targetId == it.id }?.let { board ->
							etAdditionalBoard.text = board.name
						}
						// Rows of a post opened only for viewing cannot be changed.
						if (post != null && !isEditing && !isDuplicating)
							etAdditionalBoard.isEnabled = false
						else {
							val target = it
							// The listener returns true for every touch, so the text view never
							// handles touches itself; only the finger lift opens the board picker.
							etAdditionalBoard.setOnTouchListener { _, event ->
								if (event.action == MotionEvent.ACTION_UP)
									showBoardPicker(target)
								true
							}
						}
						llMultipleBoards?.addView(v)
					}
				}
			}
		}

		// The placeholder target is appended only when a page is chosen and the post is new,
		// edited or duplicated; getItemViewType turns the last item into the add cell.
		setItems(
			if (selectedIndex >= 0 && _cachedItems != null && (post == null || isDuplicating || isEditing))
				_cachedItems + SocialTarget(App.THIS, "add", "", null, "")
			else
				_cachedItems
		)

		// spanCount and the view types depend on isEmpty, so the whole list is refreshed when
		// emptiness flips.
		if (wasEmpty != isEmpty)
			refreshView()

		// The limits depend on the selected targets and the link field just shown or hidden, so
		// the count is recomputed last.
		updateCharacterCount()
	}

	fun isPinterest(app: App) = app == App.PINTEREST

	/**
	 * Hides Apply and the old post image so the page preview stands alone. With showPreviewNow it
	 * clears ivDesign's end-to-start link and ties its end to the parent. Otherwise it pins
	 * ivDesign's bottom, start and end to the parent through a ConstraintSet.
	 */
	fun updatePreviewLayout(showPreviewNow: Boolean) {
		bApply.hide()
		ivPost.visibility = View.GONE

		if (showPreviewNow) {
			(ivDesign.layoutParams as ConstraintLayout.LayoutParams).run {
				endToStart = ConstraintSet.UNSET
				endToEnd = ConstraintSet.PARENT_ID
			}
		} else {
			ConstraintSet().apply {
				clone(clPreview)
				connect(ivDesign.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
				connect(ivDesign.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
				connect(ivDesign.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
				applyTo(clPreview)
			}
		}
	}

	/**
	 * When the post image alone is shown, it loads into ivDesign. Otherwise it loads the chosen
	 * page. In the stale case, the post's old image also goes into ivPost and the page is fitted
	 * to half the window width: a 1080 wide window fits the page into 540.
	 */
	fun loadPreview(showPreviewNow: Boolean = false, refresh: Boolean = false) {
		val windowSize = getWindowSize()
		val postSize = post?.size?.let {
			scaleToFit(
				Size(it.width, it.height),
				Size(windowSize.x.toFloat(), (windowSize.y - ToolbarActivity.toolbarHeight).toFloat())
			)
		}
		// Read as (no page and editing) or (not duplicating and the post is published or failed);
		// only then is the stored post image the preview.
		val showPostImageOnly = selectedIndex < 0 && isEditing ||
			!isDuplicating && post?.let { it.isPublished || it.isFailed } == true

		if (!showPostImageOnly) {
			val design = project.pages.getOrNull(selectedIndex)
			val designSize = design?.let {
				scaleToFit(
					Size(it.width.toFloat(), it.height.toFloat()),
					Size(
						(if (isPreviewStale()) windowSize.x / 2 else windowSize.x).toFloat(),
						(windowSize.y - ToolbarActivity.toolbarHeight).toFloat()
					),
					1f
				)
			}

			if (showPreviewNow) {
				if (isPreviewStale()) {
					// Uses the post's stored size when it has one, else the page's fitted size, as
					// the placeholder and resize target.
					val size = postSize ?: designSize
					val request = requestImage(post!!.imageUrl)

					if (size != null && size.width > 0f && size.height > 0f) {
						request.withPlaceholder(placeholderDrawable(this, size))
						request.resizeTo(size.width, size.height)
					} else
						request.limitSize()

					request.withCacheKey(post!!.imageUrl).into(ivPost)
				} else
					updatePreviewLayout(showPreviewNow)
			}

			if (design != null) {
				val request = requestImage(design.adjustSizePath("/344/"))

				// Picasso's NO_STORE policies keep on-the-fly page images out of its disk and
				// memory caches.
				if (project.isOnTheFly)
					request.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

				// designSize is non-null whenever design is; a zero width or height falls back to
				// 300 by 150.
				request.withPlaceholder(placeholderDrawable(this, designSize!!), refresh)
					.resizeTo(
						if (designSize.width > 0f) designSize.width else 300f,
						if (designSize.height > 0f) designSize.height else 150f
					)
					.intoView(ivDesign, this) { }
			}

			return
		}

		// Reaching here means showPostImageOnly held, and both of its cases need a non-null post:
		// isEditing requires one, and the other case compares post?.let with true.
		val post = post!!
		ivDesign.adjustViewBounds = true

		if (showPreviewNow)
			updatePreviewLayout(showPreviewNow)

		// Without a usable size, the bitmap is loaded as is and set only when the load returned
		// one.
		if (postSize != null && postSize.width > 0f && postSize.height > 0f) {
			requestImage(post.imageUrl)
				.withPlaceholder(placeholderDrawable(this, postSize))
				.resizeTo(postSize.width, postSize.height)
				.withCacheKey(post.imageUrl)
				.into(ivDesign)
		} else {
			requestImage(post.imageUrl).loadBitmap(this) { bitmap ->
				if (bitmap != null)
					ivDesign.setImageBitmap(bitmap)
			}
		}
	}

	/**
	 * Sends the ids as post_ids; success means status 200. With a callback, only the callback runs
	 * and the counters are not touched. Without one, the delete is part of a submit: it decrements
	 * pendingRequests and calls finishScheduling.
	 */
	fun scheduleDelete(ids: Collection<String>, callback: ((success: Boolean) -> Unit)?) {
		val url = "schedulepost/deletepost"
		val jo = JSONObject()
		val ja = JSONArray()

		for (id in ids)
			ja.put(id)

		jo.put("post_ids", ja)

		FirestarterK<Any>(this, url, jo.toJsonBody()) { result ->
			val success = result.status == 200

			if (callback != null)
				callback(success)
			else {
				if (success)
					isSubmitting = false

				synchronized(this) {
					pendingRequests -= 1
				}

				finishScheduling()
			}
		}
	}

	/**
	 * Compares the selection with the edited post's targets, times and stored ids, which are keyed
	 * by target and time. When nothing was added it deletes dropped pairs and edits kept ones.
	 * Otherwise it deletes every existing pair and creates posts for all selected targets and
	 * times. Example: editing A and B at t1 and adding C deletes A and B, then creates A, B and C
	 * at t1.
	 */
	fun submitSchedule(caption: String, link: String, text: String) {
		isSubmitting = true
		// Assigned rather than incremented: the 1 stands for the main request of this submit.
		pendingRequests = 1
		setLoadingVisibility(View.VISIBLE)

		val previousTimes: Set<Date> = if (isEditing) post!!.times else emptySet()
		var scheduledTimeDates = scheduledTimes.map { it.time }
		val cancelledTargets = if (isEditing) post!!.targets.filter { it !in selectedTargets } else emptyList()
		val keptTargets = if (isEditing) post!!.targets.filter { it in selectedTargets } else emptyList()
		val addedTargets: Collection<SocialTarget> = if (isEditing) selectedTargets.filter { it !in post!!.targets } else selectedTargets
		val cancelledTimes = if (isEditing) post!!.times.filter { it !in scheduledTimeDates } else emptyList()
		val keptTimes = if (isEditing) post!!.times.filter { it in scheduledTimeDates } else emptyList()

		if (isEditing)
			// When editing, only the times that were not already scheduled count as new.
			scheduledTimeDates = scheduledTimeDates.filter { it !in previousTimes }

		// Example: editing A and B, removing B and keeping the time. B's ids are deleted, and A's
		// ids are edited only if the text changed or regeneration was asked for.
		if (addedTargets.isEmpty() && scheduledTimeDates.isEmpty()) {
			if (cancelledTargets.isNotEmpty() || cancelledTimes.isNotEmpty()) {
				pendingRequests += 1
				scheduleDelete(post!!.postIds.filter { it.key.first in cancelledTargets || it.key.second in cancelledTimes }.values, null)
			}

			if (keptTargets.isNotEmpty() || keptTimes.isNotEmpty()) {
				val postsToEdit = post!!.postIds.filter { it.key.first in keptTargets || it.key.second in keptTimes }.values
				val post = post!!
				val previewItem = project.pages.firstOrNull { it.id == post.designId }

				// Nothing to edit: the main slot is released at once. If a delete is still
				// pending, the count stays at 1 and its callback finishes the screen.
				if (!regenerateImage && caption == post.caption && link == post.link && text == post.text) {
					synchronized(this) {
						pendingRequests -= 1

						if (pendingRequests < 1)
							isSubmitting = false
					}

					finishScheduling()
					return
				}

				val url = "schedulepost/editpost"
				val jo = JSONObject()
				val ja = JSONArray()

				postsToEdit.forEach {
					ja.put(it)
				}

				jo.put("post_ids", ja)
				jo.put("regenerate_image", if (regenerateImage) "1" else "0")

				// edit_data is sent only when some text changed; a regenerate-only edit carries
				// just post_ids and regenerate_image.
				if (caption != post.caption || link != post.link || text != post.text) {
					val editData = JSONObject()
					val additionalData = JSONObject()

					// Caption and link are left out when empty, while text is always sent, even
					// empty.
					if (caption.isNotEmpty())
						additionalData.put("caption", caption)

					if (link.isNotEmpty())
						additionalData.put("link", link)

					additionalData.put("text", text)

					// previewItem is found by the post's designId; its size is sent keyed by page
					// id, converted from the page unit by convertToPx.
					if (previewItem != null) {
						val imageDimensions = JSONObject().apply {
							for (page in listOf(previewItem)) {
								put(page.id.toString(), JSONObject().apply {
									put("width", convertToPx(page.unit, page.width.toFloat()))
									put("height", convertToPx(page.unit, page.height.toFloat()))
								})
							}
						}

						additionalData.put("design_dimensions", imageDimensions)
					}

					jo.put("edit_data", editData.put("additional_data", additionalData))
				}

				FirestarterK<Any>(this, url, jo.toJsonBody()) { result ->
					if (result.status == 200)
						isSubmitting = false

					synchronized(this) {
						pendingRequests -= 1
					}

					finishScheduling()
				}
				return
			}

			// Reached when nothing was kept, for example all targets removed: the delete above
			// holds the count until its callback. For a new post with no targets or times, the
			// count drops to 0 while isSubmitting is still true, so the screen stays open.
			pendingRequests -= 1
			finishScheduling()
		} else {
			// Without a chosen page nothing can be created, so the submit ends with isSubmitting
			// still true and the screen stays open.
			if (selectedIndex < 0) {
				pendingRequests -= 1
				finishScheduling()
				return
			}

			// Kept pairs are deleted too, because the create request below sends them again with
			// all selected targets and times; for new posts these lists are empty.
			if (cancelledTargets.isNotEmpty() || keptTargets.isNotEmpty() || cancelledTimes.isNotEmpty() || keptTimes.isNotEmpty()) {
				pendingRequests += 1
				scheduleDelete(post!!.postIds.filter {
					it.key.first in cancelledTargets || it.key.first in keptTargets || it.key.second in cancelledTimes || it.key.second in keptTimes
				}.values, null)
			}

			Analytics.logEvent("Scheduled new post", mapOf("targets" to selectedTargets.size.toString()))
			val item = project.pages[selectedIndex]

			val url = "schedulepost/"
			val jo = JSONObject()
			jo.put("project_id", item.projectId)
			jo.put("design_id", item.id)

			// Times use DateSerialization.dateFormat, the same format used for saved state and the
			// times screen.
			jo.put("schedule_times", JSONArray().apply {
				scheduledTimes.forEach {
					put(DateSerialization.dateFormat.format(it.time))
				}
			})
			// Each target sends its network type, its id when non-empty and its token with an
			// optional secret. It also carries additional data: caption, link, text, page size,
			// post_to_page, and the board matching its id when one is stored.
			jo.put("targets", JSONArray().apply {
				selectedTargets.forEach {
					put(JSONObject().apply {
						put("social_network_type", it.app.serializedName())

						if (it.id.isNotEmpty())
							put("social_network_id", it.id)

						if (!it.accessToken.isNullOrEmpty()) {
							put("access_token", JSONObject().apply {
								put("token", it.accessToken)

								if (it.secret != null)
									put("secret", it.secret)
							})
						}

						val additionalData = JSONObject()

						if (caption.isNotEmpty())
							additionalData.put("caption", caption)

						if (link.isNotEmpty())
							additionalData.put("link", link)

						additionalData.put("text", text)

						val imageDimensions = JSONObject().apply {
							for (page in listOf(item)) {
								put(page.id.toString(), JSONObject().apply {
									put("width", convertToPx(page.unit, page.width.toFloat()))
									put("height", convertToPx(page.unit, page.height.toFloat()))
								})
							}
						}

						additionalData.put("design_dimensions", imageDimensions)
						additionalData.put("post_to_page", if (it.isPage) "1" else "0")

						// Inside run, id and name are the board's, not the target's.
						boards.firstOrNull { board -> board.targetId == it.id }?.run {
							additionalData.put("board_id", id)
							additionalData.put("board_name", name)
						}

						put("additional_data", additionalData)
					})
				}
			})

			FirestarterK<Any>(this, url, jo.toJsonBody()) { result ->
				if (result.status == 200)
					isSubmitting = false

				synchronized(this) {
					pendingRequests -= 1
				}

				finishScheduling()
			}
		}
	}

	/**
	 * The picker receives the target as JSON; its choice comes back as a cmdBoardSelected event.
	 */
	fun showBoardPicker(target: SocialTarget) {
		val fragment = DialogScreen.BOARD_PICKER.create()
		fragment.setArgument(target.toJson())
		showDialog(fragment, false)
	}

	/**
	 * Keeps isProcessing in step with the progress dialog so repeated taps are ignored while it
	 * shows.
	 */
	override fun setLoadingVisibility(visibility: Int) {
		isProcessing = visibility == View.VISIBLE

		if (isProcessing)
			showProgress(R.string.processing)
		else
			dismissProgress2()
	}

	/**
	 * The empty add cell needs one column. Otherwise integer division of the portrait width: 360
	 * gives (360 - 24) / 56 = 6 columns.
	 */
	override val spanCount get() = if (isEmpty) 1 else (portraitSize.x - 24) / 56

	/**
	 * The title follows the mode before the base layout is built. Field text is copied from the
	 * post only on a fresh start, so restored input is kept. A post opened for viewing gets
	 * disabled fields, its time and status, and a duplicate button instead of submit.
	 */
	override fun onCreateView(savedInstanceState: Bundle?) {
		if (post != null)
			// Replaces the intent's index with the page matching the post's designId, -1 when none
			// matches.
			selectedIndex = project.pages.indexOfFirst { it.id == post!!.designId }

		when {
			post == null -> setTitle(R.string.new_post)
			isEditing -> setTitle(R.string.edit_post)
			isDuplicating -> setTitle(R.string.action_duplicate)
			else -> title = null
		}

		super.onCreateView(savedInstanceState)
		initRecyclerView()
		scheduler.socialAccountList.set(recyclerView)
		scheduler.button.schedulePost.set(bSubmit)
		scheduler.button.applyChanges.set(bApply)
		scheduler.textField.text.set(etText)
		scheduler.textField.board.set(etBoard)
		scheduler.textField.link.set(etLink)
		scheduler.textField.caption.set(etCaption)
		scheduler.button.clearCaption.set(bClearCaption)

		// Check if required parameters are missing or if the visuals are non-existent
		if (project.encodedId.isEmpty() || project.pages.isEmpty() || !Cache.isLoaded) {
			finish()
			return
		}

		sv.setOnApplyWindowInsets {
			(clPreview.layoutParams as ViewGroup.MarginLayoutParams).topMargin = -it.systemWindowInsetTop
			clPreview.requestLayout()

			applyTopInset(it.systemWindowInsetTop)
		}

		post?.let { post ->
			if (savedInstanceState == null) {
				etText.setText(post.text)
				etCaption.setText(post.caption)

				// Unless editing, show the link only if a Pinterest target is selected
				if (!isEditing) {
					val selectedTargets = post.targets
					if (selectedTargets.any { isPinterest(it.app) })
						etLink.setText(post.link)
				} else
					etLink.setText(post.link)

				etBoard.setText(post.boards.firstOrNull()?.name)
			}

			// Disallow editing if neither editing nor duplicating
			if (!isEditing && !isDuplicating) {
				etText.isEnabled = false
				etCaption.isEnabled = false
				etLink.isEnabled = false
				etBoard.isEnabled = false
				tvTime.run {
					text = post.formattedTime
					visibility = View.VISIBLE
				}

				if (post.isPublished) llSuccess.visibility = View.VISIBLE
				else llFailure.visibility = View.VISIBLE
			}
		}

		if (selectedIndex < 0) {
			tvMessage.visibility = View.VISIBLE
			updatePreviewLayout(true)
		} else
			isPostTimeLate = isEditing && !regenerateImage && post!!.generatedAt < project.pages[selectedIndex].lastMod

		loadPreview(true)

		etText.onTextChanged { updateCharacterCount(it.toString()) }
		etLink.onTextChanged { updateCharacterCount() }
		// The single board field opens the picker for the first selected Pinterest target and
		// consumes every touch.
		etBoard.setOnTouchListener { _, event ->
			if (event.action == MotionEvent.ACTION_UP)
				selectedTargets.firstOrNull { isPinterest(it.app) }?.let { showBoardPicker(it) }
			true
		}
		bClearCaption.setOnClickListener {
			etCaption.setText("")
		}

		bApply.setTooltip(R.string.apply)
		// After this isPreviewStale is false, so loadPreview switches to the full-width page
		// preview and the menu is rebuilt without the apply item.
		bApply.setOnClickListener {
			regenerateImage = true
			loadPreview(true)
			invalidateOptionsMenu()
		}

		bSubmit.setTooltip(R.string.schedule_post)
		bSubmit.setOnClickListener {
			// A running request, an offline warning or an exceeded limit each stops the submit,
			// checked in that order.
			if (!isProcessing && !warnIfOffline() && !updateCharacterCount())
				submitSchedule(etCaption.textValue(), etLink.textValue(), etText.textValue())
		}

		// The duplicate button starts a new instance with the same extras plus "DUPLICATING"; this
		// screen stays open, and the return skips showing submit.
		if (post != null && !isDuplicating && !isEditing) {
			bDuplicate.run {
				show()
				setTooltip(R.string.action_duplicate)
				setOnClickListener {
					startActivity(
						Intent(this@SchedulePostActivity, SchedulePostActivity::class.java)
							.putExtras(intent)
							.putExtra("DUPLICATING", true)
					)
				}
			}
			return
		}

		bSubmit.show()
	}

	/**
	 * View types come from getItemViewType: 2 is the empty add cell, 1 the trailing add cell and
	 * anything else a target.
	 */
	override fun createDefaultViewHolder(v: View, viewType: Int) = when (viewType) {
		2 -> EmptyAddViewHolder(v)
		1 -> AddViewHolder(v)
		else -> ViewHolder(v)
	}

	/**
	 * A copy of the selection, without the add placeholder that the grid items may hold.
	 */
	override val itemsCopy: List<SocialTarget> get() = selectedTargets.toMutableList()

	/**
	 * Example, editing with three targets: four items, positions 0 to 2 are type 0 and position 3
	 * is the add cell. In view mode every position is type 0.
	 */
	override fun getItemViewType(position: Int) = when {
		isEmpty -> 2
		post != null && !isDuplicating && !isEditing || position != items.lastIndex -> 0
		else -> 1
	}

	/**
	 * A grid holding only the add placeholder counts as empty, so it shows as the single empty add
	 * cell.
	 */
	override val isEmpty: Boolean
		get() = super.isEmpty || items.size == 1 && items[0].app == App.THIS

	/**
	 * In view mode a tap only shows the name. Otherwise any cell opens the picker with the post
	 * and current selection under request code 9104.
	 */
	override fun onItemClick(v: View, position: Int) {
		val post = post

		if (post != null && !isDuplicating && !isEditing)
			v.showTipText(items[position].name)
		else {
			startActivityForResult(
				Intent(this, SocialTargetPickerActivity::class.java)
					.putExtra("item", post?.toJson())
					.putExtra("TARGETS", selectedTargets.toTypedJson(object : TypeToken<Set<SocialTarget>>() {})),
				9104
			)
		}
	}

	/** Signs in again to [app]'s network: opens the targets picker, where the network's sign-in runs. */
	fun signInWithDefaults(app: App) = startActivityForResult(
		Intent(this, SocialTargetPickerActivity::class.java)
			.putExtra("TARGETS", selectedTargets.toTypedJson(object : TypeToken<Set<SocialTarget>>() {})),
		9104
	)

	/**
	 * A 9104 result is handled here and returns before the base, Facebook and event handling. A
	 * TARGETS extra alone decides, without checking resultCode. Example: selection A and B, picker
	 * returns A; nothing is new, so B leaves excludedTargets.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == 9104) {
			val selectedNetworks = data?.getJsonExtra("TARGETS", object : TypeToken<Set<SocialTarget>>() {})

			if (selectedNetworks != null) {
				if ((selectedNetworks - selectedTargets).isNotEmpty()) {
					excludedTargets = null

					if (isPreviewStale())
						updatePreviewLayout(false)
				} else
					excludedTargets?.removeAll(selectedTargets - selectedNetworks)

				selectedTargets.clear()
				selectedTargets.addAll(selectedNetworks)

				setCachedItems(selectedNetworks)
			}
			return
		}

		// Other results go to the base class, then the Facebook callback manager, then out as a
		// cmdSchedulerOnActivityResult event.
		super.onActivityResult(requestCode, resultCode, data)
		onFacebookActivityResult(callbackManager, requestCode, resultCode, data)

		Event("cmdSchedulerOnActivityResult", "", requestCode, null, resultCode, data).post(0)
	}

	/**
	 * All state is set before super.onCreate. Saved state wins; a non-duplicated post supplies its
	 * own data; new and duplicated posts get defaults.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		val project: Project? = intent.extras?.optJson("argProject", object : TypeToken<Project>() {})
		this.project = project ?: Project()
		post = intent.extras?.optJson("item", object : TypeToken<ScheduledPost>() {})
		selectedIndex = intent.getIntExtra("index", -1)
		isDuplicating = savedInstanceState?.getBoolean("DUPLICATING") ?: intent.getBooleanExtra("DUPLICATING", false)
		// Editing needs an existing post that is neither published nor failed.
		isEditing = !isDuplicating && post?.isPublished == false && post?.isFailed == false
		regenerateImage = savedInstanceState?.getBoolean("USE_NEW_VERSION", regenerateImage) ?: regenerateImage

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("BOARDS"))
				boards += savedInstanceState.optJson("BOARDS", object : TypeToken<List<ScheduledPost.Board>>() {}).orEmpty()

			if (savedInstanceState.containsKey("TARGETS")) {
				val selectedItems = savedInstanceState.optJson("TARGETS", object : TypeToken<Set<SocialTarget>>() {})
				selectedTargets += selectedItems.orEmpty()
			}

			if (savedInstanceState.containsKey("TIMES")) {
				// "TIMES" is always saved, so it is parsed back with the same date format.
				scheduledTimes += savedInstanceState.getStringArray("TIMES")!!.map {
					Calendar.getInstance().apply {
						time = DateSerialization.dateFormat.parse(it)!!
					}
				}
			}
		} else if (post != null && !isDuplicating) {
			// Targets are copied when editing, or when canScheduleToMultipleAccounts allows it;
			// times only when editing.
			if (isEditing || canScheduleToMultipleAccounts()) {
				selectedTargets.addAll(post!!.targets)

				if (isEditing) {
					scheduledTimes += post!!.times.map {
						Calendar.getInstance().apply {
							time = it
						}
					}
				}

				// Populate the boards that match the selected targets
				boards += post!!.boards.filter { board ->
					selectedTargets.any { it.id == board.targetId }
				}
			}
		} else {
			// Now plus 20 minutes, rounded by roundToSlot. Duplicated times not after this cut-off
			// are dropped: at 10:00, a copied 10:10 time is left out.
			val now = Calendar.getInstance()
			now.add(Calendar.MINUTE, 20)
			ScheduledPost.roundToSlot(now)
			val nowDate = now.time

			val previewItem = this.project.pages.getOrNull(intent.getIntExtra("index", -1))
				?: this.project.pages.firstOrNull { design -> post?.let { design.id == it.designId } == true }

			if (isDuplicating && post != null) {
				selectedTargets.addAll(post!!.targets)
				scheduledTimes += post!!.times.filter { it.after(nowDate) }.map {
					Calendar.getInstance().apply {
						time = it
					}
				}
			} else {
				// A new post preselects every connected target of one app. That app is found by
				// its name appearing in the page's provider name, or by its serviceKey containing
				// the provider's integration key, with "_fb_" falling back to Facebook.
				val providerName = if (usesBrandSource())
					previewItem?.source
				else
					previewItem?.getFormatName(this.project, false)
				val appKey = if (providerName != null)
					Cache.integrations.firstOrNull { it.source == providerName }?.appKey
				else
					null

				val app = if (providerName != null) {
					App.values().toList().firstOrNull {
						providerName.contains(it.name, true) || appKey != null && it.serviceKey.contains(appKey, true)
					} ?: if (providerName.contains("_fb_", true)) App.FACEBOOK else null
				} else
					null

				if (app != null)
					selectedTargets.addAll(getConnectedTargets().filter { it.app == app })
			}

			post?.let { post ->
				// Populate the boards
				boards += post.boards.filter { board ->
					selectedTargets.any { it.id == board.targetId }
				}
			}

			date = intent.getSerializableExtra("DATE").let { it as? LocalDate ?: (it as? Date)?.let { d -> Instant.ofEpochMilli(d.time).atZone(ZoneId.systemDefault()).toLocalDate() } }
		}

		super.onCreate(savedInstanceState)

		(collapsingToolbar as? CollapsingToolbarLayoutWithScrimListener)?.setScrimListener {
			setLightStatusBar(!it)
		}

		// Only on a fresh start of a new, edited or duplicated post is the times screen created,
		// with the current times, request code 1 and the optional date.
		if (savedInstanceState == null && (post == null || isDuplicating || isEditing)) {
			val fragment = Screen.SCHEDULED_TIMES.create()
			fragment.setRequestCode(1)
			fragment.argumentsOrNew().putStringArray("TIMES", scheduledTimes.map { DateSerialization.dateFormat.format(it.time) }.toTypedArray())

			date?.let {
				fragment.argumentsOrNew().putSerializable("DATE", it)
			}

			replaceScreen(fragment, R.id.container)
		}
	}

	/**
	 * The apply item shows only while the preview is stale and the app bar is collapsed past -4;
	 * onOffsetChanged rebuilds the menu when that changes.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		val result = super.onCreateOptionsMenu(menu)

		menu.findItem(R.id.apply)?.run {
			isVisible = isPreviewStale() && appBarOffset < -4
		}

		return result
	}

	override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
		(currentScreen as? DatePickerDialog.OnDateSetListener)?.onDateSet(view, year, month, day)
	}

	override fun onDestroy() {
		unregisterFacebook(callbackManager)
		super.onDestroy()
	}

	/**
	 * Time events use event.number as an index into scheduledTimes, matching the times screen's
	 * order. A board event updates the stored board, the single field and the row at the target's
	 * index among Pinterest grid items. A page image event reloads the preview only for this
	 * project and page.
	 */
	fun onEventMainThread(event: Event) {
		when (event.command) {
			"cmdScheduledTimeRemoved" -> {
				scheduledTimes.removeAt(event.number)
			}

			"cmdBoardSelected" -> {
				val board = event.data as ScheduledPost.Board

				val boardIndex = boards.indexOfFirst { it.targetId == board.targetId }
				if (boardIndex > -1) {
					boards[boardIndex] = board
				} else {
					boards.add(board)
				}
				etBoard?.setText(board.name)

				llMultipleBoards?.let { additionalBoards ->
					val index = items.filter { it.app == App.PINTEREST }.indexOfFirst { it.id == board.targetId }
					val etAdditionalBoard = additionalBoards.getChildAt(index)?.findViewById<TextView>(R.id.etAdditionalBoard)
					etAdditionalBoard?.text = board.name
				}
			}

			"cmdScheduledTimeAdded" -> {
				scheduledTimes.add(event.number, event.data as Calendar)
			}

			"cmdEditorCloseAndGo" -> {
				finish()
			}

			"cmdScheduledTimeEdited" -> {
				// Copies the millis into the existing Calendar rather than replacing the entry.
				scheduledTimes[event.number].timeInMillis = (event.data as Calendar).timeInMillis
			}

			"cmdOnTheFlyJpegIsNowThere" -> {
				if (event.string == project.encodedId && event.delay == project.pages.getOrNull(selectedIndex)?.id)
					loadPreview(refresh = event.flag == false)
			}

			else -> handleEvent(this, event)
		}
	}

	override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
		// Checked before storing the new offset, so it is true only when the offset crosses -4.
		// Example: -2 to -10 hides Apply and shows the menu item.
		val needsMenuRefresh = isPreviewStale() && (appBarOffset < -4) != (verticalOffset < -4)
		appBarOffset = verticalOffset

		activeScreen()?.onOffsetChanged(appBarLayout, verticalOffset)

		if (needsMenuRefresh) {
			if (verticalOffset < -4) {
				bApply.hide()
			} else
				bApply.show()

			invalidateOptionsMenu()
		}
	}

	override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
		R.id.apply -> bApply.callOnClick()
		R.id.delete -> {
			if (!isProcessing && !warnIfOffline()) {
				setLoadingVisibility(View.VISIBLE)

				// Deletes every id of the post. On success, cached posts sharing any id are
				// removed before finishing. On failure the error shows only when dismissProgress2
				// returns true. Either way actions are re-enabled.
				scheduleDelete(post!!.postIds.values) { success ->
					if (success) {
						Cache.scheduledPosts?.removeAll { cached -> cached.postIds.values.any { id -> id in post!!.postIds.values } }
						toast(R.string.finished)
						Event("cmdPostDeleted", post).post(0)
						finish()
					} else if (dismissProgress2()) {
						showRequestError()
					}

					isProcessing = false
				}
			}

			true
		}
		else -> super.onOptionsItemSelected(item)
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		// Boards and targets are written only when non-empty, which is why onCreate checks
		// containsKey; times and both flags are always written.
		if (boards.isNotEmpty())
			outState.putJson("BOARDS", boards, object : TypeToken<List<ScheduledPost.Board>>() {})

		if (selectedTargets.isNotEmpty())
			outState.putJson("TARGETS", selectedTargets, object : TypeToken<Set<SocialTarget>>() {})

		outState.putStringArray("TIMES", scheduledTimes.map { DateSerialization.dateFormat.format(it.time) }.toTypedArray())
		outState.putBoolean("USE_NEW_VERSION", regenerateImage)
		outState.putBoolean("DUPLICATING", isDuplicating)
	}

	override fun onTimeSet(view: TimePicker, hour: Int, minute: Int) {
		(currentScreen as? TimePickerDialog.OnTimeSetListener)?.onTimeSet(view, hour, minute)
	}

	override fun onTargetRemoved(target: SocialTarget) {
		onTargetsRemoved(listOf(target))
	}

	override fun isPaginationEnabled() = false

	override fun isSwipeRefreshDisabled() = true

	override fun hasCollapsingToolbar() = true

	override val layoutId get() = R.layout.activity_schedule_post

	override fun hasFixedItems() = true

	override fun getItemLayoutId(itemViewType: Int) = when (itemViewType) {
		2 -> R.layout.item_social_page_add_empty
		1 -> R.layout.item_social_page_add
		else -> R.layout.item_social_page
	}

	/**
	 * The list is never loaded from the network; its items come only from selectedTargets through
	 * setCachedItems.
	 */
	override fun refreshFromNetwork() {}

	/** The list loads the selected accounts again on resuming: they are shown as setCachedItems shows them. */
	override fun onResume() {
		super.onResume()
		setCachedItems(selectedTargets)
	}

	companion object {
		const val DEFAULT_VALUE = 0

		fun isUnsupportedLinkedInCompanyPage(target: SocialTarget) = target.app == App.LINKEDIN && target.isPage

		/**
		 * Only LinkedIn page targets count as unsupported.
		 */
		@JvmStatic
		fun isUnsupported(target: SocialTarget) = isUnsupportedLinkedInCompanyPage(target)
	}
}
