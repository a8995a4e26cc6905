package com.galvatia.product.android.chat.prompt

/**
 * 端侧 prompt 拼装用的会话历史条目：`role`/`content`。
 */
data class PromptHistoryMessage(
    val role: String,
    val content: String,
)
