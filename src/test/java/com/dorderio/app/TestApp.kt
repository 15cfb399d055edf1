package com.dorderio.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import backend.LocalBackend
import backend.long
import backend.Store
import backend.membershipOf
import backend.obj
import backend.session
import backend.str
import backend.token
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.fragments.UserProjects
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.invitations.R
import com.dorderio.app.utilities.processJsonResponse
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The local backend (stubs/backend) for a test, with the app pointed at it (`dorderio.backend`):
 * `@get:Rule val backend = Backend()`, or `@ClassRule` on a companion's `@JvmField` for one backend
 * for all the tests of a class.
 */
class Backend : ExternalResource() {
    private lateinit var server: LocalBackend
    val store: Store get() = server.store
    val url: String get() = server.url

    public override fun before() {
        server = LocalBackend.start()
        System.setProperty("dorderio.backend", server.url)
    }

    public override fun after() = server.stop()

    /**
     * Adds a user to the backend, a member of company 1, and signs the app in as it does with the
     * login answer. [fields] stand over the defaults (e-mail, first name, hash, ...); [password],
     * when given, is the user's password, which the app keeps as it keeps an e-mail sign-in's.
     */
    fun signIn(vararg fields: Pair<String, Any?>, password: String? = null): JsonObject {
        val user = synchronized(store) {
            val user = store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "hash" to token(), "validated" to true,
                "roles" to listOf("ROLE_USER"), "credit" to 0, "details" to JsonArray(), *fields))
            password?.let { user.addProperty("password", com.dorderio.app.utilities.hashPassword(it)) }
            store.memberships.add(membershipOf(1, user, "member"))
            user
        }
        val session = JSONObject(synchronized(store) { store.session(user) }.toString())
        RuntimeEnvironment.getApplication().processJsonResponse(session, password?.let { com.dorderio.app.utilities.hashPassword(it) })
        return user
    }

    /** A design of [user] in the backend, with [pages] pages of the Invitation format. */
    fun design(user: JsonObject, name: String, pages: Int = 1): JsonObject = synchronized(store) {
        val now = System.currentTimeMillis()
        store.designs.add(obj("company" to 1, "created_by_id" to user.long("id"), "name" to name, "description" to "", "encoded_id" to token().take(12),
            "is_public" to false, "is_team_shared" to false, "is_sharable" to true, "permissions" to JsonArray(), "format" to 21, "template" to -1,
            "folder" to null, "created_at" to now, "updated_at" to now, "master_bucket" to "", "viewer_url" to "",
            "pages" to List(pages) { obj("id" to store.nextId(), "width" to 5, "height" to 7, "unit" to "in", "format_id" to "21", "content" to "<svg/>") }))
            .also { design ->
                design.addProperty("master_bucket", backend.MASTER_BUCKET)
                design.getAsJsonArray("pages").forEach { it.asJsonObject.addProperty("project_id", design.str("encoded_id")) }
            }
    }
}

/**
 * Runs the main looper, its clock moving 50 ms a step, while the app's network calls come back,
 * until [value] gives something other than null or false; fails after 15 s, naming [what].
 */
fun <T> waitFor(what: String = "the condition", value: () -> T?): T {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        value()?.takeIf { it != false }?.let { return it }
        check(System.currentTimeMillis() < end) { "Timed out waiting for: $what" }
        Thread.sleep(20)
    }
}

/** Runs the main looper for [millis] of real and looper time, for work that is not awaited. */
fun settle(millis: Long = 500) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** The shown views of [activity] that show [text] (case ignored). */
fun shownWithText(activity: Activity, text: String): List<TextView> {
    fun find(v: View): List<TextView> = if (v is TextView && v.isShown && v.text.toString().equals(text, true)) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } }.orEmpty()
    return find(activity.window.decorView)
}

/** Clicks the shown text [text] (case ignored), or the clickable view around it; false when none shows it. */
fun clickText(activity: Activity, text: String): Boolean {
    var view: View = shownWithText(activity, text).firstOrNull() ?: return false
    while (!view.isClickable && view.parent is View) view = view.parent as View
    view.performClick()
    return true
}

/** Clicks the entry [title] of the popup menu shown last (an androidx PopupMenu, as the app's menus are). */
fun clickPopupMenuItem(title: String) {
    fun list(v: View): android.widget.ListView? = v as? android.widget.ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
    val menu = list(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
    val index = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as android.view.MenuItem).title.toString() == title }
    menu.performItemClick(null, index, menu.adapter.getItemId(index))
}

/** The fragments of [activity], nested ones included. */
fun allFragments(activity: FragmentActivity): List<Fragment> {
    fun all(list: List<Fragment>): List<Fragment> = list.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
    return all(activity.supportFragmentManager.fragments)
}

/** The rows that [list] lays out in a window of 1080 x 1920: its child views, as a user sees them. */
fun laidOutRows(list: androidx.recyclerview.widget.RecyclerView): List<View> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/**
 * Scheduling as [user] finds it when they may schedule: the service's settings as the app fetches
 * them (which networks take posts), and a plan that unlocks scheduling, which the backend holds for
 * them (bought elsewhere: the store here never sells one) and the app has read.
 */
/**
 * Ann's Facebook account, whose album "Holidays" holds the photo "Beach" at https://s3.amazonaws.com/fb/beach.jpg,
 * signed in with the photos permission as the SDK's sign-in leaves it; the token is dropped after [block].
 */
fun Backend.withFacebookPhoto(block: () -> Unit) {
    val account = synchronized(store) {
        store.socialAccounts.add(obj("network" to "facebook", "first_name" to "Ann", "access_token" to "fb-token",
            "albums" to listOf(obj("id" to "a1", "name" to "Holidays", "cover" to "https://s3.amazonaws.com/fb/cover.jpg",
                "photos" to listOf(obj("id" to "p1", "name" to "Beach", "created_time" to "2020-01-01T10:00:00+0000",
                    "source" to "https://s3.amazonaws.com/fb/beach.jpg", "width" to 800, "height" to 600))))))
    }
    com.facebook.AccessToken.setCurrentAccessToken(com.facebook.AccessToken("fb-token", com.facebook.FacebookSdk.getApplicationId(),
        account.get("id").asString, listOf("public_profile", "user_photos"), null, null, null, null, null, null))
    try {
        block()
    } finally {
        com.facebook.AccessToken.setCurrentAccessToken(null)
    }
}

fun Backend.unlockScheduling(user: JsonObject) {
    com.dorderio.app.Dorderio.applyConfig(JSONObject(java.net.URL(url + "config/config_android.json").readText()))
    synchronized(store) { user.add("plans_expiration", obj("pro" to "2099-01-01 00:00:00")) }
    com.dorderio.app.utilities.currentUserPrefs.edit().putLong("prefsKeySubscriptionExpiration", 4_070_908_800_000L).commit()
}

/**
 * Opens [url] as the device's browser or a web page in the app does, at this backend (the host it
 * names in X-Original-Host), with the cookies of [user]'s session when given: gives where a
 * redirect leads (so a network's sign-in page hands back its code), else [url].
 */
fun Backend.browse(url: String, user: JsonObject? = null): String {
    val uri = java.net.URI(url)
    val connection = java.net.URL(this.url + uri.rawPath.trimStart('/') + (uri.rawQuery?.let { "?$it" } ?: "")).openConnection() as java.net.HttpURLConnection
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("X-Original-Host", uri.host)
    user?.let { u ->
        val token = synchronized(store) { store.sessions.entries.last { it.value == u.long("id") }.key }
        connection.setRequestProperty("Cookie", "user_token=$token; user_hash=${u.get("hash").asString}")
    }
    check(connection.responseCode < 400) { "$url answered ${connection.responseCode}" }
    return connection.getHeaderField("Location") ?: url
}

/**
 * A [network] account named [name] that the backend holds for [user], with [fields] over the
 * defaults, connected in the app as its sign-in leaves it (with the account's token).
 */
fun Backend.connect(user: JsonObject, network: com.dorderio.app.utilities.App, name: String, vararg fields: Pair<String, Any?>): app.model.SocialAccount {
    val account = synchronized(store) {
        store.socialAccounts.add(obj("network" to network.name.lowercase(), "username" to name, "user" to user.long("id"), "access_token" to token(),
            "connected_at" to System.currentTimeMillis(), *fields))
    }
    val target = app.model.SocialAccount(network, account.long("id").toString(), name, null, account.get("access_token").asString)
    val targets = com.dorderio.app.utilities.getSocialTargets().apply { add(target) }
    com.dorderio.app.utilities.prefs.edit().putString("prefsKeySocialTargets", com.google.gson.Gson().toJson(targets)).commit()
    return target
}

/** Clicks the text [text] (case ignored) that the latest dialog shows, as [clickText] does in an activity; false when it shows none. */
fun clickTextInDialog(text: String): Boolean {
    val root = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: return false
    root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
    root.layout(0, 0, 1080, root.measuredHeight)
    fun find(v: View): TextView? = if (v is TextView && v.isShown && v.text.toString().equals(text, true)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    var view: View = find(root) ?: return false
    while (!view.isClickable && view.parent is View) view = view.parent as View
    view.performClick()
    return true
}

/** Taps [option] in the options of the first design on the projects tab of the home screen; gives the screen that it starts. */
fun projectOption(option: String): Intent {
    val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    settle()
    home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(BottomTab.PROJECTS.index).performClick()
    val projects = waitFor("the designs listed") { allFragments(home).filterIsInstance<UserProjects>().firstOrNull { it.items.isNotEmpty() } }
    laidOutRows(projects.recyclerView).firstNotNullOf { it.findViewById<View>(R.id.ivProjectMore) }.performClick()
    val options = waitFor("the options") { allFragments(home).filterIsInstance<OptionsDialogFragment<*>>().firstOrNull { it.isResumed } }
    laidOutRows(options.recyclerView).first { it.findViewById<TextView>(R.id.tvTitle).text.toString() == option }.performClick()
    return waitFor("the screen of $option") { shadowOf(home).nextStartedActivity }
}
