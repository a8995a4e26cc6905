/*
 * Keeps a 32-byte sync key on disk, encrypted with an AES-GCM key held in the Android keystore.
 * save encrypts with that keystore key, creating it on first use, and writes a version byte, the
 * IV and the ciphertext through AtomicFile. load reverses this and returns null only when no file
 * exists. A file that is malformed, has no keystore key or fails decryption is deleted before load
 * throws SyncKeyException, so the next load sees no file.
 */
package com.galvatia.product.android.sync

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

class SyncKeyStore(context: Context) {
    private val file = File(context.filesDir, "sync/sync-key-v1.bin")
    private val keyLock = Any()
    /**
     * Holds the keystore key once it is found or generated, and is shared by load and save under
     * keyLock.
     */
    @Volatile private var cachedKey: SecretKey? = null

    suspend fun load(): ByteArray? = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext null
        // Checked before reading, so an oversized file is never pulled into memory.
        if (file.length() > MAX_BYTES) {
            deleteQuietly()
            throw SyncKeyException("sync key file is too large")
        }
        val bytes = try {
            file.readBytes()
        } catch (error: IOException) {
            throw SyncKeyException("sync key read failed", error)
        }
        // Layout: version byte, GCM IV, then the encrypted 32-byte key with its tag.
        if (bytes.size != HEADER_SIZE + 32 + GCM_TAG_BYTES) {
            deleteQuietly()
            throw SyncKeyException("sync key file is truncated")
        }
        if (bytes[0] != VERSION.toByte()) {
            deleteQuietly()
            throw SyncKeyException("unsupported sync key version")
        }
        val iv = bytes.copyOfRange(1, HEADER_SIZE)
        val ciphertext = bytes.copyOfRange(HEADER_SIZE, bytes.size)
        // Without the keystore key the file can never be decrypted, so it is discarded.
        val key = existingKeyOrNull()
        if (key == null) {
            deleteQuietly()
            throw SyncKeyException("sync key wrapper is missing")
        }
        try {
            // A wrong key, altered bytes or different AAD make GCM authentication fail here, which
            // also discards the file.
            decrypt(key, iv, ciphertext)
        } catch (error: Exception) {
            deleteQuietly()
            throw SyncKeyException("sync key decrypt failed", error)
        }
    }

    suspend fun save(syncKey: ByteArray) = withContext(Dispatchers.IO) {
        if (syncKey.size != 32) throw SyncKeyException("sync key must be 32 bytes")
        val key = getOrCreateKey()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed because the key requires randomized encryption, so the cipher picks a
        // fresh IV that is read back afterwards.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(AAD)
        val ciphertext = cipher.doFinal(syncKey)
        val iv = cipher.iv
        // The IV must be 12 bytes because load slices it out using HEADER_SIZE.
        if (iv == null || iv.size != IV_SIZE) throw SyncKeyException("unexpected GCM iv")
        val output = ByteArray(HEADER_SIZE + ciphertext.size)
        output[0] = VERSION.toByte()
        System.arraycopy(iv, 0, output, 1, iv.size)
        System.arraycopy(ciphertext, 0, output, HEADER_SIZE, ciphertext.size)
        file.parentFile?.mkdirs()
        val storage = AtomicFile(file)
        var stream: FileOutputStream? = null
        try {
            stream = storage.startWrite()
            stream.write(output)
            // Forces the bytes to disk before finishWrite commits the new file over the old one.
            stream.fd.sync()
            storage.finishWrite(stream)
        } catch (error: Exception) {
            // Removes the partial write, and ignores any error from that cleanup so the original
            // error propagates.
            stream?.let { runCatching { storage.failWrite(it) } }
            throw SyncKeyException("sync key write failed", error)
        }
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        AtomicFile(file).delete()
        // Existence is rechecked because the delete call reports no result.
        if (file.exists()) throw SyncKeyException("sync key delete failed")
    }

    private fun decrypt(key: SecretKey, iv: ByteArray, ciphertext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        cipher.updateAAD(AAD)
        return cipher.doFinal(ciphertext)
    }

    /**
     * Returns null instead of throwing on any keystore error.
     */
    private fun existingKeyOrNull(): SecretKey? = synchronized(keyLock) {
        cachedKey ?: runCatching {
            val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            (store.getKey(KEY_ALIAS, null) as? SecretKey)?.also { cachedKey = it }
        }.getOrNull()
    }

    /**
     * Called only by save, so load never creates a key.
     */
    private fun getOrCreateKey(): SecretKey = synchronized(keyLock) {
        cachedKey?.let { return it }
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
        private const val KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "tapestry.sync.v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val VERSION = 1
        private const val IV_SIZE = 12
        private const val HEADER_SIZE = 1 + IV_SIZE
        private const val GCM_TAG_BITS = 128
        private const val GCM_TAG_BYTES = GCM_TAG_BITS / 8
        private const val MAX_BYTES = 4096
        /**
         * Bound as associated data on both encrypt and decrypt, so changing it makes existing
         * files fail to decrypt.
         */
        private val AAD = "com.galvatia.product.android/sync/v1".toByteArray(Charsets.UTF_8)
    }
}
