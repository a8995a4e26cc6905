/*
 * Keeps the user's colour palette and two opacity levels in shared preferences, and keeps avatar
 * and background images as JPEG files in a private folder, publishing both through one StateFlow
 * of AppearanceState. Setters write the preference and update the flow together. Image setters run
 * on the IO dispatcher and the clear methods delete files. Any change to a file increments
 * assetsVersion, so collectors get a new state even though the file paths never change.
 */
package com.galvatia.product.android.ui.appearance

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.galvatia.product.android.chat.media.ImageMedia
import com.galvatia.product.android.ui.theme.paletteOf
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Device-local look: palette, global background and per-character backgrounds/avatars.
 * Backgrounds / avatars are stored as re-encoded JPEGs under filesDir/appearance,
 * written through a temporary file that is then renamed into place.
 */
class AppearanceStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences("appearance", Context.MODE_PRIVATE)
    private val root = File(appContext.filesDir, "appearance").apply { mkdirs() }
    /**
     * The initial value comes from load(), which reads preferences, so this property must stay
     * declared after preferences.
     */
    private val mutable = MutableStateFlow(load())
    val state: StateFlow<AppearanceState> = mutable.asStateFlow()

    /**
     * Character ids are hashed by key(), so any id, even one with slashes or unusual characters,
     * becomes a fixed 32-hex-character file name.
     */
    fun avatarFile(characterId: String): File = File(root, "avatar-${key(characterId)}.jpg")
    fun characterBackgroundFile(characterId: String): File =
        File(root, "background-${key(characterId)}.jpg")
    fun globalBackgroundFile(): File = File(root, "background-global.jpg")

    fun hasAvatar(characterId: String): Boolean = avatarFile(characterId).isFile
    fun hasCharacterBackground(characterId: String): Boolean = characterBackgroundFile(characterId).isFile
    fun hasGlobalBackground(): Boolean = globalBackgroundFile().isFile

    fun setPalette(id: String) {
        // The stored value is the id that paletteOf resolves, not the raw argument.
        val paletteId = paletteOf(id).id
        preferences.edit().putString(KEY_PALETTE, paletteId).apply()
        mutable.update { it.copy(paletteId = paletteId) }
    }

    fun setBackgroundOpacity(value: Float) {
        // Out-of-range input is clamped rather than rejected: 1.4 becomes 1.0 and -0.2 becomes
        // 0.0.
        val opacity = value.coerceIn(0f, 1f)
        preferences.edit().putFloat(KEY_BACKGROUND_OPACITY, opacity).apply()
        mutable.update { it.copy(backgroundOpacity = opacity) }
    }

    fun setBubbleOpacity(value: Float) {
        val opacity = value.coerceIn(0f, 1f)
        preferences.edit().putFloat(KEY_BUBBLE_OPACITY, opacity).apply()
        mutable.update { it.copy(bubbleOpacity = opacity) }
    }

    /**
     * Any exception from decoding is passed on to the caller, and the state is not bumped.
     */
    suspend fun setAvatar(characterId: String, uri: Uri) = withContext(Dispatchers.IO) {
        store(uri, avatarFile(characterId))
    }

    fun clearAvatar(characterId: String) {
        // The state is bumped only when a file was actually deleted, so clearing a missing avatar
        // emits nothing.
        if (avatarFile(characterId).delete()) bump()
    }

    suspend fun setCharacterBackground(characterId: String, uri: Uri) = withContext(Dispatchers.IO) {
        store(uri, characterBackgroundFile(characterId))
    }

    fun clearCharacterBackground(characterId: String) {
        if (characterBackgroundFile(characterId).delete()) bump()
    }

    suspend fun setGlobalBackground(uri: Uri) = withContext(Dispatchers.IO) {
        store(uri, globalBackgroundFile())
    }

    fun clearGlobalBackground() {
        if (globalBackgroundFile().delete()) bump()
    }

    /** Deletes the character's avatar and background. */
    fun clearCharacter(characterId: String) {
        // Both deletes run before the check, so the short-circuit of || cannot skip the background
        // delete, and at most one bump follows.
        val avatar = avatarFile(characterId).delete()
        val background = characterBackgroundFile(characterId).delete()
        if (avatar || background) bump()
    }

    /** Decode → re-encode → write via a temporary file. Throws on invalid media. */
    private fun store(uri: Uri, destination: File) {
        val jpeg = ImageMedia.fromUri(appContext.contentResolver, uri).jpeg
        val temporary = File(destination.parentFile, "${destination.name}.tmp")
        try {
            temporary.writeBytes(jpeg)
            // When the rename fails, the bytes are written straight to the destination instead.
            if (!temporary.renameTo(destination)) {
                destination.writeBytes(jpeg)
                temporary.delete()
            }
        } finally {
            temporary.delete()
        }
        // This runs only if no exception was thrown above, so a failed write leaves assetsVersion
        // unchanged.
        bump()
    }

    private fun bump() {
        // update applies the increment atomically, so concurrent bumps from IO and caller threads
        // are not lost.
        mutable.update { it.copy(assetsVersion = it.assetsVersion + 1) }
    }

    private fun load(): AppearanceState {
        // Stored opacities are clamped again here, and the defaults 0.85 and 0.28 apply when no
        // value has been saved.
        return AppearanceState(
            paletteId = paletteOf(preferences.getString(KEY_PALETTE, null)).id,
            backgroundOpacity = preferences.getFloat(KEY_BACKGROUND_OPACITY, 0.85f).coerceIn(0f, 1f),
            bubbleOpacity = preferences.getFloat(KEY_BUBBLE_OPACITY, 0.28f).coerceIn(0f, 1f),
        )
    }

    /**
     * The SHA-256 digest is 32 bytes, which gives 64 hex characters, and only the first 32
     * characters are kept.
     */
    private fun key(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(32)

    private companion object {
        const val KEY_PALETTE = "palette_id"
        const val KEY_BACKGROUND_OPACITY = "background_opacity"
        const val KEY_BUBBLE_OPACITY = "bubble_opacity"
    }
}
