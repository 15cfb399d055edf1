/*
 * Carries a command name and optional payload fields to subscribers through the default EventBus.
 * Every constructor runs the primary one, so creating an event logs its command to Analytics,
 * except for three progress commands. Calling post() then sends this same instance, either at once
 * or after a delay.
 */
package com.dorderio.app.model

import app.callbacks2.Analytics
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.core.base.runAfterDelay
import de.greenrobot.event.EventBus

class Event(val command: String,
            var string: String = "",
            var number: Int = 0,
            var text: String? = null,
            var data: Any? = null,
            var extra: Any? = null,
            var project: Project? = null,
            var media: Media? = null,
            var flow: MediaPickingFlow? = null,
            var flag: Boolean? = null,
            var delay: Long? = null) {

    init {
        // Progress updates are left out of the debug log, so only the other commands are recorded.
        if (command != "cmdPhotoUploadProgressUpdate" && command != "cmdPdfConvertProgress" && command != "cmdPdfImportProgress")
            Analytics.logDebug("Creating event, probably about to post: $command", "#FF5733")
    }

    constructor(cmd: String): this(cmd, "")
    constructor(cmd: String, string: String): this(cmd, string, 0)
    /**
     * The named arguments pick the primary constructor and leave string empty.
     */
    constructor(cmd: String, number: Int): this(cmd, number = number, data = null)
    /**
     * Only data is filled; string stays empty and number stays 0.
     */
    constructor(cmd: String, data: Any?): this(cmd, data = data, string = "")
    /** [consume]: the receivers handle only this event, not the ones it would lead to (held in flag). */
    constructor(cmd: String, string: String, consume: Boolean): this(cmd, string, flag = consume)
    /**
     * sender is set after the primary constructor and its logging have run, so it is still null
     * inside init.
     */
    constructor(cmd: String, data: Any?, extraData: Any?, sender: Any?): this(cmd, data = data, extra = extraData) {
        this.sender = sender
    }

    /** What posted the event, for handlers that tell their own posts apart. */
    var sender: Any? = null

    fun post(delay: Long = 0) {
        // A delay of zero or less posts right away on the calling thread; a positive delay hands
        // the post to runAfterDelay.
        if (delay > 0L)
            runAfterDelay(delay) {
                EventBus.getDefault().post(this)
            }
        else
            EventBus.getDefault().post(this)
    }
}
