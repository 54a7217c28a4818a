/*
 * Broadcasts an event type and its JSON payload to every listener, in registration order.
 */
package uz.nuhh.link

import org.json.JSONObject

/** Hands each event to every registered listener. */
object Events {
    val listeners = mutableListOf<(String, JSONObject) -> Unit>()

    fun emit(type: String, data: JSONObject) = listeners.forEach { it(type, data) }
}
