/*
 * Covers the characters tab, the character editor and the conversations tab, with MainActivity
 * signed in to the shared TestBackend server. Each test signs in a fresh account via start(). Some
 * tests drive the editor by its labelled fields and buttons; others seed characters straight
 * through the app's chat repository and appearance store. Pictures are handed back to the image
 * picker through the activity shadow. Results are checked on screen, in the repository, and with
 * raw SQL against the account's chat database, including rows in sync_outbox. Server limits
 * changed by a test are restored in finally, because later tests share the server.
 */
package com.galvatia.product.android.ui.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.galvatia.product.android.MainActivity
import com.galvatia.product.android.R
import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.repo.CharacterAiSettings
import com.galvatia.product.android.chat.repo.messageClock
import com.galvatia.product.android.testing.AppDriver
import com.galvatia.product.android.testing.TestBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.controlplane.voice

/** The characters and conversations tabs and the character editor, driven from MainActivity, signed in against the control-plane replacement. */
@RunWith(RobolectricTestRunner::class)
class CharacterScreensTest {
    companion object {
        /**
         * One server for the whole class, so each test signs in with a different email.
         */
        @get:ClassRule @JvmStatic val backend = TestBackend()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(compose, backend)
    private val container get() = app.app.container
    /**
     * A getter over the live container, so it always reads the running app's repository.
     */
    private val repository get() = container.chatRepository

    /** Signs [email] in through the app, accepts the legal terms and waits for the characters tab. */
    private fun start(email: String) {
        app.signIn(email)
        app.waitFor(text(R.string.legal_accept))
        app.click(R.string.legal_accept)
        app.waitFor(text(R.string.mobile_chat))
    }

    /** The open conversation of [name]: its top bar, with the list gone. */
    private fun inConversation(name: String) = seen(name) && !seen(text(R.string.my_characters)) && !seen(text(R.string.nav_characters))

    /**
     * Formats resources with the test context, so the strings match what the app renders.
     */
    private fun text(id: Int, vararg args: Any) = backend.context.getString(id, *args)
    private fun seen(text: String, substring: Boolean = false) = app.seen(text, substring)
    private fun until(condition: () -> Boolean) = app.until(condition)
    private fun waitFor(text: String, substring: Boolean = false) = until { seen(text, substring) }
    /** Clicks the button labelled [label], scrolled into view where it sits in a scrolling list. */
    private fun click(label: String) = compose.onNode(hasText(label) and hasClickAction())
        .apply { runCatching { performScrollTo() } }.performClick()
    private fun click(label: Int) = click(text(label))
    /**
     * Finds an editable field by its label text and scrolls it into view before input.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(text(label))).performScrollTo()
    private fun type(label: Int, value: String) = field(label).performTextInput(value)
    /**
     * Reads a field's current content from its EditableText semantics, which the label-based
     * matcher alone doesn't expose.
     */
    private fun fieldText(label: Int): String =
        compose.onNode(hasSetTextAction() and hasText(text(label))).fetchSemanticsNode()
            .config[SemanticsProperties.EditableText].text

    /** A picture file to hand back as the picker's result. */
    private fun picture(name: String, color: Int): Uri = Uri.fromFile(File(backend.context.cacheDir, name).apply {
        // A 40×30 PNG filled with [color] in the cache directory; the colors only keep the
        // pictures apart.
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    })

    /** Clicks [label], which starts the image picker, and answers it with [uri]. */
    private fun pick(label: String, uri: Uri) {
        click(label)
        compose.waitForIdle()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // Returns RESULT_OK with [uri] to the picker request, then lets the screen settle before
        // the next step.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    @Test
    fun createACharacterWithAiFillSettingsVoicePreviewAndImagesThenOpenIt() {
        // Gives every media source a 300 ms duration and no preparation delay, so the voice
        // preview can play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        start("create@example.com")
        waitFor(text(R.string.characters_empty))
        click(R.string.create_character)
        // AI fill needs the name first, then fills only the blank fields.
        click(R.string.character_ai_fill)
        waitFor(text(R.string.character_ai_name_required))
        type(R.string.character_name, "阿青")
        type(R.string.character_personality, "温柔")
        click(R.string.character_ai_fill)
        waitFor(text(R.string.character_ai_completed))
        // The typed personality is kept, while the blank opening and worldview fields are filled.
        assertEquals("温柔", fieldText(R.string.character_personality))
        assertEquals("你好，我是阿青。", fieldText(R.string.character_opening))
        assertEquals("与「温柔」相称的世界观。", fieldText(R.string.character_worldview))

        click(R.string.relationship_mode_natural)
        click(R.string.response_short)
        click(R.string.voice_follow_default)
        click("精英男声")
        click(R.string.voice_preview)
        // The preview's sample line reaching the server's voice synthesis shows the preview
        // request was made.
        until { backend.server.voice.synthesized.contains("你好，我是你的陪伴角色，今天过得怎么样？") }
        compose.onNode(hasText(text(R.string.voice_reply_default))).performScrollTo()
        // After scrolling to the reply-voice setting, the first toggleable on screen is switched;
        // the stored settings below expect voiceEnabled true.
        compose.onAllNodes(isToggleable())[0].performClick()
        pick("选择头像", picture("avatar.png", Color.RED))
        pick("选择角色背景", picture("background.png", Color.BLUE))
        compose.onNode(hasText(text(R.string.create_character)) and hasClickAction()).performScrollTo().performClick()
        waitFor(text(R.string.open))
        // The done screen shows the avatar just saved, not the name's first letter.
        until { !seen("阿") }

        val character = runBlocking { repository.characters() }.single()
        assertEquals("阿青", character.displayName)
        assertEquals("温柔", runBlocking { repository.characterDraft(character.id) }.personality)
        val settings = runBlocking { repository.characterSettings(character.id) }
        // Expected values: relationship mode natural, short replies, the chosen voice's id, and
        // voice on.
        assertEquals(listOf("natural", "short", "male-qn-jingying", "true"),
            listOf(settings.relationshipMode, settings.length, settings.voiceId, settings.voiceEnabled.toString()))
        // Both pictures are stored per character id in the appearance store.
        assertTrue(container.appearanceStore.hasAvatar(character.id))
        assertTrue(container.appearanceStore.hasCharacterBackground(character.id))

        click(R.string.open)
        until { inConversation("阿青") }
    }

    @Test
    fun anEmptyNameIsRefusedAFailedFillIsShownThenTwoCharactersAreCreated() {
        start("refusals@example.com")
        waitFor(text(R.string.characters_empty))
        click(R.string.create_character)
        // The first click opens the editor; the second submits with an empty name and is refused.
        click(R.string.create_character)
        waitFor("请先填写角色名字")
        assertTrue(runBlocking { repository.characters() }.isEmpty())
        type(R.string.character_name, "小满")
        // A zero daily limit makes AI fill fail with the quota message. The limit is restored in
        // finally for the tests that follow.
        backend.server.dailyTokenLimit = 0
        try {
            click(R.string.character_ai_fill)
            waitFor("今日额度已用完", substring = true)
        } finally {
            backend.server.dailyTokenLimit = 200_000
        }
        // The failed fill leaves the field blank.
        assertEquals("", fieldText(R.string.character_personality))
        click(R.string.create_character)
        waitFor(text(R.string.create_another_character))
        click(R.string.create_another_character)
        waitFor(text(R.string.character_name))
        // Creating another character starts from an empty form.
        assertEquals("", fieldText(R.string.character_name))
        type(R.string.character_name, "阿青")
        click(R.string.create_character)
        waitFor(text(R.string.create_another_character))
        click(R.string.back)
        waitFor(text(R.string.my_characters))
        assertTrue(seen("小满") && seen("阿青"))
    }

    @Test
    fun theListOpensAConversationAndDeletesACharacterAfterConfirmation() {
        start("list@example.com")
        val (kept, gone) = runBlocking {
            // Creates two characters straight through the repository; the list picks them up from
            // there.
            listOf("阿青", "小满").map { repository.createCharacter(CharacterDraftDto(identity = it, opening = "你好，我是$it。")) }
        }
        runBlocking {
            // Stores pictures for the character about to be deleted, so the test can check that
            // deletion removes them.
            container.appearanceStore.setAvatar(gone.id, picture("gone.png", Color.GREEN))
            container.appearanceStore.setCharacterBackground(gone.id, picture("gone-bg.png", Color.GRAY))
        }
        waitFor("小满")
        click("阿青")
        until { inConversation("阿青") }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("小满")

        // The delete asks first; cancelling keeps the character.
        val menus = compose.onAllNodes(hasContentDescription(text(R.string.character_actions)))
        // Opens the second row's menu; the final checks show this is the character being deleted.
        menus[1].performClick()
        click(R.string.delete_character)
        waitFor(text(R.string.delete_character_title))
        click(R.string.cancel)
        assertTrue(seen("小满"))
        menus[1].performClick()
        click(R.string.delete_character)
        click(R.string.delete_action)
        until { !seen("小满") }
        // Only the kept character remains in the repository, and its pictures are gone from the
        // appearance store.
        assertEquals(listOf(kept), runBlocking { repository.characters() })
        assertFalse(container.appearanceStore.hasAvatar(gone.id))
        assertFalse(container.appearanceStore.hasCharacterBackground(gone.id))
        assertTrue(seen("阿青"))
    }

    @Test
    fun editLoadsTheCharacterAndSavesChangesWithSyncEntries() {
        start("edit@example.com")
        val character = runBlocking {
            repository.createCharacter(CharacterDraftDto(identity = "阿青", personality = "温柔")).also {
                // Sets a strict persona first, so the editor must load existing settings as well
                // as the draft.
                repository.updateCharacterSettings(it.id, CharacterAiSettings(personaMode = "strict"))
            }
        }
        waitFor("阿青")
        compose.onAllNodes(hasContentDescription(text(R.string.character_actions)))[0].performClick()
        click(R.string.edit_character)
        waitFor(text(R.string.save))
        assertEquals("温柔", fieldText(R.string.character_personality))
        compose.onNode(hasText(text(R.string.persona_strict)) and isSelected()).assertExists()
        field(R.string.character_personality).performTextClearance()
        type(R.string.character_personality, "活泼")
        click(R.string.action_rich)
        // Counts sync_outbox rows before saving; the single save must add exactly two.
        val outboxBefore = outbox(character.id)
        click(R.string.save)
        waitFor(text(R.string.my_characters))
        assertEquals("活泼", runBlocking { repository.characterDraft(character.id) }.personality)
        val settings = runBlocking { repository.characterSettings(character.id) }
        assertEquals("strict" to "rich", settings.personaMode to settings.action)
        assertEquals(2, outbox(character.id) - outboxBefore)
    }

    @Test
    fun aFailedLoadOffersRetry() {
        start("retry@example.com")
        val character = runBlocking { repository.createCharacter(CharacterDraftDto(identity = "阿青")) }
        waitFor("阿青")
        // The row is gone from the store while the list still shows it: the editor can't load it.
        val row = arrayOf<Any?>(character.id, "阿青", "{}", "2026-01-01T00:00:00Z", "1", "2026-01-01T00:00:00Z")
        // Removes the row from the account's database directly, behind the repository, while the
        // list still shows the character.
        database().exec("DELETE FROM characters WHERE id = ?", arrayOf(character.id))
        compose.onAllNodes(hasContentDescription(text(R.string.character_actions)))[0].performClick()
        click(R.string.edit_character)
        waitFor(text(R.string.character_read_failed))
        assertFalse(seen(text(R.string.save)))
        // Back in the store, the retry loads it.
        database().exec("INSERT INTO characters(id, display_name, settings_json, created_at, revision, updated_at) VALUES (?,?,?,?,?,?)", row)
        click(R.string.retry)
        waitFor(text(R.string.save))
        assertEquals("阿青", fieldText(R.string.character_name))
    }

    @Test
    fun conversationsAreListedNewestFirstWithTheLastMessageAndOpen() {
        start("recent@example.com")
        val (first, second) = runBlocking {
            listOf("阿青", "小满").map { repository.createCharacter(CharacterDraftDto(identity = it, opening = "你好，我是$it。")) }
        }
        // send returns true when the run starts; the test then waits until it is no longer
        // running.
        assertTrue(container.chatRunCoordinator.send(first.id, "晚上好"))
        until { !container.chatRunCoordinator.isRunning(first.id) }
        click(R.string.nav_conversations)
        // The reply fragment shows the conversation list has the latest message.
        waitFor("你说「晚上好」", substring = true)
        // texts() lists screen text in order, so the character with the newer message must come
        // first.
        val rows = app.texts().filter { it == "阿青" || it == "小满" }
        assertEquals(listOf("阿青", "小满"), rows)
        // The newest conversation's time must appear in messageClock's format.
        assertTrue(seen(messageClock(runBlocking { repository.recentConversations() }.first().timestamp)))
        click("小满")
        until { inConversation("小满") }
    }

    /**
     * Opens the chat database of the signed-in user; the test fails if no user is current.
     */
    private fun database() = runBlocking { container.chatDatabaseProvider.open(repository.currentUserId()!!) }

    /**
     * Counts this character's rows in sync_outbox by reading the first column of the single-row
     * result.
     */
    private fun outbox(characterId: String): Int =
        database().query("SELECT COUNT(*) FROM sync_outbox WHERE character_id = ?", arrayOf(characterId))
            .use { it.moveToFirst(); it.getInt(0) }
}
