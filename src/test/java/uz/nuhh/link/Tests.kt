/*
 * Robolectric tests drive MainActivity and Voice against shadowed Android media and speech
 * classes. The activity test collects "voice" events and simulates holds by writing a fake clip
 * between touch down and touch up. It then checks the chat line, the decoded payload, and that the
 * clip file is gone. The Voice tests check that reply audio plays from a cached file and that
 * starting a recording ends it. They also check that speech requested before the engine
 * initialises is spoken once it does, and that later speech is spoken at once.
 */
package uz.nuhh.link

import android.util.Base64
import android.view.MotionEvent
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun holdSendsAVoiceMessageAndATapSendsNothing() {
        val sent = mutableListOf<JSONObject>()
        Events.listeners.add { type, data -> if (type == "voice") sent.add(data) }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val clip = a.cacheDir.resolve("ptt.m4a")
        // Down time is always 0, so the up event's time equals the hold length; hold(2000) gives a
        // 2000 ms hold.
        fun touch(action: Int, time: Long) = a.talk.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 0f, 0f, 0))
        fun hold(ms: Long) {
            touch(MotionEvent.ACTION_DOWN, 0)
            clip.writeBytes(byteArrayOf(7, 8))  // in place of the microphone
            touch(MotionEvent.ACTION_UP, ms)
        }
        hold(2000)
        assertFalse(clip.exists())
        hold(100)  // a tap: shows and sends nothing
        // Only the 2000 ms hold added a line, so the last line is still the "2s" one, and single()
        // shows the tap emitted no second event.
        assertTrue(a.chat.text.endsWith("Siz: 🎤 ovozli xabar (2s)\n"))
        assertArrayEquals(byteArrayOf(7, 8), Base64.decode(sent.single().getString("audio_b64"), Base64.DEFAULT))
        assertEquals("audio/mp4", sent[0]["mime"])
        assertEquals(2000L, sent[0]["duration_ms"])
    }
}

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun replyAudioPlaysUntilARecordingStarts() {
        // Gives every created player a 1000 ms duration and no preparation delay, so preparing and
        // starting succeed at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        lateinit var player: ShadowMediaPlayer
        ShadowMediaPlayer.setCreateListener { _, s -> player = s }
        Voice.play(ctx, JSONObject().put("text", "Salom").put("audio_b64", "AQI="))
        assertTrue(ChatLog.lines.last().let { it.reply && it.text == "Salom" })
        // The reply audio is expected to be exactly one cached file whose name starts with
        // "reply-".
        val clip = ctx.cacheDir.listFiles()!!.single { it.name.startsWith("reply-") }
        assertEquals(DataSource.toDataSource(clip.path), player.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        Voice.startRecording(ctx)
        assertEquals(ShadowMediaPlayer.State.END, player.state)
    }

    @Test fun speechWaitsForTheEngineThenSpeaksAtOnce() {
        Voice.play(ctx, JSONObject().put("text", "Bir").put("speak", true))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(tts.lastSpokenText)
        // Status 0 is TextToSpeech.SUCCESS, and the text requested before this point must be
        // spoken only now, in Uzbek.
        tts.onInitListener.onInit(0)
        assertEquals(Locale("uz"), tts.currentLanguage)
        assertEquals("Bir", tts.lastSpokenText)
        Voice.play(ctx, JSONObject().put("text", "Ikki").put("speak", true))
        assertEquals("Ikki", tts.lastSpokenText)
    }
}
