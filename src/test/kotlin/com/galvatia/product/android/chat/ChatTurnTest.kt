package com.galvatia.product.android.chat

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.galvatia.product.android.chat.media.ImageMedia
import com.galvatia.product.android.testing.TestBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatTurnTest {
    @get:Rule val backend = TestBackend()

    @Test
    fun aTurnWithImagesAndWebSearchCarriesBothIntoTheReply() {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        val file = File(backend.context.cacheDir, "photo.png")
        file.outputStream().use { out ->
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        val image = ImageMedia.fromUri(backend.context.contentResolver, Uri.fromFile(file))
        assertTrue(chat.chatRunCoordinator.sendWithImages(characterId, "看看这张图", listOf(image), webSearch = true))
        val reply = chat.awaitFinished(characterId).completed!!.content
        assertTrue(reply, reply.startsWith("你说「看看这张图」，我听到了。我看到了 1 张图片：图片（${image.jpeg.size} 字节"))
        assertTrue(reply, reply.contains("我参考了联网搜索：搜索「"))

        val user = runBlocking { chat.chatRepository.conversation(characterId) }.messages.single { it.role == "user" }
        assertEquals(listOf(image.ref.sha256 to false), user.images.map { it.sha256 to it.failed })
        assertArrayEquals(image.jpeg, runBlocking { chat.chatRepository.loadImage(characterId, image.ref.sha256) })
    }

    @Test
    fun aServerErrorFailsTheTurnWithItsCodeAndTheRetryIsTheNextAttempt() {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        backend.server.dailyTokenLimit = 0
        assertTrue(chat.chatRunCoordinator.send(characterId, "你好"))
        val failed = chat.awaitFinished(characterId)
        assertEquals("QUOTA_EXCEEDED", failed.errorCode)
        assertEquals(2, failed.retry!!.attempt)
        assertEquals(1, chat.count("SELECT COUNT(*) FROM run_records WHERE status='failed' AND failure_code='QUOTA_EXCEEDED'"))
        assertTrue(chat.escaped.isEmpty())

        backend.server.dailyTokenLimit = 200_000
        assertTrue(chat.chatRunCoordinator.retry(characterId))
        val retried = chat.awaitFinished(characterId)
        assertNull(retried.errorCode)
        assertEquals(failed.clientMessageId, retried.clientMessageId)
        assertEquals("你说「你好」，我听到了。", retried.completed!!.content)
        assertEquals(1, chat.count("SELECT COUNT(*) FROM run_records WHERE attempt_id=2 AND status='completed'"))
        assertEquals(1, chat.count("SELECT COUNT(*) FROM messages WHERE role='user'"))
    }

    @Test
    fun textTurnsStreamAreSavedWithSyncAndDeriveTheBranchState() {
        val chat = ChatHarness(backend)
        val characterId = chat.character()
        val coordinator = chat.chatRunCoordinator
        assertTrue(coordinator.send(characterId, "今天好开心"))
        val first = chat.awaitFinished(characterId)
        assertNull(first.errorCode)
        assertTrue(first.accepted)
        assertEquals("你说「今天好开心」，我听到了。", first.completed!!.content)
        assertTrue(coordinator.send(characterId, "明天见"))
        val second = chat.awaitFinished(characterId)
        assertEquals("你说「明天见」，我听到了。", second.completed!!.content)
        assertNull(second.errorCode)

        val conversation = runBlocking { chat.chatRepository.conversation(characterId) }
        assertEquals(listOf("assistant", "user", "assistant", "user", "assistant"), conversation.messages.map { it.role })
        val summary = runBlocking { chat.chatRepository.memorySummary(characterId) }
        assertEquals(listOf("用户说：今天好开心", "用户说：明天见"), summary.episodic.map { it.content })
        assertEquals(2, summary.totalConversations)
        assertEquals(2, chat.count("SELECT d7_revision FROM branch_state WHERE character_id=?", characterId))
        assertEquals(5, chat.count("SELECT COUNT(*) FROM sync_outbox WHERE character_id=? AND kind='message.create'", characterId))
        assertEquals(2, chat.count("SELECT COUNT(*) FROM sync_outbox WHERE character_id=? AND kind='delta.apply'", characterId))
        assertEquals(2, chat.count("SELECT COUNT(*) FROM run_records WHERE status='completed'"))
        assertTrue(chat.escaped.isEmpty())
    }
}
