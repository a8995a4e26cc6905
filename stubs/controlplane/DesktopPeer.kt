/*
 * Stand-in for the paired desktop program (none can be had here): one per account, signed in as a
 * device of its own. It holds the account's 32-byte sync key, makes pairings and their QR JSON,
 * answers a phone's claim by checking the phone's proof (HMAC-SHA256 keyed by the QR's confirm
 * secret) and wrapping the sync key for the phone (X25519 ECDH → HKDF-SHA256 → AES-256-GCM), then
 * appends an encrypted bootstrap.begin for that phone followed by fresh copies of the ops it holds.
 * It can push ops of its own and pull and decrypt the phone's. Its cryptography is its own code,
 * with the labels the app's SyncCrypto uses.
 */
package stubs.controlplane

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class DesktopPeer(private val sync: SyncRoutes, val userId: String) {
    val deviceId = "desktop-" + UUID.randomUUID()
    private val random = SecureRandom()
    var syncKey: ByteArray = ByteArray(32).also(random::nextBytes)

    /** When false, claims wait until [answerClaims] is called (the desktop is slow to answer). */
    @Volatile var answersAtOnce = true

    private class Secrets(val keyPair: KeyPair, val confirmSecret: ByteArray)
    private val secrets = ConcurrentHashMap<String, Secrets>() // by pairing id

    /** Content ops this desktop holds (its own and pulled ones), re-sent after a new phone's bootstrap. */
    private val held = mutableListOf<Triple<String, String, JsonObject>>()
    private var pulledSeq = 0L

    /** Makes a pairing on the server and returns the QR JSON the phone scans. */
    fun pairingQr(expiresAt: Instant = sync.now().plus(SyncRoutes.PAIRING_LIFETIME)): String {
        val keyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val confirmSecret = ByteArray(32).also(random::nextBytes)
        val rawPublic = keyPair.public.encoded.let { it.copyOfRange(it.size - 32, it.size) }
        val pairing = SyncRoutes.Pairing(
            pairingId = "pair-" + UUID.randomUUID(),
            userId = userId,
            claimToken = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes)),
            expiresAt = expiresAt,
            desktopPublicKey = b64(rawPublic),
        )
        sync.openPairing(pairing)
        secrets[pairing.pairingId] = Secrets(keyPair, confirmSecret)
        return buildJsonObject {
            put("v", 1)
            put("pairing_id", pairing.pairingId)
            put("claim_token", pairing.claimToken)
            put("confirm_secret", Base64.getUrlEncoder().withoutPadding().encodeToString(confirmSecret))
            put("desktop_public_key", pairing.desktopPublicKey)
            put("expires_at", expiresAt.toString())
        }.toString()
    }

    fun onClaimed(pairingId: String) {
        if (answersAtOnce) answer(pairingId)
    }

    /** Answers every claimed pairing of this desktop that is still waiting. */
    fun answerClaims() {
        sync.pairings.values.filter { it.userId == userId && it.state == "claimed" }.forEach { answer(it.pairingId) }
    }

    private fun answer(pairingId: String) {
        val pairing = sync.pairings[pairingId] ?: return
        val mine = secrets[pairingId] ?: return
        val phoneRaw: ByteArray
        synchronized(pairing) {
            if (pairing.state != "claimed") return
            phoneRaw = Base64.getDecoder().decode(pairing.phonePublicKey)
            val expected = hmac(mine.confirmSecret, "tapestry-pair-proof-v1\n$pairingId\n${pairing.phonePublicKey}".toByteArray())
            // A proof that does not match means the key did not come from the phone that read the QR.
            if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(pairing.phoneProof))) {
                pairing.state = "rejected"
                return
            }
            val agreement = KeyAgreement.getInstance("X25519").apply { init(mine.keyPair.private) }
            val phoneKey = KeyFactory.getInstance("X25519", agreement.provider).generatePublic(X509EncodedKeySpec(X25519_PREFIX + phoneRaw))
            val shared = agreement.run { doPhase(phoneKey, true); generateSecret() }
            val wrappingKey = hmac(hmac(ByteArray(32), shared), "tapestry-pair-wrap-v1".toByteArray() + byteArrayOf(1))
            val nonce = ByteArray(12).also(random::nextBytes)
            pairing.wrappedKey = b64(seal(wrappingKey, nonce, "tapestry-sync-key-wrap-v1", syncKey))
            pairing.wrapNonce = b64(nonce)
            pairing.state = "key_ready"
        }
        val target = MessageDigest.getInstance("SHA-256").digest(phoneRaw).joinToString("") { "%02x".format(it) }
        append("bootstrap.begin", "", buildJsonObject { put("target", target); put("snapshot", "desktop") })
        synchronized(held) { held.toList() }.forEach { (kind, characterId, payload) -> append(kind, characterId, payload) }
    }

    /** Pushes one op of the desktop's own; returns its op id. */
    fun push(kind: String, characterId: String, payload: JsonObject): String {
        synchronized(held) { held += Triple(kind, characterId, payload) }
        return append(kind, characterId, payload)
    }

    /** Pulls, decrypts and acknowledges the other devices' ops; returns their envelopes. */
    fun pull(): List<JsonObject> {
        val (ops, _) = sync.pull(userId, deviceId, pulledSeq, SyncRoutes.MAX_PULL)
        val envelopes = ops.map { op ->
            val sealed = Base64.getDecoder().decode(op.ciphertext)
            require(sealed[0] == 1.toByte()) { "unknown op version" }
            val plain = open(syncKey, sealed.copyOfRange(1, 13), "tapestry-sync-op-v1", sealed.copyOfRange(13, sealed.size))
            Json.parseToJsonElement(plain.decodeToString()).jsonObject
        }
        envelopes.forEach { envelope ->
            val kind = (envelope["kind"] as JsonPrimitive).content
            if (kind != "bootstrap.begin") {
                synchronized(held) { held += Triple(kind, (envelope["character_id"] as JsonPrimitive).content, envelope["payload"]!!.jsonObject) }
            }
        }
        ops.lastOrNull()?.let { pulledSeq = it.seq; sync.ack(userId, deviceId, it.seq) }
        return envelopes
    }

    private fun append(kind: String, characterId: String, payload: JsonObject): String {
        val opId = "op-" + UUID.randomUUID()
        val envelope = buildJsonObject {
            put("v", 1)
            put("op_id", opId)
            put("kind", kind)
            put("character_id", characterId)
            put("created_at", sync.now().toString())
            put("payload", payload)
        }
        val nonce = ByteArray(12).also(random::nextBytes)
        val sealed = byteArrayOf(1) + nonce + seal(syncKey, nonce, "tapestry-sync-op-v1", envelope.toString().toByteArray())
        sync.append(userId, deviceId, opId, b64(sealed))
        return opId
    }

    private fun seal(key: ByteArray, nonce: ByteArray, aad: String, plain: ByteArray): ByteArray =
        gcm(Cipher.ENCRYPT_MODE, key, nonce, aad, plain)

    private fun open(key: ByteArray, nonce: ByteArray, aad: String, sealed: ByteArray): ByteArray =
        gcm(Cipher.DECRYPT_MODE, key, nonce, aad, sealed)

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: String, input: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad.toByteArray())
            doFinal(input)
        }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private companion object {
        val X25519_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00)
    }
}
