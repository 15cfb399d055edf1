/*
 * Binds the holder's item view at a given position through the schedule.
 */
package com.dorderio.app.fragments

private class BindViewHolderItem(val schedule: Schedule, val holder: Schedule.ViewHolder) : (Int) -> Unit {
    override fun invoke(position: Int) = schedule.bindItemView(holder.itemView, position)
}
