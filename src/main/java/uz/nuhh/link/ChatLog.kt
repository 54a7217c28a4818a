/*
 * Keeps chat lines in memory in the order added and tells one listener about each new line.
 */
package uz.nuhh.link

/** The chat kept in memory, oldest first; the screen listens for added lines. */
object ChatLog {
    class Line(val reply: Boolean, val text: String)

    val lines = mutableListOf<Line>()
    var onAdd: ((Line) -> Unit)? = null

    fun add(reply: Boolean, text: String) = Line(reply, text).let { lines.add(it); onAdd?.invoke(it) }
}
