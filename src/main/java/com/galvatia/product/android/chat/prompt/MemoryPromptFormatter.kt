/*
 * Maps relationship stage codes to the colloquial phrase injected into the system prompt, using a
 * fixed table.
 */
package com.galvatia.product.android.chat.prompt

/**
 * 把关系阶段码值转换成注入 system prompt 的口语化描述。
 */
internal object MemoryPromptFormatter {

    /** 关系阶段码值 → 显示名；未知阶段回落为「相识中」。 */
    private val stageNames = mapOf(
        "STRANGER" to "刚认识",
        "ACQUAINTANCE" to "相识中",
        "FRIEND" to "已经是朋友",
        "CLOSE_FRIEND" to "亲密的朋友",
        "INTIMATE" to "灵魂层面的连接",
    )

    /**
     * The match is exact, so lowercase codes fall back.
     */
    fun stageDisplayName(stage: String): String = stageNames[stage] ?: "相识中"
}
