package com.galvatia.product.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 完整主题清单。第一项是默认主题（经典天蓝）。
 */
val TapestryPalettes: List<TapestryPalette> = listOf(
    TapestryPalette(
        id = "classic-sky",
        label = "经典天蓝",
        accent = Color(0xFF0369A1),
        accentStrong = Color(0xFF075985),
        accentSoft = Color(0xFFE0F2FE),
        accentBright = Color(0xFF0EA5E9),
        gradientStart = Color(0xFFE0F2FE),
        gradientEnd = Color(0xFF0EA5E9),
        sidebarFrom = Color(0xFFEEF2FF),
        sidebarTo = Color(0xFFEDF3F8),
    ),
    TapestryPalette(
        id = "sunset-orange",
        label = "落日橘暖",
        accent = Color(0xFFC2410C),
        accentStrong = Color(0xFF9A3412),
        accentSoft = Color(0xFFFFEDD5),
        accentBright = Color(0xFFFB923C),
        gradientStart = Color(0xFFFBE693),
        gradientEnd = Color(0xFFFE8E28),
        sidebarFrom = Color(0xFFFFF3E0),
        sidebarTo = Color(0xFFFDF2EB),
    ),
    TapestryPalette(
        id = "cream-sky",
        label = "奶黄晴空",
        accent = Color(0xFF1C5D99),
        accentStrong = Color(0xFF164C7E),
        accentSoft = Color(0xFFEAF4FB),
        accentBright = Color(0xFF79BEDF),
        gradientStart = Color(0xFFF4DC84),
        gradientEnd = Color(0xFF79BEDF),
        sidebarFrom = Color(0xFFFAF6E4),
        sidebarTo = Color(0xFFEBF4FA),
    ),
    TapestryPalette(
        id = "mist-blue",
        label = "雾蓝清透",
        accent = Color(0xFF1F5CAC),
        accentStrong = Color(0xFF17488A),
        accentSoft = Color(0xFFE3ECF8),
        accentBright = Color(0xFF4A7BC8),
        gradientStart = Color(0xFFC9DDC4),
        gradientEnd = Color(0xFF1F5CAC),
        sidebarFrom = Color(0xFFE9F0E8),
        sidebarTo = Color(0xFFE6EFF9),
    ),
    TapestryPalette(
        id = "mist-purple",
        label = "雾紫低饱和",
        accent = Color(0xFF5B4B8A),
        accentStrong = Color(0xFF4A3D72),
        accentSoft = Color(0xFFEDE9F4),
        accentBright = Color(0xFF9C8CBC),
        gradientStart = Color(0xFFB8A9C6),
        gradientEnd = Color(0xFF2B693F),
        sidebarFrom = Color(0xFFF0ECF5),
        sidebarTo = Color(0xFFECF2EE),
    ),
    TapestryPalette(
        id = "spring-peach",
        label = "春日桃绿",
        accent = Color(0xFFB23A60),
        accentStrong = Color(0xFF96304F),
        accentSoft = Color(0xFFFCE7EF),
        accentBright = Color(0xFFFF81A6),
        gradientStart = Color(0xFFE4F6AA),
        gradientEnd = Color(0xFFFF81A6),
        sidebarFrom = Color(0xFFF4FAE2),
        sidebarTo = Color(0xFFFDEFF3),
    ),
    TapestryPalette(
        id = "forest-green",
        label = "森系青绿",
        accent = Color(0xFF2B693F),
        accentStrong = Color(0xFF215733),
        accentSoft = Color(0xFFE1F2E5),
        accentBright = Color(0xFF55B06A),
        gradientStart = Color(0xFF80E484),
        gradientEnd = Color(0xFF2B693F),
        sidebarFrom = Color(0xFFE4F4E6),
        sidebarTo = Color(0xFFE8F3EB),
    ),
)

/** 默认调色板（经典天蓝）。 */
val DefaultPalette: TapestryPalette = TapestryPalettes.first()

/** 按 [id] 查找调色板，找不到时回退到默认调色板。 */
fun paletteOf(id: String?): TapestryPalette =
    TapestryPalettes.firstOrNull { it.id == id } ?: DefaultPalette
