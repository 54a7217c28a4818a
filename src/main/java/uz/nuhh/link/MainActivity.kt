/*
 * Builds a scrolling chat view above a push-to-talk button. Pressing the button starts a recording
 * through Voice. Releasing or cancelling the press passes the minimum hold and the actual hold
 * length to Voice.stopAndSend. Lines already in ChatLog are drawn first, and then ChatLog's single
 * listener is replaced so new lines are appended as they arrive.
 */
package uz.nuhh.link

import android.app.Activity
import android.os.Bundle
import android.view.MotionEvent
import android.widget.*

const val MIN_HOLD_MS = 500L

class MainActivity : Activity() {
    lateinit var chat: TextView
    lateinit var talk: Button

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 1)
        chat = TextView(this)
        talk = Button(this).apply { text = "Gapiring" }
        talk.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> Voice.startRecording(this)
                // The hold length is the up or cancel time minus the down time, so a press from 0
                // to 2000 ms passes 2000.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> Voice.stopAndSend(MIN_HOLD_MS, e.eventTime - e.downTime)
            }
            // Returning false leaves the touch unconsumed, so the button's own default touch
            // handling still runs.
            false
        }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(chat) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(talk)
        setContentView(root)
        ChatLog.lines.forEach(::show)
        ChatLog.onAdd = ::show
    }

    private fun show(l: ChatLog.Line) = chat.append((if (l.reply) "Javob: " else "Siz: ") + l.text + "\n")
}
