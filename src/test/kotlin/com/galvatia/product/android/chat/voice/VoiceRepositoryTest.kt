/*
 * Exercises VoiceRepository under Robolectric. speak synthesizes one MP3 per spoken sentence
 * through the test backend and caches it under noBackupFilesDir by user, character, message and
 * voice. It then plays the segments in order through MediaPlayer, whose shadow records every data
 * source into played. Calls run on the main dispatcher through onMain, which keeps advancing the
 * main looper so playback completions arrive. Later checks cover replay from the cache, the
 * preview path, clearing per character and per user, stopping a speech from its phase callback,
 * and refusing a non-MP3 reply.
 */
package com.galvatia.product.android.chat.voice

import android.os.Looper
import com.galvatia.product.android.testing.TestBackend
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.controlplane.voice

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VoiceRepositoryTest {
    @get:Rule val backend = TestBackend()
    private lateinit var app: TestBackend.App
    private lateinit var voice: VoiceRepository
    private val played = mutableListOf<DataSource>()

    @Before fun setUp() {
        app = backend.App().signUp()
        voice = VoiceRepository(context = backend.context, apiClient = app.apiClient, sessionManager = app.sessionManager)
        // Each source handed to MediaPlayer is recorded; MediaInfo(300, 0) gives every clip a 300
        // ms length and no preparation delay, so a clip ends once the looper clock has moved 300
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider { source -> played += source; ShadowMediaPlayer.MediaInfo(300, 0) }
    }

    private val userId get() = app.sessionManager.identity!!.userId

    /** Runs [block] on the main thread as the app does, letting the looper (and its clock) move on. */
    private fun <T> onMain(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.Main).async { block() }
        // Advances looper time in 50 ms steps with a short real sleep, so work on other threads
        // can progress; after 60 s of wall time an unfinished block fails with "timed out".
        val deadline = System.currentTimeMillis() + 60_000
        while (!result.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertTrue("timed out", result.isCompleted)
        // The deferred is complete by now, so runBlocking only unwraps its value or rethrows its
        // failure.
        return runBlocking { result.await() }
    }

    @Test fun speaksSegmentByMessageWithACachePerUser() {
        val phases = mutableListOf<SpeechPhase>()
        // The bracketed tag at the start is not spoken: only the two sentences reach the server,
        // one synthesis request each.
        onMain { voice.speak(userId, "c1", "m1", "[微笑]你好。今天过得怎么样？", "female-shaonv") { phases += it } }
        val dir = File(backend.context.noBackupFilesDir, "tts/$userId/c1/m1/female-shaonv")
        val segments = listOf(File(dir, "0.mp3"), File(dir, "1.mp3"))
        assertEquals(listOf("你好。", "今天过得怎么样？"), backend.server.voice.synthesized)
        // Played in segment order.
        assertEquals(segments.map { DataSource.toDataSource(it.absolutePath) }, played)
        val once = listOf(SpeechPhase.Synthesizing, SpeechPhase.Preparing, SpeechPhase.Playing)
        // A newly synthesized segment reports Synthesizing, Preparing, Playing, so two segments
        // give that sequence twice.
        assertEquals(once + once, phases)

        // The second reading comes from the cache, in the same order.
        phases.clear(); played.clear()
        onMain { voice.speak(userId, "c1", "m1", "[微笑]你好。今天过得怎么样？", "female-shaonv") { phases += it } }
        // Still two synthesis requests in total: the cached files are reused, and Synthesizing
        // drops out of the phases.
        assertEquals(2, backend.server.voice.synthesized.size)
        assertEquals(listOf(SpeechPhase.Preparing, SpeechPhase.Playing, SpeechPhase.Preparing, SpeechPhase.Playing), phases)
        assertEquals(segments.map { DataSource.toDataSource(it.absolutePath) }, played)

        onMain { voice.preview(userId, "male-qn-jingying") }
        // A preview is cached under the user's _voice_preview folder, with preview- plus the voice
        // id in the message position.
        assertTrue(File(backend.context.noBackupFilesDir, "tts/$userId/_voice_preview/preview-male-qn-jingying/male-qn-jingying/0.mp3").isFile)

        onMain { voice.clearCharacter(userId, "c1") }
        assertFalse(File(backend.context.noBackupFilesDir, "tts/$userId/c1").exists())
        onMain { voice.clearUser(userId) }
        assertFalse(File(backend.context.noBackupFilesDir, "tts/$userId").exists())
    }

    @Test fun stopAndFormatCheckEndASpeech() {
        // stopCharacter ends the speech of that character once it plays; another character's stop does not.
        val speech = CoroutineScope(Dispatchers.Main).async {
            voice.speak(userId, "c1", "m1", "第一句。第二句。", "female-shaonv") { phase ->
                if (phase == SpeechPhase.Playing) {
                    voice.stopCharacter(userId, "c2")
                    voice.stopCharacter(userId, "c1")
                }
            }
        }
        // The speech ends by cancellation, so its failure is swallowed here; a single played
        // source shows that only the first segment started.
        onMain { runCatching { speech.await() } }
        assertTrue(speech.isCancelled)
        assertEquals(1, played.size)

        // A reply in another format than MP3 is refused and nothing is cached.
        backend.server.voice.audioFormat = "wav"
        // With the backend answering in wav, speak fails with this message, and no folder for m2
        // is left behind.
        val refused = onMain { runCatching { voice.speak(userId, "c1", "m2", "你好。", "female-shaonv") } }
        assertEquals("语音格式不受支持", refused.exceptionOrNull()?.message)
        assertFalse(File(backend.context.noBackupFilesDir, "tts/$userId/c1/m2").exists())
    }
}
