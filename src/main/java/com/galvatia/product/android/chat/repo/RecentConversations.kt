/*
 * Builds the recent-conversations list, with one row per character holding the newest message on
 * its chosen branch, newest conversation first.
 */
package com.galvatia.product.android.chat.repo

import com.galvatia.product.android.chat.storage.ChatDatabase

/**
 * The branch is the active one, or else the lowest branch_num; the message is the highest local_id
 * on that branch. Inner joins drop characters that have no branch or no messages.
 */
fun loadRecentConversations(database: ChatDatabase): List<RecentConversation> =
    database.query(
        "SELECT c.id, c.display_name, m.display_content, m.timestamp " +
            "FROM characters c " +
            "JOIN branches b ON b.id = (" +
                "SELECT id FROM branches WHERE character_id = c.id " +
                "ORDER BY active DESC, branch_num ASC LIMIT 1" +
            ") " +
            "JOIN messages m ON m.local_id = (" +
                "SELECT local_id FROM messages WHERE character_id = c.id AND branch_id = b.id " +
                "ORDER BY local_id DESC LIMIT 1" +
            ") " +
            "ORDER BY m.timestamp DESC, m.local_id DESC",
    ).use { cursor ->
        buildList {
            // Null content or timestamp becomes an empty string. The rows are then re-sorted by
            // conversationInstant of the timestamp, which overrides the SQL text order.
            while (cursor.moveToNext()) {
                add(
                    RecentConversation(
                        characterId = cursor.getString(0),
                        displayName = cursor.getString(1),
                        lastMessage = cursor.getString(2).orEmpty(),
                        timestamp = cursor.getString(3).orEmpty(),
                    ),
                )
            }
        }
    }.sortedByDescending { conversationInstant(it.timestamp) }
