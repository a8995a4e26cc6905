/*
 * Turns a CharacterDraftDto into a CompiledCharacter. Each text field is normalized by clean,
 * checked against its module's length limit, and written under a fixed path behind a marker header
 * chosen by module kind. The module table sets both file order and paths. The marker-safe name is
 * reused in the identity header and in profile keywords.
 */
package com.galvatia.product.android.chat.character

import java.util.UUID

/**
 * Compiles a local character draft into module files, each prefixed with
 * comment markers describing how the module is used.
 */
object CharacterDraftCompiler {
    private data class ModuleSpec(
        val key: String,
        val path: String,
        val kind: String,
        val label: String,
        val keywords: List<String> = emptyList(),
        val maxLength: Int = 20_000,
    )

    /**
     * Files come out in this order because they go into a LinkedHashMap. Every key here must also
     * be in the values map, or getValue throws.
     */
    private val modules = listOf(
        ModuleSpec("identity", "00_core/identity.md", "core", "身份", maxLength = 60),
        ModuleSpec("personality", "00_core/personality_core.md", "core", "性格"),
        ModuleSpec("speech_style", "00_core/speech_style.md", "core", "说话风格"),
        ModuleSpec("appearance", "01_character/appearance.md", "profile", "外貌", listOf("外貌", "长相")),
        ModuleSpec("preferences", "01_character/preferences.md", "profile", "喜好", listOf("喜好", "偏好")),
        ModuleSpec("worldview", "02_life/worldview.md", "profile", "世界观", listOf("世界观", "背景")),
        ModuleSpec(
            "relationship_tendency",
            "03_relationship/relationship_tendency.md",
            "profile",
            "关系倾向",
            listOf("关系", "相处"),
        ),
        ModuleSpec("opening", "opening.md", "opening", "开场白", maxLength = 4000),
        ModuleSpec("examples", "05_examples/examples.md", "examples", "示例对话", maxLength = 12_000),
    )

    fun compile(draft: CharacterDraftDto): CompiledCharacter {
        val identity = draft.identity.clean()
        if (identity.isEmpty()) throw CharacterDraftException("请先填写角色名字")
        if (identity.length > 60) throw CharacterDraftException("角色名字不能超过 60 字")
        /**
         * The name sits inside "<!-- name: ... -->", so "-->" is stripped to keep it from closing
         * the marker early. For example, "Ann  -->Lee" becomes "Ann Lee".
         */
        val name = identity.markerSafe()
        /**
         * This is reached when the name held only marker text, such as "-->".
         */
        if (name.isEmpty()) throw CharacterDraftException("角色名字包含无法使用的字符，请换一个名字")
        /**
         * Keywords are comma-separated, so commas become spaces ("Ann,Lee" becomes "Ann Lee"). If
         * that leaves nothing, as with ",", the raw name is kept.
         */
        val keywordName = name.replace(",", " ").trim().ifBlank { name }

        val values = mapOf(
            "identity" to identity,
            "personality" to draft.personality.clean(),
            "speech_style" to draft.speechStyle.clean(),
            "appearance" to draft.appearance.clean(),
            "preferences" to draft.preferences.clean(),
            "worldview" to draft.worldview.clean(),
            "relationship_tendency" to draft.relationshipTendency.clean(),
            "opening" to draft.opening.clean(),
            "examples" to draft.examples.clean(),
        )

        val files = linkedMapOf<String, String>()
        for (spec in modules) {
            var content = values.getValue(spec.key)
            // Limits count characters of the already cleaned and trimmed text.
            if (content.length > spec.maxLength) {
                throw CharacterDraftException("「${spec.label}」内容过长（上限 ${spec.maxLength} 字）")
            }
            // An empty optional module produces no file at all.
            if (content.isEmpty()) {
                if (spec.key == "identity") content = name else continue
            }
            val header = when (spec.kind) {
                "core" -> if (spec.key == "identity") {
                    "<!-- name: $name -->\n<!-- char_version: user-v1 -->\n<!-- raw -->\n<!-- skill_context -->\n"
                } else {
                    "<!-- raw -->\n<!-- skill_context -->\n"
                }
                "profile" -> {
                    // For appearance with the name "Ann Lee", this yields "Ann Lee, 外貌, 长相".
                    val keywords = (listOf(keywordName) + spec.keywords).joinToString(", ")
                    "<!-- raw -->\n<!-- keywords: $keywords -->\n"
                }
                "opening" -> "<!-- raw -->\n<!-- skip_module -->\n<!-- opening -->\n"
                "examples" -> "<!-- raw -->\n<!-- examples -->\n"
                else -> throw CharacterDraftException("角色资料包含无法识别的模块类型")
            }
            files[spec.path] = "$header$content\n"
        }

        /**
         * The random UUID gives each compile a fresh id. The opening text is returned without its
         * header and may be empty.
         */
        return CompiledCharacter(
            id = "local-${UUID.randomUUID()}",
            displayName = name,
            skillFiles = files,
            opening = values.getValue("opening"),
        )
    }

    /**
     * Line endings become "\n" and NUL characters are dropped. "<!--" is escaped so user text
     * cannot open a marker; for example, "a<!--b" becomes "a<\!--b". Trimming comes last.
     */
    private fun String.clean(): String = replace("\r\n", "\n")
        .replace("\r", "\n")
        .replace("\u0000", "")
        .replace("<!--", "<\\!--")
        .trim()

    private fun String.markerSafe(): String = replace(Regex("-*-->"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
}
