/*
 * Records microphone audio as 16 kHz mono 16-bit PCM on a background thread and returns it wrapped
 * as WAV. start opens an AudioRecord and launches a worker thread that appends each read to the
 * shared pcm buffer and publishes progress through level. stop or cancel raise the stopping flag,
 * stop the device, join the worker and release it. start must come before stop or cancel. The
 * public methods synchronize on the instance, while pcm has its own lock because the worker writes
 * to it. pcmAmplitude gives the level meter a 0..1 loudness figure for a chunk of PCM.
 */
package com.galvatia.product.android.chat.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 16 kHz / 16-bit / mono PCM recorder producing a WAV. */
class PcmRecorder(context: Context) {
    private val appContext = context.applicationContext
    private val stopping = AtomicBoolean(false)
    private val pcm = ByteArrayOutputStream()
    private var recorder: AudioRecord? = null
    private var worker: Thread? = null
    /**
     * The worker thread writes this and stop rethrows it, wrapped, only after joining the worker.
     */
    @Volatile private var failure: Exception? = null
    private val mutableLevel = MutableStateFlow(RecordingLevel())
    val level: StateFlow<RecordingLevel> = mutableLevel.asStateFlow()

    @Synchronized
    fun start() {
        check(recorder == null) { "录音已经开始" }
        check(ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) { "尚未获得麦克风权限" }
        val minimum = AudioRecord.getMinBufferSize(WavAudio.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        require(minimum > 0) { "设备不支持录音" }
        // The buffer is the device minimum, but never less than 4096 bytes, which is the worker's
        // read chunk.
        val instance = AudioRecord(
            MediaRecorder.AudioSource.MIC, WavAudio.SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, 4096)
        )
        if (instance.state != AudioRecord.STATE_INITIALIZED) {
            instance.release()
            throw IllegalStateException("无法启动录音")
        }
        // State is reset only after the instance has initialized.
        recorder = instance
        stopping.set(false)
        failure = null
        pcm.reset()
        mutableLevel.value = RecordingLevel()
        try {
            instance.startRecording()
        } catch (error: Exception) {
            // Clearing the slot lets a later start pass the recorder == null check.
            recorder = null
            instance.release()
            throw error
        }
        worker = Thread {
            val buffer = ByteArray(4096)
            try {
                // The cap is 16,000 * 2 * 300 = 9,600,000 bytes.
                while (!stopping.get() && pcm.size() < WavAudio.SAMPLE_RATE * 2 * WavAudio.MAX_SECONDS) {
                    val count = instance.read(buffer, 0, buffer.size)
                    // A negative count while still recording throws into failure; once stopping is
                    // set, it just ends the loop.
                    if (count < 0) check(stopping.get()) { "麦克风读取失败" }
                    if (count <= 0) continue
                    synchronized(pcm) {
                        // Trims the last chunk to the room left: with 2,000 bytes free and 4,096
                        // read, only 2,000 are written.
                        val writable = minOf(count, WavAudio.SAMPLE_RATE * 2 * WavAudio.MAX_SECONDS - pcm.size())
                        pcm.write(buffer, 0, writable)
                        mutableLevel.value = RecordingLevel(
                            seconds = pcm.size() / (WavAudio.SAMPLE_RATE * 2),
                            amplitude = pcmAmplitude(buffer, writable),
                        )
                        if (writable < count) stopping.set(true) // reached the five-minute hard limit
                    }
                }
            } catch (error: Exception) {
                failure = error
            }
        }.apply { name = "tapestry-audio-record"; start() }
    }

    @Synchronized
    fun stop(): ByteArray {
        val instance = checkNotNull(recorder) { "没有正在进行的录音" }
        stopping.set(true)
        // Errors from stopping the device are ignored, so the worker is still joined and the
        // instance released.
        runCatching { instance.stop() }
        worker?.join()
        instance.release()
        recorder = null
        worker = null
        // The finally block clears the buffer whether a WAV is returned or an error is thrown.
        return try {
            failure?.let { throw IllegalStateException("录音失败", it) }
            val captured = synchronized(pcm) { pcm.toByteArray() }
            require(captured.isNotEmpty()) { "没有录到声音" }
            WavAudio.wrapPcm(captured)
        } finally { pcm.reset() }
    }

    @Synchronized
    fun cancel() {
        // Unlike stop, this works when nothing is recording, throws away the audio and never
        // reports a worker failure.
        stopping.set(true)
        val instance = recorder
        runCatching { instance?.stop() }
        worker?.join()
        instance?.release(); recorder = null; worker = null; pcm.reset()
    }
}

/** Peak absolute value of the 16-bit little-endian samples in the first [count] bytes, scaled to 0..1. */
fun pcmAmplitude(bytes: ByteArray, count: Int): Float {
    var peak = 0
    // Ending at count - 1 skips a trailing odd byte.
    for (index in 0 until count - 1 step 2) {
        val value = ((bytes[index].toInt() and 0xff) or (bytes[index + 1].toInt() shl 8)).toShort().toInt()
        peak = maxOf(peak, kotlin.math.abs(value))
    }
    return peak / 32768f
}
