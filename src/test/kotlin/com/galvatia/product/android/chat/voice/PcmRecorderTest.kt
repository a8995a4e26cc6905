package com.galvatia.product.android.chat.voice

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PcmRecorderTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = ShadowAudioRecord.clearSource()

    @Test fun recordsMonoPcmIntoAWav() {
        // The microphone gives two seconds of samples, then silence of the reading kind (0 bytes).
        val spoken = ByteArray(64_000) { (it % 251).toByte() }
        var offset = 0
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val count = minOf(sizeInBytes, spoken.size - offset)
                System.arraycopy(spoken, offset, audioData, offsetInBytes, count)
                offset += count
                return count
            }
        }
        ShadowAudioRecord.setSourceProvider { source }
        val recorder = PcmRecorder(app)
        assertEquals("尚未获得麦克风权限", assertThrows(IllegalStateException::class.java) { recorder.start() }.message)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        recorder.start()
        val deadline = System.currentTimeMillis() + 10_000
        while (recorder.level.value.seconds < 2 && System.currentTimeMillis() < deadline) Thread.sleep(5)
        val wav = recorder.stop()

        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(1, header.getShort(22).toInt()) // mono
        assertEquals(16_000, header.getInt(24))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals(spoken.size, header.getInt(40))
        assertArrayEquals(spoken, wav.copyOfRange(44, wav.size))
        assertEquals(2, recorder.level.value.seconds)
    }
}
