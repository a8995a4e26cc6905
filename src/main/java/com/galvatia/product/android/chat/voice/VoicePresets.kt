/*
 * A fixed list of preset voices that pairs each voice id with a Chinese display label.
 */
package com.galvatia.product.android.chat.voice

/** Preset voices with their display names. */
object VoicePresets {
    val all = listOf(
        VoicePreset("female-shaonv", "少女"),
        VoicePreset("female-youshuang", "优爽女声"),
        VoicePreset("female-tianmei", "甜美女声"),
        VoicePreset("male-qn-qingse", "青涩男声"),
        VoicePreset("male-qn-jingying", "精英男声"),
        VoicePreset("presenter_male", "男播音员"),
        VoicePreset("presenter_female", "女播音员"),
        VoicePreset("loong_podcast_male", "播客男声"),
        VoicePreset("loong_podcast_female", "播客女声"),
    )

    /**
     * An unknown id returns the first preset's label.
     */
    fun nameOf(id: String): String = all.firstOrNull { it.id == id }?.name ?: all.first().name
}
