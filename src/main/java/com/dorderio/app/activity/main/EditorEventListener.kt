/*
 * Registry of event callbacks, each taking a JSON object, a JSON array and a string. subscribe and
 * subscribeOnce store callbacks under generated ids in a map per event name. subscribeAll stores
 * one five-argument callback per key. All three hold subscribeLock while changing the maps.
 * subscribeOnce returns its id, which starts with once, and wraps the callback so such calls run
 * one at a time under invokeLock.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject
import java.util.Random

class EditorEventListener {
    internal val subscribeLock = Object()
    private val invokeLock = Object()
    /**
     * A null event name is a valid key; the inner map for a name is created on its first
     * subscription.
     */
    internal var callbacksByEvent = mutableMapOf<String?, MutableMap<String, (JSONObject?, JSONArray?, String?) -> Unit>>()
    /**
     * A second subscribeAll with the same key replaces the earlier callback.
     */
    internal var callbacks5ByEvent = mutableMapOf<String, (String, String, JSONObject?, JSONArray?, String?) -> Unit>()

    private fun addCallback(
        eventName: String?,
        id: String,
        callback: (JSONObject?, JSONArray?, String?) -> Unit
    ): String {
        val callbacks = callbacksByEvent[eventName] ?: mutableMapOf<String, (JSONObject?, JSONArray?, String?) -> Unit>().also { callbacksByEvent[eventName] = it }
        callbacks[id] = callback
        return id
    }

    /**
     * An id is nanoTime followed by a number from 0 to 998; 123456789 and 42 give 12345678942.
     * Existing ids are not checked, so a repeated id overwrites the older callback under that
     * name.
     */
    private fun generateId(): String = "${System.nanoTime()}${Random().nextInt(999)}"

    fun subscribe(eventName: String?, callback: (JSONObject?, JSONArray?, String?) -> Unit) {
        synchronized(subscribeLock) { addCallback(eventName, generateId(), callback) }
    }

    /** [callback] gets every event whose name contains [eventKey], with the name and the raw JSON. */
    fun subscribeAll(eventKey: String, callback: (String, String, JSONObject?, JSONArray?, String?) -> Unit) {
        synchronized(subscribeLock) { callbacks5ByEvent[eventKey] = callback }
    }

    fun subscribeOnce(eventName: String, callback: (JSONObject?, JSONArray?, String?) -> Unit): String =
        synchronized(subscribeLock) {
            // All once callbacks of one listener share invokeLock, so two of them never run at the
            // same time.
            addCallback(eventName, "once${generateId()}") { json, eventArgs, data -> synchronized(invokeLock) { callback(json, eventArgs, data) } }
        }
}
