/*
 * Loads a message's stored image references and their bytes from the local database, sends each
 * image to a vision service, and writes each image's outcome back to the message row.
 * analyzeImages first fetches a vision need built from the character name, user message and
 * history. It then analyzes the images in order, collecting description blocks and recording
 * failure flags and error codes on copies of the refs. loadPreparedImages pairs each ref in
 * images_json with its media_assets blob, looked up by sha256. Cancellation is always rethrown so
 * it is never treated as an ordinary failure.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.media.ChatImageRef
import com.galvatia.product.android.chat.media.PreparedImage
import com.galvatia.product.android.chat.prompt.PromptHistoryMessage
import com.galvatia.product.android.chat.storage.ChatDatabase
import com.galvatia.product.android.network.ApiClient
import com.galvatia.product.android.network.ApiException
import com.galvatia.product.android.session.SessionManager
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ChatRepository(
    private val sessionManager: SessionManager,
    private val apiClient: ApiClient,
) {
    private companion object

    /**
     * Every status other than "timeout" or "empty" gets the generic failure notice.
     */
    private fun searchNotice(status: String): String = when (status) {
        "timeout" -> "联网搜索超时，本轮未使用检索结果"
        "empty" -> "联网搜索未找到相关结果"
        else -> "联网搜索失败，本轮未使用检索结果"
    }

    private suspend fun analyzeImages(
        database: ChatDatabase,
        characterId: String,
        branchId: String,
        messageId: String,
        characterName: String,
        userMessage: String,
        history: List<PromptHistoryMessage>,
        images: List<PreparedImage>,
    ): List<String> {
        // Falls back to a general description request when the vision plan cannot be fetched.
        val visionNeed = try {
            sessionManager.withAccessToken { token ->
                apiClient.execute { visionNeedRequest(token, characterName, userMessage, history) }
            }.visionNeed
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "全面描述图片内容（主体、场景、风格、文字如有）"
        }
        val blocks = mutableListOf<String>()
        // Holds one entry per image at the same index, so each outcome replaces its ref with a
        // copy in place.
        val updated = images.map { it.ref }.toMutableList()
        for ((index, image) in images.withIndex()) {
            try {
                val response = sessionManager.withAccessToken { token ->
                    apiClient.execute { analyzeImageRequest(token, image, visionNeed) }
                }
                // A status of "ok" with a blank block still counts as a failure, and a success
                // clears any earlier failed flag.
                if (response.status == "ok" && response.block.isNotBlank()) {
                    blocks += response.block
                    updated[index] = updated[index].copy(failed = false)
                } else {
                    updated[index] = updated[index].copy(failed = true)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                val code = e.error.code
                updated[index] = updated[index].copy(failed = true, errorCode = code)
                // Quota or busy errors mark all remaining images as failed and stop analysis.
                if (code == "QUOTA_EXCEEDED" || code == "VISION_BUSY") {
                    // For example, with four images and a quota error at index 1, indices 2 and 3
                    // get the same code and are never sent.
                    for (fallback in index + 1 until updated.size) {
                        updated[fallback] = updated[fallback].copy(failed = true, errorCode = code)
                    }
                    break
                }
            } catch (e: Exception) {
                // Any other error marks only this image as failed, with no code, and the loop
                // moves on.
                updated[index] = updated[index].copy(failed = true)
            }
        }
        // The full list, successes included, is written in one update after the loop, so a
        // cancellation during analysis skips the write.
        database.exec(
            "UPDATE messages SET images_json = ? WHERE character_id = ? AND branch_id = ? AND message_id = ?",
            arrayOf(Json.encodeToString(updated), characterId, branchId, messageId),
        )
        // Holds only the successful blocks, in image order, and is empty if every image failed.
        return blocks
    }

    private fun loadPreparedImages(database: ChatDatabase, characterId: String, branchId: String, messageId: String): List<PreparedImage> {
        val refs = database.query(
            "SELECT images_json FROM messages WHERE character_id = ? AND branch_id = ? AND message_id = ?",
            arrayOf(characterId, branchId, messageId),
        ).use { if (it.moveToFirst()) parseImageRefs(it.getString(0)) else emptyList() }
        return refs.map { ref ->
            val data = database.query("SELECT data FROM media_assets WHERE sha256 = ? LIMIT 1", arrayOf(ref.sha256)).use {
                if (it.moveToFirst()) it.getBlob(0) else null
            } ?: error("本机图片资料不存在")
            PreparedImage(ref, data)
        }
    }

    /**
     * Malformed JSON makes decodeFromString throw.
     */
    private fun parseImageRefs(raw: String?): List<ChatImageRef> = Json.decodeFromString<List<ChatImageRef>>(raw ?: "[]")
}
