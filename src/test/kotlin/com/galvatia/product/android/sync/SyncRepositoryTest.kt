/*
 * Tests SyncRepository pairing and sync against the test backend's sync service. A DesktopPeer for
 * the signed-up account plays the paired desktop. A ChatRepository on the same
 * ChatDatabaseProvider and SyncSignal shows what sync writes locally, and its local changes raise
 * the signal that wakes the sync loop. Pairing takes the desktop's QR payload. syncNow then pulls
 * the desktop's bootstrap and later ops, while the started loop pushes local changes as encrypted
 * ops. Other tests cover an expired QR, a swapped desktop key, a desktop that answers late, and an
 * op sealed with another key.
 */
package com.galvatia.product.android.sync

import com.galvatia.product.android.chat.character.CharacterDraftDto
import com.galvatia.product.android.chat.net.ChatStreamClient
import com.galvatia.product.android.chat.repo.ChatRepository
import com.galvatia.product.android.chat.storage.ChatDatabaseProvider
import com.galvatia.product.android.testing.TestBackend
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.controlplane.DesktopPeer
import stubs.controlplane.sync

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SyncRepositoryTest {
    @get:Rule val backend = TestBackend()
    private lateinit var app: TestBackend.App
    private lateinit var chat: ChatRepository
    private lateinit var desktop: DesktopPeer
    /**
     * Built on first use and shared by both repositories, so sync and chat read and write the same
     * databases.
     */
    private val databases by lazy { ChatDatabaseProvider(backend.context) }
    /**
     * One signal shared with ChatRepository, so a local change there wakes the loop that
     * sync.start launches.
     */
    private val signal = SyncSignal()

    @Before fun setUp() {
        app = backend.App().signUp()
        chat = ChatRepository(
            chatDatabaseProvider = databases,
            sessionManager = app.sessionManager,
            apiClient = app.apiClient,
            streamClient = ChatStreamClient(app.apiClient.streaming, app.apiClient.base, app.apiClient),
            syncSignal = signal,
        )
        // The desktop peer belongs to the account created by signUp() in setUp.
        desktop = backend.server.sync.desktop(backend.server.accounts.getValue("user@example.com"))
    }

    /** As AppContainer builds it; [pause] stands in for the pairing poll's wait where a test needs it. */
    private fun repository(pause: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) }) = SyncRepository(
        chatDatabaseProvider = databases,
        sessionManager = app.sessionManager,
        apiClient = app.apiClient,
        syncKeyStore = SyncKeyStore(backend.context),
        syncSignal = signal,
        pause = pause,
    )

    /**
     * Pushes a character.create and a branch.create for id from the desktop, with revision 1 and
     * the current time as timestamps.
     */
    private fun desktopCharacter(id: String, name: String) {
        val now = Instant.now().toString()
        desktop.push("character.create", id, buildJsonObject {
            put("display_name", name); put("settings_json", "{}"); put("skill_files", JsonObject(emptyMap())); put("revision", 1); put("updated_at", now)
        })
        desktop.push("branch.create", id, buildJsonObject { put("branch_id", "$id-b1"); put("branch_num", 1); put("title", "主分支"); put("created_at", now) })
    }

    /**
     * Display names from the character.create envelopes only; envelopes of other kinds are
     * skipped.
     */
    private fun names(envelopes: List<JsonObject>) = envelopes.filter { (it["kind"] as JsonPrimitive).content == "character.create" }
        .map { (it["payload"]!!.jsonObject["display_name"] as JsonPrimitive).content }

    @Test fun pairsByQrThenSyncsBothWaysAndUnpairs() = runBlocking {
        val sync = repository()
        desktopCharacter("c-desk", "桌面角色")
        // Before pairing, syncNow reports NOT_PAIRED instead of throwing, even though the desktop
        // has ops waiting.
        assertEquals(SyncRunStatus.NOT_PAIRED, sync.syncNow().status)

        assertEquals(PairingOutcome.Paired, sync.pairWithQr(desktop.pairingQr()))
        // Just after pairing the repository counts as paired but still waits for the desktop's
        // bootstrap.
        assertTrue(sync.status().let { it.paired && it.awaitingBootstrap })

        // The first sync takes the desktop's bootstrap and then its snapshot.
        val first = sync.syncNow()
        assertEquals(SyncRunStatus.OK, first.status)
        assertEquals(listOf("桌面角色"), chat.characters().map { it.displayName })
        val status = sync.status()
        assertFalse(status.awaitingBootstrap || status.needsBootstrap)
        // The pull cursor equals the latest sequence syncNow reported, and the server's highest
        // acknowledged sequence equals it as well.
        assertTrue(status.lastSyncAt != null && status.lastPulledSeq == first.latestSeq)
        assertEquals(status.lastPulledSeq, backend.server.sync.log(desktop.userId).ackedSeq.values.max())

        // The background loop pushes a local change as soon as it is signalled.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        sync.start(scope)
        chat.createCharacter(CharacterDraftDto(identity = "小夏", opening = "你好"))
        val seen = mutableListOf<JsonObject>()
        val deadline = System.currentTimeMillis() + 20_000
        // Pulls from the desktop every 50 ms for up to 20 s until the new character's create op
        // shows up; pulled envelopes gather in seen.
        while ("小夏" !in names(seen) && System.currentTimeMillis() < deadline) {
            seen += desktop.pull()
            Thread.sleep(50)
        }
        scope.cancel()
        assertTrue("小夏" in names(seen))
        // Nothing local is left pending once the push went through.
        assertEquals(0, sync.status().pending)
        // The server only ever held ciphertext.
        val log = backend.server.sync.log(desktop.userId)
        // Decoding both sides as ISO-8859-1 maps each byte to one char, so this substring test
        // finds the name's UTF-8 bytes in any stored ciphertext.
        assertFalse(log.ops.any { op -> String(Base64.getDecoder().decode(op.ciphertext), Charsets.ISO_8859_1).contains(String("小夏".toByteArray(), Charsets.ISO_8859_1)) })

        assertTrue(sync.unpair().isSuccess)
        assertFalse(sync.status().paired)
        // After unpair, syncNow is back to NOT_PAIRED.
        assertEquals(SyncRunStatus.NOT_PAIRED, sync.syncNow().status)
    }

    @Test fun pairingRefusesAnExpiredCodeAndASwappedKeyAndWaitsForTheDesktop() = runBlocking {
        val sync = repository()
        // Only expires_at in the QR JSON is rewritten, to a past time, so expiry is the sole
        // reason for the refusal.
        val expired = desktop.pairingQr().replace(Regex("\"expires_at\":\"[^\"]+\""), "\"expires_at\":\"2020-01-01T00:00:00Z\"")
        assertEquals("PAIRING_EXPIRED", (sync.pairWithQr(expired) as PairingOutcome.Failed).code)

        // A fresh X25519 key; its encoded form ends in the 32-byte raw key, so takeLast(32) gives
        // a key of the right shape but the wrong value.
        val other = KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded.takeLast(32).toByteArray()
        val swapped = desktop.pairingQr().replace(Regex("\"desktop_public_key\":\"[^\"]+\""), "\"desktop_public_key\":\"${Base64.getEncoder().encodeToString(other)}\"")
        // With the key swapped, pairing fails with PAIRING_KEY_MISMATCH and the repository stays
        // unpaired.
        assertEquals("PAIRING_KEY_MISMATCH", (sync.pairWithQr(swapped) as PairingOutcome.Failed).code)
        assertFalse(sync.status().paired)

        // The desktop answers only after the phone's first poll got PAIRING_NOT_READY.
        desktop.answersAtOnce = false
        var waits = 0
        // pause runs between pairing polls. The first poll gets PAIRING_NOT_READY, pause counts
        // one wait and lets the desktop answer, and the second poll pairs, so waits ends at 1.
        val patient = repository(pause = { waits++; desktop.answerClaims() })
        assertEquals(PairingOutcome.Paired, patient.pairWithQr(desktop.pairingQr()))
        assertEquals(1, waits)
    }

    @Test fun anOpUnderAnotherKeyStopsThePullForABootstrap() = runBlocking {
        val sync = repository()
        assertEquals(PairingOutcome.Paired, sync.pairWithQr(desktop.pairingQr()))
        assertEquals(SyncRunStatus.OK, sync.syncNow().status)
        // Kept to show that the failing pull leaves the cursor where it was.
        val cursor = sync.status().lastPulledSeq

        // The desktop now seals its ops under a key other than the one set up at pairing.
        desktop.syncKey = ByteArray(32) { 7 }
        desktopCharacter("c-other", "另一把钥匙")
        val result = sync.syncNow()
        // The pull stops with NEEDS_BOOTSTRAP and SYNC_KEY_MISMATCH instead of applying the op it
        // cannot open.
        assertEquals(SyncRunStatus.NEEDS_BOOTSTRAP, result.status)
        assertEquals("SYNC_KEY_MISMATCH", result.errorCode)
        val status = sync.status()
        assertTrue(status.needsBootstrap)
        assertEquals(cursor, status.lastPulledSeq)
        // The character sent under the other key is not stored locally.
        assertTrue(chat.characters().isEmpty())
    }
}
