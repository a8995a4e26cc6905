/*
 * Stand-in for the control plane's speech endpoints (no speech service can be had here). Speech to
 * text is a plain stand-in computed from the WAV it gets: it checks the format the app records
 * (RIFF/WAVE, PCM, 16 kHz, mono, 16-bit) and answers with the recording's length and loudness in
 * words. Text to speech hands on to Debian's espeak-ng (Mandarin voice), piped into lame for the
 * MP3 the app asks for; `.ci/run` installs both.
 */
package stubs.controlplane

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.sqrt
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class VoiceRoutes(private val server: ControlPlaneServer) {
    /** Syntheses made so far (a test's way to see what was read aloud). */
    val synthesized: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The format the synthesis route reports ("mp3"); a test may change it to see the client refuse another. */
    @Volatile var audioFormat = "mp3"

    /** The PCM samples of a 16 kHz mono 16-bit WAV, or null for any other format. */
    private fun samples(wav: ByteArray): ShortArray? {
        if (wav.size < 44 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") return null
        val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var offset = 12
        var format: IntArray? = null
        while (offset + 8 <= wav.size) {
            val id = String(wav, offset, 4)
            val size = buffer.getInt(offset + 4)
            val body = offset + 8
            if (size < 0 || body + size > wav.size) return null
            when (id) {
                "fmt " -> format = intArrayOf(buffer.getShort(body).toInt(), buffer.getShort(body + 2).toInt(), buffer.getInt(body + 4), buffer.getShort(body + 14).toInt())
                "data" -> {
                    if (format == null || !format.contentEquals(intArrayOf(1, 1, 16_000, 16))) return null
                    return ShortArray(size / 2) { buffer.getShort(body + it * 2) }
                }
            }
            offset = body + size + (size and 1)
        }
        return null
    }

    private fun describe(samples: ShortArray): String {
        val seconds = samples.size / 16_000.0
        val rms = if (samples.isEmpty()) 0.0 else sqrt(samples.sumOf { it.toDouble() * it } / samples.size) / 32768.0
        val loudness = when {
            rms < 0.01 -> "几乎无声"
            rms < 0.1 -> "声音较轻"
            rms < 0.3 -> "音量适中"
            else -> "声音很响"
        }
        return "一段%.1f秒的录音，%s。".format(seconds, loudness)
    }

    private fun run(command: List<String>, input: ByteArray): ByteArray {
        val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val writer = thread(isDaemon = true) { process.outputStream.use { it.write(input) } }
        val output = process.inputStream.readBytes()
        writer.join()
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) throw ApiFailure(503, "TTS_UNAVAILABLE")
        return output
    }

    init {
        server.route("POST", "/v1/asr/transcriptions") { call ->
            call.account()
            val body = call.body()
            val wav = runCatching { Base64.getDecoder().decode(call.string(body, "audio_base64")) }.getOrNull()
                ?: throw ApiFailure(400, "INVALID_REQUEST")
            val samples = samples(wav) ?: throw ApiFailure(400, "ASR_AUDIO_INVALID")
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                put("text", describe(samples))
                put("provider", "stand-in")
                put("model", "wav-describer")
                put("request_id", "asr-" + UUID.randomUUID())
                put("language", "zh")
            })
        }

        server.route("POST", "/v1/tts/syntheses") { call ->
            call.account()
            val body = call.body()
            val text = call.string(body, "text")
            val voiceId = call.string(body, "voice_id")
            if (text.isBlank() || text.length > 4_000 || voiceId.isBlank()) throw ApiFailure(400, "INVALID_REQUEST")
            val wav = try {
                // The text goes in on stdin, so no part of it is read as an option.
                run(listOf("espeak-ng", "-v", "zh", "--stdout"), text.toByteArray())
            } catch (_: java.io.IOException) {
                throw ApiFailure(503, "TTS_UNAVAILABLE")
            }
            // espeak-ng writes 16-bit mono WAV at 22,050 Hz, with a 44-byte header.
            val durationMs = ((wav.size - 44).coerceAtLeast(0) / 2) * 1000L / 22_050
            val mp3 = try {
                run(listOf("lame", "--quiet", "-", "-"), wav)
            } catch (_: java.io.IOException) {
                throw ApiFailure(503, "TTS_UNAVAILABLE")
            }
            synthesized += text
            call.ok(buildJsonObject {
                put("protocol_version", "d7.v1")
                put("audio_base64", Base64.getEncoder().encodeToString(mp3))
                put("duration_ms", durationMs)
                put("audio_format", audioFormat)
                put("model", "espeak-ng+lame")
            })
        }
    }
}

private val voiceAreas: MutableMap<ControlPlaneServer, VoiceRoutes> = Collections.synchronizedMap(WeakHashMap())

/** The server's speech area; its routes are registered on first use. */
val ControlPlaneServer.voice: VoiceRoutes get() = voiceAreas.getOrPut(this) { VoiceRoutes(this) }

fun ControlPlaneServer.installVoiceRoutes() {
    voice
}
