/*
 * Records push-to-talk clips from the microphone into a cache file. On release, it Base64-encodes
 * the clip, logs a chat line and emits a voice event. Reply frames are played either from embedded
 * audio written to a temporary file or through a text-to-speech engine created on first use. All
 * state lives in this single object's fields, so stopAndSend only acts after a successful
 * startRecording. Starting a recording or a new audio reply first stops current playback.
 */
package uz.nuhh.link

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.speech.tts.TextToSpeech
import android.util.Base64
import java.io.File
import java.util.Locale
import org.json.JSONObject

/** Mic capture -> small M4A (AAC) clip -> emitted as a voice event; plays back reply audio. */
object Voice {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var tts: TextToSpeech? = null
    private var player: MediaPlayer? = null
    private var replyFile: File? = null
    /**
     * Non-null only while the text-to-speech engine is still initializing; it holds the text to
     * speak once ready.
     */
    private var waiting: String? = null

    fun startRecording(ctx: Context) {
        stopPlayback()
        val f = File(ctx.cacheDir, "ptt.m4a")
        // API 31 and later take a Context in the constructor; older levels use the deprecated
        // no-argument form.
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        r.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioSamplingRate(16000)
        r.setAudioChannels(1)
        r.setAudioEncodingBitRate(32000)
        r.setOutputFile(f.absolutePath)
        // Fields are set only after a successful start, so a failed start leaves no recorder to
        // stop later.
        try { r.prepare(); r.start() } catch (e: Throwable) { r.release(); throw e }
        recorder = r
        file = f
    }

    fun stopAndSend(minMs: Long, heldMs: Long) {
        // Returns when no recording is active, such as a repeated release.
        val r = recorder ?: return
        recorder = null
        // Stopping can throw, for instance after a very brief capture; the exception is swallowed
        // so release still runs.
        try { r.stop() } catch (_: Throwable) {}
        r.release()
        val f = file ?: return
        // With minMs 500 and heldMs 300, nothing is emitted.
        if (heldMs < minMs || !f.exists()) return  // too short / tap, ignore
        val b64 = Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
        // Integer division, so 1999 ms shows as 1s.
        ChatLog.add(false, "🎤 ovozli xabar (${heldMs / 1000}s)")
        Events.emit("voice", JSONObject()
            .put("audio_b64", b64)
            .put("mime", "audio/mp4")
            .put("duration_ms", heldMs))
        f.delete()
    }

    /** Play a reply frame: prefers audio_b64 (mp3), falls back to on-device TTS. */
    fun play(ctx: Context, p: JSONObject) {
        val text = p.optString("text")
        if (text.isNotEmpty()) ChatLog.add(true, text)
        val b64 = p.optString("audio_b64")
        if (b64.isNotEmpty()) {
            stopPlayback()
            val f = File(ctx.cacheDir, "reply-${System.currentTimeMillis()}.mp3")
            f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
            val mp = MediaPlayer()
            try { mp.setDataSource(f.absolutePath); mp.prepare(); mp.start() } catch (e: Throwable) { mp.release(); f.delete(); throw e }
            // The identity check keeps a finished older player from clearing a newer one.
            mp.setOnCompletionListener { it.release(); f.delete(); if (player === it) player = null }
            player = mp
            replyFile = f
        } else if (p.optBoolean("speak") && text.isNotEmpty()) {
            val t = tts
            if (t == null) {
                // The engine is ready only after this callback; the latest spoken reply waits in
                // it, and later ones speak directly.
                waiting = text
                tts = TextToSpeech(ctx.applicationContext) { s ->
                    if (s == TextToSpeech.SUCCESS) { tts?.language = Locale("uz"); tts?.speak(waiting, TextToSpeech.QUEUE_FLUSH, null, "r") } else { tts?.shutdown(); tts = null }
                    waiting = null
                }
            } else if (waiting != null) waiting = text else t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "r")
        }
    }

    private fun stopPlayback() {
        player?.let { try { it.stop(); it.release() } catch (_: Throwable) {} }
        replyFile?.delete()
        player = null; tts?.stop()
    }
}
