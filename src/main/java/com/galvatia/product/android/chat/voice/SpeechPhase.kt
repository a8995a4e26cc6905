package com.galvatia.product.android.chat.voice

/** Phases of a speech request. */
enum class SpeechPhase { Synthesizing, Preparing, Playing }
