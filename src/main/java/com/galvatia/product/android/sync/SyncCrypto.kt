/*
 * The cryptography of sync and pairing. Ops are sealed with AES-256-GCM under the account's 32-byte
 * sync key (blob: version byte 1, 12-byte nonce, ciphertext with its 16-byte tag). Pairing uses an
 * ephemeral X25519 key pair: the phone proves it read the QR with HMAC-SHA256 keyed by the confirm
 * secret, and unwraps the sync key with AES-256-GCM under a key derived by HKDF-SHA256 from the
 * X25519 shared secret. The desktop peer must use the same labels below.
 */
package com.galvatia.product.android.sync

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object SyncCrypto {
    private const val OP_VERSION: Byte = 1
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    private val OP_AAD = "tapestry-sync-op-v1".toByteArray(Charsets.UTF_8)
    private val WRAP_AAD = "tapestry-sync-key-wrap-v1".toByteArray(Charsets.UTF_8)
    private const val PROOF_LABEL = "tapestry-pair-proof-v1"
    private val HKDF_INFO = "tapestry-pair-wrap-v1".toByteArray(Charsets.UTF_8)
    // The X.509 SubjectPublicKeyInfo header of an X25519 key; the raw 32 bytes follow it.
    private val X25519_SPKI_PREFIX = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x6e, 0x03, 0x21, 0x00,
    )
    private val random = SecureRandom()

    fun encryptOp(key: ByteArray, plaintext: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val sealed = gcm(Cipher.ENCRYPT_MODE, key, nonce, OP_AAD, plaintext)
        return byteArrayOf(OP_VERSION) + nonce + sealed
    }

    fun decryptOp(key: ByteArray, sealed: ByteArray): ByteArray {
        if (sealed.size < 1 + NONCE_BYTES + TAG_BITS / 8 || sealed[0] != OP_VERSION) {
            throw SyncCryptoException("malformed sealed op")
        }
        return try {
            gcm(Cipher.DECRYPT_MODE, key, sealed.copyOfRange(1, 1 + NONCE_BYTES), OP_AAD, sealed.copyOfRange(1 + NONCE_BYTES, sealed.size))
        } catch (error: GeneralSecurityException) {
            throw SyncCryptoException("op decrypt failed", error)
        }
    }

    fun standardBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun decodeStandardBase64(value: String): ByteArray = try {
        Base64.getDecoder().decode(value)
    } catch (error: IllegalArgumentException) {
        throw SyncCryptoException("invalid base64", error)
    }

    /** URL-safe alphabet; the padding may be left out. */
    fun decodeUrlBase64(value: String): ByteArray = try {
        Base64.getUrlDecoder().decode(value)
    } catch (error: IllegalArgumentException) {
        throw SyncCryptoException("invalid base64url", error)
    }

    fun generateEphemeralKeyPair(): KeyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair()

    fun rawPublicKey(publicKey: PublicKey): ByteArray = publicKey.encoded.let { it.copyOfRange(it.size - 32, it.size) }

    fun pairingProof(confirmSecret: ByteArray, pairingId: String, phonePublicKeyB64: String): ByteArray =
        hmac(confirmSecret, "$PROOF_LABEL\n$pairingId\n$phonePublicKeyB64".toByteArray(Charsets.UTF_8))

    fun sharedSecret(privateKey: PrivateKey, peerRaw: ByteArray): ByteArray {
        if (peerRaw.size != 32) throw SyncCryptoException("peer key must be 32 bytes")
        val agreement = KeyAgreement.getInstance("X25519").apply { init(privateKey) }
        // The peer key comes from the provider that took the private key, so both are of one kind.
        val peer = KeyFactory.getInstance("X25519", agreement.provider).generatePublic(X509EncodedKeySpec(X25519_SPKI_PREFIX + peerRaw))
        agreement.doPhase(peer, true)
        return agreement.generateSecret()
    }

    /** HKDF-SHA256 (RFC 5869) with an empty salt, one 32-byte output block. */
    fun derivePairingKey(shared: ByteArray): ByteArray {
        val pseudoRandomKey = hmac(ByteArray(32), shared)
        return hmac(pseudoRandomKey, HKDF_INFO + byteArrayOf(1))
    }

    fun unwrapSyncKey(pairingKey: ByteArray, nonce: ByteArray, wrapped: ByteArray): ByteArray {
        val key = try {
            gcm(Cipher.DECRYPT_MODE, pairingKey, nonce, WRAP_AAD, wrapped)
        } catch (error: GeneralSecurityException) {
            throw SyncCryptoException("sync key unwrap failed", error)
        }
        if (key.size != 32) throw SyncCryptoException("sync key must be 32 bytes")
        return key
    }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            updateAAD(aad)
            doFinal(input)
        }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }
}
