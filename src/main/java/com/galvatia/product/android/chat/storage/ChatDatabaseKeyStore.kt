/*
 * Keeps one random 32-byte chat database key per account, stored only in encrypted form at
 * accounts/<id>/local-core under the app's files directory. loadOrCreate validates the id, then
 * either reads and decrypts the existing key file through the shared Keystore key or, for a new
 * database, generates, encrypts and writes a fresh key. Each key file holds a version byte, the
 * GCM IV and the ciphertext. The ciphertext is tied to the account id as associated data, so a
 * file copied to another account fails to decrypt. Every public method checks that the id is a
 * canonical UUID before touching the filesystem.
 */
package com.galvatia.product.android.chat.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Owns the random key for the per-account chat database. The key is
 * generated once, wrapped with an Android Keystore AES-GCM key bound to the
 * account id, and persisted as an atomically-replaced file.
 */
class ChatDatabaseKeyStore(context: Context) {

    private val filesDir: File = context.filesDir
    private val random = SecureRandom()

    /**
     * Loads the database key for [userId], creating it if [databaseExists] is
     * false. Refuses to create a fresh key when the database file already
     * exists.
     */
    suspend fun loadOrCreate(userId: String, databaseExists: Boolean): ByteArray {
        // The file and Keystore work runs on the IO dispatcher. Every failure surfaces as
        // ChatDatabaseKeyException.
        return withContext(Dispatchers.IO) {
            requireUuid(userId)
            val file = keyFile(userId)
            if (file.exists()) {
                val wrapped = readWrapped(file, userId)
                // The decrypted key must be exactly 32 bytes.
                if (wrapped.size != KEY_BYTES) {
                    throw ChatDatabaseKeyException("chat database key has the wrong length")
                }
                wrapped
            } else {
                // A new key could not open a database that already exists, so a missing key file
                // is an error here rather than a reason to create one.
                if (databaseExists) {
                    throw ChatDatabaseKeyException(
                        "chat database exists but its wrapped key is missing",
                    )
                }
                val fresh = ByteArray(KEY_BYTES).also(random::nextBytes)
                // The key is returned only after it is persisted. A failed write throws, so no
                // caller ever receives a key that was not saved.
                writeWrapped(file, userId, fresh)
                fresh
            }
        }
    }

    /** Deletes the wrapped key for [userId]. */
    suspend fun deleteKey(userId: String) {
        withContext(Dispatchers.IO) {
            requireUuid(userId)
            val file = keyFile(userId)
            if (file.exists()) {
                val atomic = AtomicFile(file)
                // Errors from the delete are ignored. The existence check that follows decides
                // whether deletion succeeded.
                runCatching { atomic.delete() }
                if (file.exists()) {
                    throw ChatDatabaseKeyException("could not delete the chat database key")
                }
            }
        }
    }

    /** The per-account database file location. */
    fun databaseFile(userId: String): File {
        requireUuid(userId)
        return File(profileDir(userId), DATABASE_NAME)
    }

    private fun keyFile(userId: String): File = File(profileDir(userId), KEY_FILE_NAME)

    private fun profileDir(userId: String): File {
        // The id is appended as a path component, so callers validate it first. A canonical UUID
        // holds only hex digits and dashes.
        return File(File(filesDir, "accounts"), userId).resolve("local-core")
    }

    private fun writeWrapped(file: File, userId: String, key: ByteArray) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateWrappingKey())
        cipher.updateAAD(aad(userId))
        val sealed = cipher.doFinal(key)
        // The Keystore key requires randomized encryption, so the provider picks the IV and it is
        // read back after encryption.
        val iv = cipher.iv
        if (iv == null || iv.size != IV_SIZE) {
            throw ChatDatabaseKeyException("unexpected wrapping IV")
        }
        // Record layout: 1 version byte, 12 IV bytes, then 32 key bytes plus a 16-byte tag. The
        // whole record is 61 bytes.
        val record = ByteArray(1 + iv.size + sealed.size)
        record[0] = VERSION.toByte()
        System.arraycopy(iv, 0, record, 1, iv.size)
        System.arraycopy(sealed, 0, record, 1 + iv.size, sealed.size)
        file.parentFile?.mkdirs()
        val atomic = AtomicFile(file)
        var stream: FileOutputStream? = null
        try {
            stream = atomic.startWrite()
            stream.write(record)
            // Syncs the data to disk before AtomicFile swaps the new file in place of the old one.
            stream.fd.sync()
            atomic.finishWrite(stream)
        } catch (error: Exception) {
            // Discards the partial write so the previous key file, if any, stays intact.
            if (stream != null) runCatching { atomic.failWrite(stream) }
            throw ChatDatabaseKeyException("could not write the chat database key", error)
        }
    }

    private fun readWrapped(file: File, userId: String): ByteArray {
        // Checks the length before reading so an oversized file is never loaded into memory.
        if (file.length() > MAX_WRAPPED_BYTES) {
            throw ChatDatabaseKeyException("wrapped chat database key is too large")
        }
        val record = try {
            file.readBytes()
        } catch (error: Exception) {
            throw ChatDatabaseKeyException("could not read the chat database key", error)
        }
        // The minimum is 29 bytes: version, IV and tag with an empty ciphertext.
        if (record.size < 1 + IV_SIZE + GCM_TAG_BYTES) {
            throw ChatDatabaseKeyException("wrapped chat database key is truncated")
        }
        if (record[0].toInt() != VERSION) {
            throw ChatDatabaseKeyException("unsupported chat database key version")
        }
        val iv = record.copyOfRange(1, 1 + IV_SIZE)
        val sealed = record.copyOfRange(1 + IV_SIZE, record.size)
        val key = existingWrappingKey()
            ?: throw ChatDatabaseKeyException("chat database wrapping key is missing")
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
            cipher.updateAAD(aad(userId))
            // A tag mismatch from another account id, a changed record or a replaced Keystore key
            // ends in the catch below.
            return cipher.doFinal(sealed)
        } catch (error: Exception) {
            throw ChatDatabaseKeyException(
                "could not unwrap the chat database key (wrong account or invalidated key)",
                error,
            )
        }
    }

    private fun existingWrappingKey(): SecretKey? {
        return runCatching {
            // Only an absent key yields null, which readWrapped reports as a missing key. A
            // Keystore failure throws, so a new key never replaces one that could not be read.
            val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            store.getKey(WRAPPING_ALIAS, null) as? SecretKey
        }.getOrElse { throw ChatDatabaseKeyException("could not read the chat database wrapping key", it) }
    }

    private fun getOrCreateWrappingKey(): SecretKey {
        // The lock is shared by all instances in the process. Two concurrent first writers
        // therefore cannot each generate a key under the same alias, where the later key would
        // replace the one that sealed the earlier file.
        synchronized(wrappingLock) {
            existingWrappingKey()?.let { return it }
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                KEYSTORE,
            )
            generator.init(
                KeyGenParameterSpec.Builder(
                    WRAPPING_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            return generator.generateKey()
        }
    }

    // Binds the wrapped key to the account it belongs to.
    private fun aad(userId: String): ByteArray =
        "com.galvatia.product.android/chatdb/v1/$userId".toByteArray(Charsets.UTF_8)

    private fun requireUuid(userId: String) {
        val parsed = runCatching { UUID.fromString(userId) }.getOrNull()
            ?: throw ChatDatabaseKeyException("account id is not a uuid")
        // UUID.fromString accepts short groups: "1-2-3-4-5" parses to
        // 00000001-0002-0003-0004-000000000005, which does not match and is rejected. Because both
        // sides are compared in lowercase, uppercase hex still passes.
        if (parsed.toString() != userId.lowercase(Locale.ROOT)) {
            throw ChatDatabaseKeyException("account id is not canonical")
        }
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val WRAPPING_ALIAS = "tapestry.chatdb.wrap.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"

        const val DATABASE_NAME = "chat.db"

        const val KEY_FILE_NAME = "chat-db-key.v1"
        const val VERSION = 1
        const val KEY_BYTES = 32
        const val IV_SIZE = 12
        const val GCM_TAG_BITS = 128
        const val GCM_TAG_BYTES = GCM_TAG_BITS / 8
        /**
         * Sets the upper bound for readWrapped's length check. A valid record is 61 bytes.
         */
        const val MAX_WRAPPED_BYTES = 256

        val wrappingLock = Any()
    }
}
