/*
 * Stores embedding vectors in the vector_documents table of ChatDatabase and reads them back,
 * keyed by character, branch and kind. put turns each document's floats into a little-endian blob
 * and writes all rows in one transaction. documents selects rows by the same three keys and turns
 * the blobs back into floats. The delete methods remove rows by character, or by character and
 * branch. encode and decode must stay mirror images, because stored blobs are only read back
 * through decode.
 */
package com.galvatia.product.android.chat.vector

import android.database.Cursor
import com.galvatia.product.android.chat.storage.ChatDatabase
import java.nio.ByteBuffer
import java.nio.ByteOrder

class VectorStore(private val database: ChatDatabase) {
    /**
     * Equality and hash use only sourceId and content, so two documents that differ only in vector
     * compare equal.
     */
    data class Document(val sourceId: String, val content: String, val vector: FloatArray) {
        override fun equals(other: Any?) = other is Document && other.sourceId == sourceId && other.content == content
        override fun hashCode() = sourceId.hashCode() * 31 + content.hashCode()
    }

    /**
     * Content is cut to its first 4,000 characters, and the vector length is written as text into
     * the dimension column.
     */
    fun put(characterId: String, branchId: String, kind: String, documents: List<Document>, now: String) {
        database.transaction {
            documents.forEach { document ->
                database.exec(
                    "INSERT OR REPLACE INTO vector_documents (character_id, branch_id, kind, source_id, content, vector, dimension, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf(characterId, branchId, kind, document.sourceId, document.content.take(4_000), encode(document.vector), document.vector.size.toString(), now)
                )
            }
        }
    }

    fun documents(characterId: String, branchId: String, kind: String): List<Document> =
        database.query(
            "SELECT source_id, content, vector FROM vector_documents WHERE character_id = ? AND branch_id = ? AND kind = ?",
            arrayOf(characterId, branchId, kind)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Rows whose blob is null, empty or not a multiple of four bytes are skipped
                    // instead of failing the whole read.
                    val vector = decode(cursor.getBlob(2)) ?: continue
                    add(Document(cursor.getString(0), cursor.getString(1), vector))
                }
            }
        }

    fun deleteCharacter(characterId: String) {
        database.exec("DELETE FROM vector_documents WHERE character_id = ?", arrayOf(characterId))
    }

    fun deleteBranch(characterId: String, branchId: String) {
        database.exec("DELETE FROM vector_documents WHERE character_id = ? AND branch_id = ?", arrayOf(characterId, branchId))
    }

    private fun encode(vector: FloatArray): ByteArray {
        // Each float takes four bytes in little-endian order, so a 3-element vector becomes a
        // 12-byte blob.
        val buffer = ByteBuffer.allocate(vector.size * Float.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        vector.forEach(buffer::putFloat)
        return buffer.array()
    }

    private fun decode(bytes: ByteArray?): FloatArray? {
        // A 10-byte blob leaves a remainder of 2, so it decodes to null.
        if (bytes == null || bytes.isEmpty() || bytes.size % Float.SIZE_BYTES != 0) return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(bytes.size / Float.SIZE_BYTES) { buffer.float }
    }
}
