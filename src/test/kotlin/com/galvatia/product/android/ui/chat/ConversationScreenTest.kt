/*
 * Drives the conversation screen end to end under Robolectric, as a user would from MainActivity.
 * Each test signs in, accepts the legal notice, creates a character through the app's repository
 * and opens its conversation through open, then acts on Compose nodes found by text or content
 * description. The TestBackend class rule is one server for the whole class; tests change its
 * event delay, token limit or held stream, and reset puts the delay, limit and audio source back.
 * Connectivity, permissions, activity results, the file provider, microphone and media player
 * reach the app through Robolectric shadows.
 */
package com.galvatia.product.android.ui.chat

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import com.galvatia.product.android.AppContainer
import com.galvatia.product.android.MainActivity
import com.galvatia.product.android.R
import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.repo.messageTimeLabel
import com.galvatia.product.android.chat.run.ChatRunCoordinator
import com.galvatia.product.android.testing.AppDriver
import com.galvatia.product.android.testing.TestBackend
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import stubs.controlplane.chat
import stubs.controlplane.voice

/** The conversation screen driven like a user from MainActivity, signed in against the control-plane stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest {
    /**
     * A class rule, so the same server runs for every test here; whatever one test sets on it is
     * seen by the next unless reset restores it.
     */
    companion object { @get:ClassRule @JvmStatic val backend = TestBackend() }
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose, backend)
    /**
     * A getter, so each access goes back through the driver instead of holding a container
     * captured when the test object was built.
     */
    private val container: AppContainer get() = app.app.container
    /**
     * Set by open; idle() and the repository assertions read it, so calling them before open
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var characterId: String

    /**
     * Without this, a test running after the stop test would start with 200 ms events or a zero
     * daily limit, and a later AudioRecord would still read the voice test's source.
     */
    @After fun reset() {
        backend.server.chat.eventDelayMillis = 5
        backend.server.dailyTokenLimit = 200_000
        ShadowAudioRecord.clearSource()
    }

    /** Signs [email] in through the app, makes a character (then runs [seed]) and opens its conversation from the list. */
    private fun open(email: String, seed: (String) -> Unit = {}) {
        app.signIn(email)
        // Signing in lands on the legal notice first; the chat tab only appears once it is
        // accepted.
        until { seen(backend.context.getString(R.string.legal_accept)) }
        click(backend.context.getString(R.string.legal_accept))
        until { seen(backend.context.getString(R.string.mobile_chat)) }
        // The character is made straight through the repository, not the UI; its id is kept for
        // idle() and the store checks.
        characterId = runBlocking {
            container.chatRepository.createCharacter(CharacterDraftDto(identity = "阿青", personality = "温柔", opening = "你好，我是阿青。")).id
        }
        // Runs before the list is awaited, so a test can rewrite the store or start a run before
        // the screen first shows the character.
        seed(characterId)
        // The screen starts from a known online state whatever the shadow's default capabilities
        // are.
        network(online = true)
        until { seen("阿青") }
        click("阿青")
        // Waiting for the main branch label means the conversation itself is showing, not just the
        // list.
        until { seen("主分支") }
    }

    /** The default network with or without internet, told to the registered callbacks as a device would. */
    private fun network(online: Boolean) {
        val manager = backend.context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        // A fresh capabilities object each call: online adds only INTERNET, offline leaves it
        // empty.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Setting the shadow first keeps later queries of the manager in step with what the
        // callbacks are told.
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        // Callbacks run on the UI thread once Compose is idle, as the system would deliver a
        // change.
        compose.runOnIdle { shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) } }
    }

    /**
     * waitForIdle inside each poll lets recomposition and effects settle before the check; after
     * 30,000 ms without success waitUntil fails the test.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }
    /**
     * Fetching from onAllNodes returns an empty list rather than throwing when nothing matches, so
     * this works as a yes/no poll; substring false means the whole text must match.
     */
    private fun seen(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    /**
     * onNode needs exactly one match, so this fails if two clickable nodes carry the same text.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * The last of several matches, such as the actions button of the newest message.
     */
    private fun clickLast(description: String) = compose.onAllNodes(hasContentDescription(description) and hasClickAction()).onLast().performClick()
    /**
     * Assumes a single editable field; dialogs with their own field are typed into with
     * onAllNodes(...).onLast() instead.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextInput(text)
    private fun send(text: String) {
        type(text)
        clickLast("发送")
    }
    private fun idle() = until { !container.chatRunCoordinator.isRunning(characterId) }
    /**
     * The tests expect the backend's answer to a message to contain this text.
     */
    private fun reply(text: String) = "你说「$text」，我听到了。"

    /**
     * Writes a 40×30 red PNG into the cache under [name] and returns it, replacing any file of
     * that name.
     */
    private fun png(name: String): File = File(backend.context.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Answers the permission request the screen just made, as the system would after the user allowed it. */
    private fun allow(permission: String) {
        val request = shadowOf(compose.activity).lastRequestedPermission
        // The screen must have asked for exactly this one permission, nothing more.
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        // Granted before the result is sent, so a permission check the screen makes on the result
        // passes.
        shadowOf(compose.activity.application).grantPermissions(permission)
        // The recorded request code routes the result to the launcher that asked.
        compose.runOnIdle { compose.activity.activityResultRegistry.dispatchResult(request.requestCode, true) }
    }

    @Test
    fun aTextTurnWithWebSearchStreamsInStaysAndCopies() {
        open("text@example.com")
        until { seen("你好，我是阿青。") }
        clickLast("更多")
        click("联网搜索")
        until { seen("已开启联网搜索", substring = true) }
        // 150 ms between events slows the stream enough to catch it half-way.
        backend.server.chat.eventDelayMillis = 150
        send("今天下雨吗")
        // The reply shows while it streams, then stays once read back from the store.
        until { compose.onAllNodes(hasText(reply("今天下雨吗"), substring = true)).fetchSemanticsNodes().isEmpty() && seen("你说「", substring = true) }
        until { seen("我参考了联网搜索", substring = true) }
        idle()
        // Exactly one match after the run ends, so the streamed bubble was replaced by the stored
        // message, not shown beside it.
        assertEquals(1, compose.onAllNodes(hasText(reply("今天下雨吗"), substring = true)).fetchSemanticsNodes().size)
        // The composer is emptied once the turn is sent.
        assertEquals("", compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        clickLast("消息操作")
        click("复制")
        val clipboard = backend.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // startsWith, as the substring matches above allow the message to hold more than the reply
        // text.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith(reply("今天下雨吗")))
    }

    @Test
    fun imagesFromTheGalleryAndTheCameraGoWithTheTurnAndOpenInTheViewer() {
        // The manifest's file provider, which Robolectric leaves to the test to start.
        forgetFileProviderRoots()
        // The authority must be the one the app builds its camera Uri with, or resolving that Uri
        // fails.
        Robolectric.buildContentProvider(FileProvider::class.java).create(
            ProviderInfo().apply { authority = "com.galvatia.product.android.fileprovider"; grantUriPermissions = true },
        )
        open("images@example.com")
        // The shadow records each activity started for a result and lets the test answer it.
        val shadow = shadowOf(compose.activity)
        clickLast("添加附件")
        click("相册")
        val gallery = shadow.nextStartedActivityForResult
        // The picked image comes back as a file Uri to a red PNG in the cache.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png("picked.png"))))
        until { compose.onAllNodes(hasContentDescription("待发送的图片")).fetchSemanticsNodes().size == 1 }

        // The camera is asked for with its explanation first.
        clickLast("添加附件")
        click("拍照")
        // The explanation dialog comes before the system's permission request.
        until { seen("需要相机权限") }
        click("继续")
        allow(Manifest.permission.CAMERA)
        // A cancelled shot is told; the next one that succeeds clears the notice.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        until { seen("拍照未完成，请重试。") }
        clickLast("添加附件")
        click("拍照")
        val camera = shadow.nextStartedActivityForResult
        // The app hands the camera an output Uri; the test plays the camera by writing the photo
        // where that Uri points, cacheDir/images/<last segment>.
        val output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val photo = File(File(backend.context.cacheDir, "images"), output.lastPathSegment!!)
        // copyTo refuses an existing target, so the shot file must be new.
        png("shot.png").copyTo(photo)
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        until { compose.onAllNodes(hasContentDescription("待发送的图片")).fetchSemanticsNodes().size == 2 }
        assertFalse(seen("拍照未完成，请重试。"))

        send("看看这两张")
        until { seen("我看到了 2 张图片", substring = true) }
        // The camera's file is gone once the turn has been sent.
        assertFalse(photo.exists())
        idle()
        // The last clickable node described as the first of two opens the viewer there.
        compose.onAllNodes(hasContentDescription("第 1 / 2 张") and hasClickAction()).onLast().performClick()
        until { seen("第 1 / 2 张") }
        click("下一张")
        until { seen("第 2 / 2 张") }
        click("关闭")
        // Cleared again so the next test's FileProvider does not resolve to this test's folders.
        forgetFileProviderRoots()
    }

    /** FileProvider keeps each authority's folders in a static map, which outlives this test's app and its folders. */
    private fun forgetFileProviderRoots() =
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    @Test
    fun aStreamingReplyStopsAndAFailedTurnIsRetried() {
        open("stop@example.com")
        // 200 ms between events keeps the reply streaming long enough to press stop.
        backend.server.chat.eventDelayMillis = 200
        send("请给我讲一个很长很长的故事，关于山、河、森林和一只迷路的小狐狸。")
        until { seen("你说「", substring = true) }
        clickLast("停止回复")
        until { seen("回复已取消。") }
        // The cancelled run must have ended before the next turn is sent.
        idle()

        // A turn the server refuses shows its reason and its retry.
        backend.server.chat.eventDelayMillis = 5
        // A zero daily limit makes the server refuse the turn with its quota message.
        backend.server.dailyTokenLimit = 0
        send("你好")
        until { seen("今日额度已用完", substring = true) }
        // Restored before retrying, so the retried turn succeeds.
        backend.server.dailyTokenLimit = 200_000
        click("重试")
        until { seen(reply("你好")) }
        // A successful retry clears the error.
        assertFalse(seen("今日额度已用完", substring = true))
    }

    @Test
    fun aReplyRegeneratesIntoANewBranchAndBranchesAreManaged() {
        open("branches@example.com")
        send("第一句")
        until { seen(reply("第一句")) }
        idle()
        clickLast("消息操作")
        click("在新分支中重新生成")
        until { seen("分支 2") }
        // The regenerated reply fills the new branch.
        until { seen(reply("第一句")) }
        idle()

        clickLast("分支")
        until { seen("主分支") }
        // The main branch has no delete; tapping it switches back.
        clickLast("主分支 操作")
        // The main branch's menu offers no delete.
        assertFalse(seen("删除"))
        click("重命名")
        click("取消")
        // Picking the main branch switches back, so the header no longer shows 分支 2.
        click("主分支")
        until { !seen("分支 2") }

        clickLast("分支")
        until { seen("分支 2") }
        clickLast("分支 2 操作")
        click("重命名")
        until { seen("重命名分支") }
        // The rename dialog's field is the last editable node; its current title is cleared before
        // typing.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("岔路")
        click("保存")
        // The menu's description follows the branch title, so a renamed branch answers to 岔路 操作.
        until { compose.onAllNodes(hasContentDescription("岔路 操作")).fetchSemanticsNodes().isNotEmpty() }
        clickLast("岔路 操作")
        click("删除")
        until { seen("删除分支") }
        // The last clickable 删除 is taken as the dialog's confirm button.
        compose.onAllNodes(hasText("删除") and hasClickAction()).onLast().performClick()
        until { !seen("岔路") }

        click("新建分支（复制当前分支）")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("新的路")
        click("创建")
        until { seen("新的路") && !seen("关闭") }
        // The store agrees: the deleted branch is gone and the copy follows the main branch.
        assertEquals(listOf("主分支", "新的路"), runBlocking { container.chatRepository.branches(characterId) }.map { it.title })
    }

    @Test
    fun olderMessagesLoadAtTheTopKeepingThePlaceAndDaysAreDivided() {
        // 09:00 yesterday in the device zone, with its offset.
        val yesterday = LocalDate.now().minusDays(1).atTime(9, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime()
        // 250 times: indices 0–124 fall the day before yesterday from 09:00 (index 124 at 11:04),
        // 125–249 fall yesterday from 11:05, one minute apart.
        val days = List(250) { if (it < 125) yesterday.minusDays(1).plusMinutes(it.toLong()) else yesterday.plusMinutes(it.toLong()) }
        open("older@example.com") { id ->
            val database = runBlocking { container.chatDatabaseProvider.open(container.chatRepository.currentUserId()!!) }
            // Only the main branch exists yet, so single() holds.
            val branch = runBlocking { container.chatRepository.branches(id) }.single().id
            // Removes the opening message, leaving only the seeded 250.
            database.exec("DELETE FROM messages WHERE character_id=?", arrayOf(id))
            days.forEachIndexed { index, time ->
                database.exec(
                    "INSERT INTO messages(character_id, branch_id, message_id, turn_id, role, content, display_content, timestamp, origin, channel, images_json) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                    arrayOf(id, branch, "m$index", "t$index", if (index % 2 == 0) "user" else "assistant", "消息 ${index + 1}", "消息 ${index + 1}", time.toString(), "user", "main", "[]"),
                )
            }
        }
        // The newest message is showing, so the first page has loaded.
        until { seen("消息 250") }
        val list = compose.onNode(hasScrollAction())
        list.performScrollToIndex(0)
        until { seen("加载更早的消息") }
        // The top of the first page is 消息 51, so 消息 1–50 remain to load.
        assertTrue(seen("消息 51"))
        click("加载更早的消息")
        // The page goes on top, and the row in view stays in view. The test's effect dispatcher
        // resumes the load on a worker thread, so a frame may fall between the rows and the scroll.
        until { !seen("加载更早的消息") && seen("消息 51") }
        list.performScrollToIndex(0)
        // With the earlier page in place the list now reaches 消息 1.
        until { seen("消息 1") }
        // The first message carries its day's time label.
        assertTrue(seen(messageTimeLabel(days.first().toString())!!))
        list.performScrollToIndex(125)
        // The first message of yesterday carries a label, while the next, one minute later, gets
        // none of its own.
        until { seen(messageTimeLabel(days[125].toString())!!) }
        assertFalse(seen(messageTimeLabel(days[126].toString())!!))
    }

    @Test
    fun theMemoryPanelShowsWhatTheCharacterKeepsAndAMemoryIsDeleted() {
        open("memory@example.com")
        send("我喜欢下雨天")
        until { seen(reply("我喜欢下雨天")) }
        idle()
        // Memory is written after the turn ends, so the store is polled until an episodic entry
        // exists before the panel opens.
        until { runBlocking { container.chatRepository.memorySummary(characterId) }.episodic.isNotEmpty() }
        clickLast("记忆")
        until { seen("共 1 段回忆") }
        assertTrue(seen("关系阶段"))
        click("资料")
        until { seen("关于你") }
        click("印象")
        until { seen("整体印象") }
        click("回忆")
        until { seen("删除记忆") }
        click("删除记忆")
        until { seen("还没有记忆") }
        // Deleting in the panel empties the store too.
        assertTrue(runBlocking { container.chatRepository.memorySummary(characterId) }.episodic.isEmpty())
    }

    @Test
    fun aHeldRecordingIsTranscribedIntoTheDraftAndASlideUpCancelsIt() {
        // One second of a loud square wave from the microphone, then nothing.
        val spoken = ByteArray(32_000) { if (it % 2 == 1) (if (it / 64 % 2 == 0) 0x40 else 0xC0).toByte() else 0 }
        // Shared with the source below; set back to 0 before the second recording so it reads the
        // same second again.
        var offset = 0
        val source = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Hands out what is left and 0 once the array is used up.
                val count = minOf(sizeInBytes, spoken.size - offset)
                System.arraycopy(spoken, offset, audioData, offsetInBytes, count)
                offset += count
                return count
            }
        }
        // reset clears this provider after the test.
        ShadowAudioRecord.setSourceProvider { source }
        open("voice@example.com")
        clickLast("切换到语音输入")
        // Matches the button in either state, since its label changes while recording.
        val button = compose.onNode(hasText("按住说话") or hasText("正在录音", substring = true))
        // The first press asks for the microphone, with its explanation.
        button.performTouchInput { down(center); up() }
        until { seen("需要麦克风权限") }
        click("继续")
        allow(Manifest.permission.RECORD_AUDIO)

        button.performTouchInput { down(center) }
        // Held for a second, the timer reads 0:01.
        until { seen("正在录音 0:01") }
        button.performTouchInput { up() }
        // On release the transcript is put into the draft.
        until { seen("一段1.0秒的录音，声音很响。") }

        clickLast("切换到语音输入")
        offset = 0
        button.performTouchInput { down(center) }
        until { seen("正在录音", substring = true) }
        // Sliding 300 px up before lifting cancels the recording.
        button.performTouchInput { moveBy(androidx.compose.ui.geometry.Offset(0f, -300f)); up() }
        until { seen("按住说话") }
        clickLast("切换到文字输入")
        until { seen("一段1.0秒的录音，声音很响。") }
        // The draft keeps the first transcript and no transcription starts for the cancelled one.
        assertFalse(seen("正在转写…"))
    }

    @Test
    fun aReplyIsReadAloudAndStoppedAndNewRepliesAreReadWhenThatIsOn() {
        // Every clip reports 60,000 ms with no preparation delay, so playback is still running
        // when stop is pressed.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        open("speech@example.com")
        compose.onAllNodes(hasText("朗读") and hasClickAction()).onLast().performClick()
        until { seen("停止朗读") }
        // Only the opening message was synthesized so far.
        assertEquals(listOf("你好，我是阿青。"), backend.server.voice.synthesized.toList())
        click("停止朗读")
        until { !seen("停止朗读") }

        clickLast("更多")
        click("朗读回复")
        // Waits until the setting is stored before sending, so the next reply is read.
        until { runBlocking { container.chatRepository.characterSettings(characterId) }.voiceEnabled }
        send("念给我听")
        until { seen(reply("念给我听")) }
        until { seen("停止朗读") }
        assertTrue(backend.server.voice.synthesized.contains(reply("念给我听")))
    }

    @Test
    fun offlineTheComposerRefusesToSendAndSaysWhy() {
        open("offline@example.com")
        // Typed while online, so the draft exists before the composer disables.
        type("在吗")
        network(online = false)
        until { seen("离线中，仅可查看") }
        assertTrue(seen("当前处于离线状态", substring = true))
        // Field and send button are both disabled offline.
        compose.onNode(hasText("在吗")).assertIsNotEnabled()
        compose.onNode(hasContentDescription("发送")).assertIsNotEnabled()
        network(online = true)
        until { !seen("离线中，仅可查看") }
        // Back online, the kept draft sends without retyping.
        clickLast("发送")
        until { seen(reply("在吗")) }
    }

    @Test
    fun reopeningAConversationPicksUpTheRunAnEarlierProcessLeft() {
        // A scope apart from the app's, playing the earlier process; cancelled at the end.
        val earlier = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val text = "请给我讲一个很长很长的故事，关于山、河、森林和一只迷路的小狐狸。"
        open("resume@example.com") { id ->
            // The process before this one sent a turn; its stream hung mid-reply and the process died.
            val repository = container.chatRepository
            // A second coordinator over the same repository and user, separate from the
            // container's.
            val coordinator = ChatRunCoordinator(earlier, { repository.currentUserId() }, send = { c, t -> repository.send(c, t) }, retry = repository::retry)
            // The server holds the stream after event 4, leaving the run mid-reply.
            backend.server.chat.holdStreamAfterSeq = 4
            assertTrue(coordinator.send(id, text))
            val until = System.currentTimeMillis() + 20_000
            // Polls for up to 20 s until some run is accepted and has streamed text, before the
            // screen opens.
            while (coordinator.states.value.values.none { it.accepted && it.streaming.isNotEmpty() }) {
                assertTrue(System.currentTimeMillis() < until)
                Thread.sleep(20)
            }
        }
        until { seen(reply(text)) }
        idle()
        earlier.cancel()
        // The end of the run reloads the list from the store; the reply is counted once it is back.
        until { seen(reply(text)) }
        // The resumed reply appears exactly once, not once from each coordinator.
        assertEquals(1, compose.onAllNodes(hasText(reply(text))).fetchSemanticsNodes().size)
    }
}
