// A local replacement of the app's backend, for running and testing the app here; it is not the
// real service. This file: scheduled posts, one row per social account and time. Publishing to
// the social networks is not rebuilt: a post sent now is marked posted. Connecting accounts: Social.kt.
package backend

import com.google.gson.JsonObject

/** The fields the post list can be filtered by. */
private val FILTERS = setOf("project_id", "design_id", "posted")

fun Router.scheduling() {
    get("schedulepost") { r ->
        ok(array(store.posts.filter { p ->
            p.long("user") == r.userId && r.query.filterKeys { it in FILTERS }.all { (key, values) -> p.str(key) == values.first() }
        }.map { post -> post.deepCopy().apply { remove("user") } }))
    }

    post("schedulepost") { r ->
        val body = r.json
        val design = store.design(body.str("project_id"))?.takeIf { store.canEdit(it, r.userId) } ?: return@post error(404, "No such design")
        val page = design.get("pages").objects().firstOrNull { it.long("id") == body.long("design_id") } ?: return@post error(400, "No such page")
        val times = body.getAsJsonArray("schedule_times")?.map { it.asString }.orEmpty()
        val targets = body.get("targets").objects()
        if (times.isEmpty() || targets.isEmpty()) return@post error(400, "A post needs a time and an account")
        val posts = targets.flatMap { target ->
            times.map { time ->
                store.posts.add(obj("user" to r.userId, "project_id" to design.str("encoded_id"), "design_id" to page.long("id"),
                    "post_image" to page.str("thumbnail"), "social_network_type" to target.str("social_network_type"),
                    "social_network_id" to target.str("social_network_id"), "schedule_time" to time, "additional_data" to ((target.get("additional_data") as? JsonObject) ?: JsonObject()),
                    "posted" to 0, "modified_at" to System.currentTimeMillis()))
            }
        }
        ok(array(posts.map { post -> post.deepCopy().apply { remove("user") } }))
    }

    post("schedulepost/editpost") { r ->
        val posts = ownPosts(r) ?: return@post error(404, "No such post")
        val edit = r.json.getAsJsonObject("edit_data") ?: JsonObject()
        posts.forEach { post ->
            edit.str("schedule_time").takeIf { it.isNotEmpty() }?.let { post.addProperty("schedule_time", it) }
            if (edit.has("posted")) post.addProperty("posted", edit.long("posted"))
            edit.getAsJsonObject("additional_data")?.entrySet()?.forEach { (k, v) -> post.getAsJsonObject("additional_data").add(k, v) }
            // The post's image made anew, at its address, from its page as the design now is (the renderer's stand-in, Files.kt).
            if (r.json.str("regenerate_image") == "1") store.design(post.str("project_id"))?.get("pages").objects().firstOrNull { it.long("id") == post.long("design_id") }?.let { page ->
                val path = decodePath(java.net.URI(post.str("post_image")).rawPath.orEmpty()).ifEmpty { "scheduled/${token()}.png" }
                post.addProperty("post_image", store.putFile(path, imageBytes(store.pageImage(page), "png"), "image/png", "", null).url)
            }
            post.addProperty("modified_at", System.currentTimeMillis())
        }
        ok(obj("success" to true))
    }

    post("schedulepost/deletepost") { r ->
        (ownPosts(r) ?: return@post error(404, "No such post")).forEach { store.posts.remove(it.long("id")) }
        ok(obj("success" to true))
    }

    post("postscheduled/postnow") { r ->
        (ownPosts(r) ?: return@post error(404, "No such post")).forEach { it.addProperty("posted", 1); it.addProperty("modified_at", System.currentTimeMillis()) }
        ok(obj("success" to true))
    }
}

/** The user's posts that the body's post_ids name; null when one of them is not the user's. */
private fun Router.ownPosts(r: Request) = r.json.getAsJsonArray("post_ids")?.map { id -> store.posts[id.asString.toLongOrNull()]?.takeIf { it.long("user") == r.userId } ?: return null }
