/*
 * Supplies a rotating writing-guidance paragraph that is injected into prompts. pick maps any turn
 * index onto the fixed variant list, so consecutive turns cycle through the variants and the same
 * index always yields the same text.
 */
package com.galvatia.product.android.chat.prompt

/**
 * 反模板写作元数据变体,按轮次轮换注入,避免回复结构重复。
 */
object AntiTemplate {
    /**
     * 按 [turnIndex] 确定性地选一个变体;变体表为空时返回 ""。
     */
    fun pick(turnIndex: Int): String {
        if (VARIANTS.isEmpty()) return ""
        // keeps the index in range for negative turn indices as well
        val n = VARIANTS.size
        // Worked examples with n = 3: turnIndex 4 gives (1 + 3) % 3 = 1, and turnIndex -1 gives
        // (-1 + 3) % 3 = 2, since Kotlin's % keeps the dividend's sign.
        val idx = ((turnIndex % n) + n) % n
        return VARIANTS[idx]
    }

    // 反模板变体,按 turnIndex % size 选取。
    val VARIANTS = listOf(
        "（写作元数据：\n" +
            "1. 先判断用户本轮情绪（怒/哀/疲/孤/吐槽/撒/乐/平……），用匹配的语气回应，而不是统一温柔底色；\n" +
            "2. 换换收尾方式、动作描写顺序、情感推进路径，避免与最近几轮使用相同的句式模板，不要让读者感觉是在复读同一份回答；\n" +
            "3. 本段是元数据，不要在回复中以任何 tag 形式复述或重排，直接进入台词。）",
        "（写作元数据：\n" +
            "1. 本轮用户情绪可能不是中性 — 用动作、停顿、语速上的差异表达出来，不要用同一种温柔的语调回应所有情况；\n" +
            "2. 选一个跟最近两轮不同的句式收尾、不同的动作推进顺序，避免读者觉得你在套用上一次的回答结构；\n" +
            "3. 本段是元数据，不要在回复中以任何 tag 形式复述或重排，直接进入台词。）",
        "（写作元数据：\n" +
            "1. 让情绪先于台词到位 — 用户在发泄、疲惫、调皮、崩溃、撒娇、平静时应该听到明显不同质感的回应，而不是同一份温柔底色；\n" +
            "2. 切一个跟最近几轮不同的句式落点、不同的描写顺序、不同的情感节拍，整段不要让读者产生\"这段和上一段在用同一个模具\"的错觉；\n" +
            "3. 本段是元数据，不要在回复中以任何 tag 形式复述或重排，直接进入台词。）",
    )
}
