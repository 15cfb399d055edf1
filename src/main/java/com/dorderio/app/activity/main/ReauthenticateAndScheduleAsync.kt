package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ReauthenticateAndScheduleAsync(
    private val twitterTargetsWithSession: Set<SocialTarget>,
    private val scheduler: SchedulePostActivity,
    private val caption: String?,
    private val link: String?,
    private val text: String?
) : (AnkoAsyncContext<SchedulePostActivity>) -> Unit {
    /**
     * Runs in an AsyncContext; all dialog and scheduling work goes through uiThread.
     */
    override fun invoke(p1: AnkoAsyncContext<SchedulePostActivity>) {
        // Steps through the Twitter targets while the progress dialog is showing, stopping once it is gone
        twitterTargetsWithSession.forEachIndexed { i, target ->
            if (scheduler.isProgressShowing()) {
                p1.uiThread(
                    ReauthenticateTargetDialog(
                        target,
                        i
                    )
                )
                // every target is expected to carry a session id
                target.userId!!.toLong()
            } else {
                // A dismissed progress dialog cancels the run: clear isProcessing and skip
                // scheduling entirely.
                scheduler.isProcessing = false
                return
            }
        }

        // Reached only when every target was handled while the dialog stayed visible.
        p1.uiThread(ScheduleAfterAuth(scheduler, caption, link, text))
    }
}
