/*
 * Turns one scheduled-post JSON object into a ScheduledPost, or null if any required field is
 * missing or malformed. The post's account is matched against the known targets by string form,
 * else built from the raw network fields. Time, size and board come from the top level and
 * additional_data, and every failure is logged and swallowed so callers can drop bad entries.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Size
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.toUpperCaseUs
import app.model.ScheduledPost
import app.model.SocialAccount
import org.json.JSONObject
import app.core.logError

class ScheduledPostParser(private val socialTargets: List<SocialAccount>) : (JSONObject) -> ScheduledPost? {

    override fun invoke(it: JSONObject): ScheduledPost? {
        return try {
            val id = it.getString("id")
            val designId = it.getLong("design_id")
            val networkType = it.getString("social_network_type").toUpperCaseUs()
            val networkId = it.optStringOrNull("social_network_id").orEmpty()
            // Accounts match when their toString equals "TYPE id", for example "TWITTER 123"; a
            // missing network id leaves "TWITTER ".
            val target = "$networkType $networkId"
            val account =
                    socialTargets.firstOrNull { "$it" == target } ?:
                    SocialAccount(
                            network = App.valueOf(networkType),
                            id = networkId,
                            name = networkId,
                            picture = ""
                    )
            // A null parse result throws here and is caught below, yielding null.
            val time = DateSerialization.dateFormat.parse(it.getString("schedule_time"))!!
            val data = it.getJSONObject("additional_data")
            // Size is looked up by design id, e.g. design 42 needs design_dimensions["42"], and is
            // dropped unless both sides are positive.
            val size =
                    data.optJSONObject("design_dimensions")?.let { dimensions ->
                        dimensions.optJSONObject(designId.toString())?.let { sizeData ->
                            Size(sizeData.optInt("width"), sizeData.optInt("height")).takeIf { size -> size.width > 0f && size.height > 0f }
                        }
                    }
            // The board name falls back to the board id when absent.
            val board = data.optStringOrNull("board_id")?.let { boardId ->
                ScheduledPost.Board(boardId, data.optString("board_name", boardId), networkId)
            }

            ScheduledPost(
                    mutableMapOf(account to time to id),
                    mutableSetOf(account),
                    mutableSetOf(time),
                    if (board != null) mutableSetOf(board) else mutableSetOf(),
                    data.optString("link"),
                    data.optString("caption"),
                    data.optString("text"),
                    it.optLong("modified_at"),
                    it.getString("post_image"),
                    it.getString("project_id"),
                    designId,
                    size,
                    it.optInt("posted") == 1,
                    it.optInt("posted") == 2
            )
        } catch (e: Throwable) {
            logError(e)
            null
        }
    }
}
