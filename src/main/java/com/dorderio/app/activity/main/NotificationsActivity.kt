package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.core.openUrl
import app.network.NetworkResult
import com.dorderio.app.Dorderio
import com.dorderio.app.model.NotificationListType
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.CheckForNewNotificationsCallback
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.fromJson
import com.dorderio.invitations.R
import org.json.JSONObject

/**
 * The notifications inbox (toolbar bell, "notifs" push): lists the user's notifications from the
 * backend; one with a url opens it. Opening the inbox clears the badge.
 */
class NotificationsActivity : ToolbarActivity() {

    private val items = mutableListOf<NotificationListType.Item>()

    override val layoutId: Int
        get() = R.layout.activity_list_with_refresh_button

    override fun onCreateView(savedInstanceState: Bundle?) {
        setTitle(R.string.notifications)

        findViewById<RecyclerView>(R.id.rv)!!.apply {
            layoutManager = LinearLayoutManager(this@NotificationsActivity)
            adapter = Adapter()
        }
        findViewById<SwipeRefreshLayout>(R.id.srl)!!.setOnRefreshListener { refresh() }
        findViewById<View>(R.id.bRefresh)!!.setOnClickListener { refresh() }

        refresh()
    }

    fun refresh() {
        setProgressVisibility(View.VISIBLE)
        FirestarterK<JSONObject>(this, "notifications") { result -> onNotificationsLoaded(result) }
    }

    private fun onNotificationsLoaded(result: NetworkResult<JSONObject>) {
        setProgressVisibility(View.GONE)
        findViewById<SwipeRefreshLayout>(R.id.srl)?.isRefreshing = false

        val list = result.result?.optJSONArray("notifications")?.toString()?.fromJson(NotificationListType())
        findViewById<View>(R.id.bRefresh)?.visibility = if (list == null) View.VISIBLE else View.GONE
        if (list == null) {
            showRequestError(this)
            return
        }

        // Import statuses among them are handled as the background check does
        CheckForNewNotificationsCallback(null, this).invoke(result)
        Dorderio.badgeCount = 0

        items.clear()
        items.addAll(list)
        findViewById<RecyclerView>(R.id.rv)?.adapter?.notifyDataSetChanged()
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            holder.itemView.findViewById<TextView>(android.R.id.text1)!!.text = item.type
            holder.itemView.findViewById<TextView>(android.R.id.text2)!!.text = item.status
            holder.itemView.setOnClickListener { item.url?.let { openUrl(this@NotificationsActivity, it) } }
        }
    }
}
