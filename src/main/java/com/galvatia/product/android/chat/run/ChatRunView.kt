/*
 * Holds one run's display state as an immutable value; the defaults describe an idle run with no
 * text, message, failure, retry or stop activity.
 */
package com.galvatia.product.android.chat.run

import com.galvatia.product.android.chat.media.PreparedImage
import com.galvatia.product.android.chat.repo.ChatMessage

data class ChatRunView(
    val running: Boolean = false,
    val pendingText: String? = null,
    val pendingImages: List<PreparedImage> = emptyList(),
    val pendingWebSearch: Boolean = false,
    val clientMessageId: String? = null,
    val streaming: String = "",
    val completed: ChatMessage? = null,
    val errorCode: String? = null,
    val retry: RetryTurn? = null,
    val runId: String? = null,
    val accepted: Boolean = false,
    val stopRequested: Boolean = false,
    val stopSent: Boolean = false,
    val stopFailed: Boolean = false,
    val notice: String? = null
)
