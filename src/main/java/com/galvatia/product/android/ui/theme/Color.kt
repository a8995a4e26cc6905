/*
 * Fixed ARGB colours, all fully opaque, for the brand, the sign-in screens and the surfaces.
 * BrandPrimary and its three siblings match the default classic-sky palette's four accent colours.
 */
package com.galvatia.product.android.ui.theme

import androidx.compose.ui.graphics.Color

val BrandPrimary = Color(0xFF0369A1)
val BrandPrimaryDark = Color(0xFF075985)
val BrandPrimarySoft = Color(0xFFE0F2FE)
val BrandAccent = Color(0xFF0EA5E9)
val AuthBackground = Color(0xFFEFF4F6)
val AuthInk = Color(0xFF2D4355)
val AuthMuted = Color(0xFF456A7C)
val AuthWarm = Color(0xFFB28658)
val AuthError = Color(0xFFB65F53)
val AuthNotice = Color(0xFF567E70)
val Ink = Color(0xFF0F172A)
val Muted = Color(0xFF64748B)
val Surface = Color(0xFFFFFFFF)
/**
 * DarkSurface is slightly lighter than DarkBackground, so surfaces stand out from the background.
 */
val DarkSurface = Color(0xFF101B21)
val DarkBackground = Color(0xFF0B1418)
