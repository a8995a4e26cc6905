/*
 * Keeps one login session as a single file, sealed with AES-GCM under a 256-bit key held in
 * Android Keystore. write turns the session into JSON, encrypts it and swaps the file in
 * atomically. read reverses this, and on any sign of damage it deletes the file and throws
 * SessionCorruptException. Key lookup and creation share a lock and a cached key.
 */
package com.galvatia.product.android.session

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class AndroidKeystoreSessionStore(
    context: Context,
) : SessionStore {
    /**
     * Record layout: one version byte, a 12-byte IV, then the GCM ciphertext with its 16-byte tag
     * appended.
     */
    private val file = File(context.filesDir, "session/session-v1.bin")
    /**
     * Unknown keys are skipped and null fields are left out when encoding, so absent nullable
     * fields read back as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * Guards loading and generation of the keystore key; cachedKey holds the key once found, so
     * later calls skip the keystore.
     */
    private val keyLock = Any()
    @Volatile
    private var cachedKey: SecretKey? = null

    /**
     * Returns null only when no file exists. A read I/O failure throws SessionStoreException and
     * leaves the file, while every check below deletes the file first, so the next read returns
     * null.
     */
    override suspend fun read(): StoredSession? = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext null
        // Anything over 64 KiB is rejected before it is loaded into memory.
        if (file.length() > MAX_BYTES) {
            deleteQuietly()
            throw SessionCorruptException("session file is too large")
        }

        val bytes = try {
            file.readBytes()
        } catch (error: IOException) {
            throw SessionStoreException("session read failed", error)
        }
        // The shortest valid record is the 13 header bytes plus the 16-byte tag, 29 bytes, because
        // GCM output is never shorter than its tag.
        if (bytes.size < HEADER_SIZE + GCM_TAG_BYTES) {
            deleteQuietly()
            throw SessionCorruptException("session file is truncated")
        }
        if (bytes[0].toInt() != VERSION) {
            deleteQuietly()
            throw SessionCorruptException("unsupported session version")
        }

        val iv = bytes.copyOfRange(1, 1 + IV_SIZE)
        val ciphertext = bytes.copyOfRange(1 + IV_SIZE, bytes.size)
        // Only looks up the key and never creates one, since a fresh key could not decrypt this
        // file.
        val key = existingKeyOrNull()
        if (key == null) {
            deleteQuietly()
            throw SessionCorruptException("session key is missing")
        }

        val plaintext = try {
            decrypt(key = key, iv = iv, ciphertext = ciphertext)
        } catch (error: Exception) {
            deleteQuietly()
            throw SessionCorruptException("session decrypt failed", error)
        }

        val persisted = try {
            json.decodeFromString<PersistedSessionDto>(plaintext.decodeToString())
        } catch (error: Exception) {
            deleteQuietly()
            throw SessionCorruptException("session decode failed", error)
        }
        // The header byte and the JSON payload carry the version separately, and both must equal
        // 1.
        if (persisted.version != VERSION) {
            deleteQuietly()
            throw SessionCorruptException("unsupported session payload version")
        }

        // A refresh expiry that parseServerInstant rejects is treated as corruption, like the
        // other failures.
        val refreshExpiresAt = try {
            parseServerInstant(persisted.refreshExpiresAt)
        } catch (error: Exception) {
            deleteQuietly()
            throw SessionCorruptException("session expiry is malformed", error)
        }

        StoredSession(
            refreshToken = persisted.refreshToken,
            refreshExpiresAt = refreshExpiresAt,
            identity = SessionIdentity(
                email = persisted.email,
                userId = persisted.userId,
                deviceId = persisted.deviceId,
                sessionId = persisted.sessionId,
            ),
        )
    }

    /**
     * Encrypts first and touches the disk only afterwards, so a cipher failure leaves the existing
     * file as it was.
     */
    override suspend fun write(session: StoredSession) = withContext(Dispatchers.IO) {
        val payload = json.encodeToString(session.toDto()).encodeToByteArray()
        val key = getOrCreateKey()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed; because randomized encryption is required, the keystore picks a fresh
        // one, which is read back from cipher.iv and stored in the record.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // decrypt feeds in the same AAD, so a record sealed under other AAD fails its tag check.
        cipher.updateAAD(AAD)
        val ciphertext = cipher.doFinal(payload)
        val iv = cipher.iv ?: throw SessionStoreException("unexpected GCM iv")
        if (iv.size != IV_SIZE) throw SessionStoreException("unexpected GCM iv")

        val record = ByteArray(1 + iv.size + ciphertext.size)
        record[0] = VERSION.toByte()
        iv.copyInto(record, 1)
        ciphertext.copyInto(record, 1 + iv.size)

        file.parentFile?.mkdirs()
        val atomicFile = AtomicFile(file)
        var output: FileOutputStream? = null
        try {
            output = atomicFile.startWrite()
            output.write(record)
            // Flushes the bytes to storage before finishWrite replaces the old file.
            output.fd.sync()
            atomicFile.finishWrite(output)
        } catch (error: Exception) {
            // failWrite discards the partial new file, and it is wrapped so that its own error
            // cannot replace the original one.
            output?.let { runCatching { atomicFile.failWrite(it) } }
            throw SessionStoreException("session write failed", error)
        }
    }

    override suspend fun clear() = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext
        val atomicFile = AtomicFile(file)
        runCatching { atomicFile.delete() }
        if (file.exists()) throw SessionStoreException("session delete failed")
    }

    private fun decrypt(
        key: SecretKey,
        iv: ByteArray,
        ciphertext: ByteArray,
    ): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        cipher.updateAAD(AAD)
        return cipher.doFinal(ciphertext)
    }

    /**
     * The return inside synchronized leaves the whole function, since synchronized and let are
     * inline; a keystore error yields null rather than throwing.
     */
    private fun existingKeyOrNull(): SecretKey? = synchronized(keyLock) {
        cachedKey?.let { return it }
        val key = runCatching {
            KeyStore.getInstance(KEYSTORE).apply { load(null) }
                .getKey(KEY_ALIAS, null) as? SecretKey
        }.getOrNull()
        if (key != null) cachedKey = key
        key
    }

    private fun getOrCreateKey(): SecretKey = synchronized(keyLock) {
        cachedKey?.let { return it }
        // Calling existingKeyOrNull while holding keyLock works because JVM monitors are
        // reentrant.
        existingKeyOrNull()?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        keyGenerator.generateKey().also { cachedKey = it }
    }

    private fun deleteQuietly() {
        runCatching { AtomicFile(file).delete() }
    }

    private companion object {
        const val VERSION: Int = 1
        const val KEYSTORE: String = "AndroidKeyStore"
        const val KEY_ALIAS: String = "tapestry.session.v1"
        const val TRANSFORMATION: String = "AES/GCM/NoPadding"
        const val IV_SIZE: Int = 12
        const val GCM_TAG_BITS: Int = 128
        const val GCM_TAG_BYTES: Int = GCM_TAG_BITS / Byte.SIZE_BITS
        const val HEADER_SIZE: Int = 1 + IV_SIZE
        const val MAX_BYTES: Int = 64 * 1024
        val AAD = "com.galvatia.product.android/session/v1".encodeToByteArray()
    }
}
