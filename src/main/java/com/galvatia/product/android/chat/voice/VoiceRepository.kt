/*
 * Turns recorded WAV audio into text through the server, and reads chat text aloud by synthesizing
 * it segment by segment. Each segment's MP3 is cached in a folder per user, character, message and
 * voice, then played in order through MediaPlayer while holding transient audio focus. Only one
 * speech runs at a time: speak stops any earlier one and records its own coroutine Job and owner
 * pair. Only the call whose Job is still current releases the player in its finally block. stop,
 * stopCharacter and focus loss cancel that Job, and the clear methods wait for it to end before
 * deleting cached files.
 */
package com.galvatia.product.android.chat.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import com.galvatia.product.android.chat.protocol.AsrRequestV1
import com.galvatia.product.android.chat.protocol.TtsRequestV1
import com.galvatia.product.android.chat.protocol.TtsResponseV1
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.session.SessionManager
import java.io.File
import java.util.Base64
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class VoiceRepository(
    context: Context,
    apiClient: ApiClient,
    sessionManager: SessionManager,
) {
    internal val api = apiClient
    private val sessions = sessionManager
    private val appContext = context.applicationContext
    internal val cacheRoot = File(appContext.noBackupFilesDir, "tts")
    private var player: MediaPlayer? = null
    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null
    private var speechJob: Job? = null
    private var speechOwner: Pair<String, String>? = null

    suspend fun transcribe(wav: ByteArray): String {
        // Rejects recordings above 20 MiB (20,971,520 bytes) before encoding, since Base64 makes
        // the payload about a third larger; the encoding runs on Default because it is CPU work.
        require(wav.size <= WavAudio.MAX_BYTES) { "录音超过 20 MB" }
        val encoded = withContext(Dispatchers.Default) { Base64.getEncoder().encodeToString(wav) }
        return sessions.withAccessToken { token ->
            api.execute { api.slowApi.transcribeAudio(token, AsrRequestV1(audioBase64 = encoded)) }.text.trim()
        }
    }

    /**
     * A blank voiceId falls back to DEFAULT_VOICE in both the message id and the request, so each
     * voice's sample is cached once under the reserved preview character.
     */
    suspend fun preview(userId: String, voiceId: String, onPhase: (SpeechPhase) -> Unit = {}) =
        speak(
            userId = userId,
            characterId = PREVIEW_CHARACTER,
            messageId = "preview-${voiceId.ifBlank { DEFAULT_VOICE }}",
            text = "你好，我是你的陪伴角色，今天过得怎么样？",
            voiceId = voiceId.ifBlank { DEFAULT_VOICE },
            onPhase = onPhase,
        )

    suspend fun speak(userId: String, characterId: String, messageId: String, text: String, voiceId: String, onPhase: (SpeechPhase) -> Unit = {}) =
        withContext(Dispatchers.Main.immediate) {
            // Stopping first cancels the earlier speech; its finally block then finds speechJob
            // changed and leaves this call's playback alone.
            stop()
            val job = coroutineContext.job
            speechJob = job
            speechOwner = userId to characterId
            val segments = splitSpeech(text)
            // Only voiceId is passed through Uri.encode, so it cannot add path levels; the other
            // ids are inserted as they are.
            val dir = File(cacheRoot, "$userId/$characterId/$messageId/${Uri.encode(voiceId)}")
            try {
                segments.indices.forEach { index ->
                    val file = File(dir, "$index.mp3")
                    // Cache files are named by segment index, so a hit stays valid only while
                    // splitSpeech yields the same segments for the same text.
                    if (!file.isFile) {
                        onPhase(SpeechPhase.Synthesizing)
                        val response: TtsResponseV1 = sessions.withAccessToken { token ->
                            api.execute {
                                api.slowApi.synthesizeSpeech(
                                    token,
                                    TtsRequestV1(text = segments[index], voiceId = voiceId),
                                )
                            }
                        }
                        // The format check comes before anything is written, so an unsupported
                        // response caches nothing and ends the loop.
                        if (response.audioFormat != "mp3") throw IllegalArgumentException("语音格式不受支持")
                        withContext(Dispatchers.IO) {
                            dir.mkdirs()
                            file.writeBytes(Base64.getDecoder().decode(response.audioBase64))
                        }
                    }
                    // Cancellation that arrived during synthesis or writing stops here, before
                    // playback starts.
                    coroutineContext.ensureActive()
                    withContext(Dispatchers.IO) {
                        // Touching the file marks it as newest, so trimCache evicts by last use
                        // rather than by write time.
                        file.setLastModified(System.currentTimeMillis())
                        trimCache()
                    }
                    onPhase(SpeechPhase.Preparing)
                    play(file) { onPhase(SpeechPhase.Playing) }
                }
            } finally {
                // This identity check keeps a replaced call from releasing the player that a newer
                // speak now owns.
                if (speechJob === job) {
                    speechJob = null
                    speechOwner = null
                    releasePlayback()
                }
            }
        }

    /**
     * The fields are cleared before cancelling so the cancelled speak's finally skips its own
     * release. The player is released directly because cancellation alone does not touch it.
     */
    fun stop() {
        val job = speechJob
        speechJob = null
        speechOwner = null
        job?.cancel()
        releasePlayback()
    }

    fun stopCharacter(userId: String, characterId: String) {
        if (speechOwner == userId to characterId) stop()
    }

    suspend fun clearCharacter(userId: String, characterId: String) =
        withContext(Dispatchers.Main.immediate) {
            if (speechOwner == userId to characterId) {
                val job = speechJob
                stop()
                // Joining waits until the cancelled speak has finished any file write, so nothing
                // is recreated after the deletion below.
                job?.join()
            }
            withContext(Dispatchers.IO) {
                check(File(cacheRoot, "$userId/$characterId").deleteRecursively()) { "无法清除本机语音缓存" }
            }
        }

    suspend fun clearUser(userId: String) = withContext(Dispatchers.Main.immediate) {
        // Any speech of this user is stopped, whatever the character.
        if (speechOwner?.first == userId) {
            val job = speechJob
            stop()
            job?.join()
        }
        withContext(Dispatchers.IO) {
            check(File(cacheRoot, userId).deleteRecursively()) { "无法清除本机语音缓存" }
        }
    }

    /**
     * Suspends until the file finishes or fails. Cancellation resumes it at once, and the player
     * is then released by stop or by speak's finally.
     */
    private suspend fun play(file: File, onPlaying: () -> Unit) = suspendCancellableCoroutine { continuation ->
        requestFocus()
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
            )
            mediaPlayer.setDataSource(file.absolutePath)
            mediaPlayer.setOnPreparedListener {
                // The isActive check stops a cancelled call from starting. The identity check
                // ignores callbacks from a player that has already been replaced.
                if (continuation.isActive && player === it) {
                    it.start()
                    onPlaying()
                }
            }
            mediaPlayer.setOnCompletionListener {
                // Releasing here abandons focus after every segment, so each segment creates a new
                // player and requests focus again.
                if (player === it) releasePlayback()
                if (continuation.isActive) continuation.resume(Unit)
            }
            mediaPlayer.setOnErrorListener { errorPlayer, _, _ ->
                if (player === errorPlayer) releasePlayback()
                if (continuation.isActive) continuation.resumeWithException(IllegalStateException("语音播放失败"))
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            mediaPlayer.prepareAsync()
        } catch (caught: Exception) {
            // If setDataSource throws, the coroutine fails with that exception, and the player is
            // released later by speak's finally.
            if (continuation.isActive) continuation.resumeWithException(caught)
        }
    }

    private fun releasePlayback() {
        // Listeners are cleared first so a released player cannot resume the continuation.
        player?.apply {
            setOnPreparedListener(null)
            setOnCompletionListener(null)
            setOnErrorListener(null)
            release()
        }
        player = null
        abandonFocus()
    }

    private fun requestFocus() {
        val manager = (appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).also { audioManager = it }
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener { if (it <= 0) stop() }
            .build()
        focusRequest = request
        // A denied or delayed grant throws, which ends speak.
        if (manager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            throw IllegalStateException("暂时无法播放语音")
        }
    }

    private fun abandonFocus() {
        val manager = audioManager ?: return
        focusRequest?.let(manager::abandonAudioFocusRequest)
        focusRequest = null
        audioManager = null
    }

    // Deletes the oldest cached files until the cache fits the size limit.
    internal fun trimCache() {
        // Files are sorted oldest first by last modified time.
        var files = cacheRoot.walkTopDown().filter(File::isFile).sortedBy(File::lastModified).toList()
        var total = files.sumOf(File::length)
        // Example: with 60 MiB cached and oldest files of 8 and 5 MiB, both are deleted to reach
        // 47 MiB. return@forEach only skips an item, so the loop keeps walking without deleting
        // more.
        files.forEach { file ->
            if (total <= MAX_CACHE_BYTES) return@forEach
            total -= file.length()
            file.delete()
            // Only the immediate folder is removed once it is empty; higher levels stay.
            file.parentFile?.takeIf { it.list()?.isEmpty() == true }?.delete()
        }
    }

    companion object {
        const val DEFAULT_VOICE = "female-shaonv"
        private const val PREVIEW_CHARACTER = "_voice_preview"
        private const val MAX_SEGMENT_CHARS = 4_000
        const val MAX_CACHE_BYTES = 50L * 1024 * 1024

        // Strips bracketed text, splits after sentence punctuation and caps each segment's length.
        fun splitSpeech(value: String): List<String> {
            // Example: "[smile] Hi! How are you?" becomes "Hi! How are you?", which splits into
            // "Hi!" and " How are you?". The lookbehind keeps the punctuation and the leading
            // space.
            val readable = value.replace(Regex("\\[[^]]*]"), " ").replace(Regex("\\s+"), " ").trim()
            if (readable.isEmpty()) return emptyList()
            val sentences = readable.split(Regex("(?<=[。！？!?；;])")).filter(String::isNotBlank)
            return sentences.flatMap { sentence ->
                buildList {
                    var remaining = sentence
                    // A 9,000-character sentence yields pieces of 4,000, 4,000 and 1,000.
                    while (remaining.length > MAX_SEGMENT_CHARS) {
                        add(remaining.take(MAX_SEGMENT_CHARS))
                        remaining = remaining.drop(MAX_SEGMENT_CHARS)
                    }
                    if (remaining.isNotEmpty()) add(remaining)
                }
            }
        }
    }
}
