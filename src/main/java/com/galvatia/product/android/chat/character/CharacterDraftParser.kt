/*
 * Converts between a character's markdown files and a CharacterDraftDto. parse strips each managed
 * file's leading HTML comment markers and trims the rest into the DTO fields. compileUpdate
 * compiles an edited draft with CharacterDraftCompiler and merges the result with the existing
 * files. The merge keeps unmanaged files as they are and keeps each managed file's leading
 * markers. It renames the old name to the new one in keywords markers and in the identity name
 * marker, and it returns a file's original text when nothing changed.
 */
package com.galvatia.product.android.chat.character

object CharacterDraftParser {

    /**
     * Maps field keys to file paths; lookups use getValue, so an unknown key throws.
     */
    private val paths: Map<String, String> = mapOf(
        "identity" to "00_core/identity.md",
        "personality" to "00_core/personality_core.md",
        "speechStyle" to "00_core/speech_style.md",
        "appearance" to "01_character/appearance.md",
        "preferences" to "01_character/preferences.md",
        "worldview" to "02_life/worldview.md",
        "relationshipTendency" to "03_relationship/relationship_tendency.md",
        "opening" to "opening.md",
        "examples" to "05_examples/examples.md",
    )

    /** All file paths that CharacterDraftParser manages. Anything not in this
     *  set is a user-created file that should be preserved during updates. */
    val knownPaths: Set<String> = paths.values.toSet()

    /**
     * Matches one or more HTML comments at the very start of the text, along with surrounding
     * whitespace and at most one newline after each; the lazy match ends each comment at its first
     * closing marker.
     */
    private val LEADING_MARKERS = Regex("^(?:\\s*<!--[\\s\\S]*?-->\\s*\\n?)+")
    private val NAME_MARKER = Regex("<!--\\s*name:\\s*(.*?)\\s*-->")
    private val KEYWORDS_MARKER = Regex("<!--\\s*keywords:\\s*(.*?)\\s*-->")

    private fun parseBody(files: Map<String, String>, field: String): String {
        val path = paths.getValue(field)
        val content = files[path] ?: return ""
        return LEADING_MARKERS.replace(content, "").trim()
    }

    /**
     * The name comes from displayName; parse never reads the identity file.
     */
    fun parse(files: Map<String, String>, displayName: String): CharacterDraftDto =
        CharacterDraftDto(
            identity = displayName,
            personality = parseBody(files, "personality"),
            speechStyle = parseBody(files, "speechStyle"),
            appearance = parseBody(files, "appearance"),
            preferences = parseBody(files, "preferences"),
            worldview = parseBody(files, "worldview"),
            relationshipTendency = parseBody(files, "relationshipTendency"),
            opening = parseBody(files, "opening"),
            examples = parseBody(files, "examples"),
        )

    fun compileUpdate(
        existingFiles: Map<String, String>,
        draft: CharacterDraftDto,
    ): Map<String, String> {
        val compiled = CharacterDraftCompiler.compile(draft)

        val identityPath = paths.getValue("identity")
        // oldName is null when identity.md is missing or has no name marker, which turns off
        // keyword renaming.
        val oldName = existingFiles[identityPath]?.let { content ->
            NAME_MARKER.find(content)?.groupValues?.get(1)?.trim()
        }

        val result = mutableMapOf<String, String>()

        // Preserve user-created files
        for ((path, content) in existingFiles) {
            // Managed paths absent from the compiled output are dropped from the result.
            if (path !in knownPaths) {
                result[path] = content
            }
        }

        // Structured files: update body, preserve markers
        for ((path, newContent) in compiled.skillFiles) {
            val existing = existingFiles[path]
            // New paths take the compiler's output verbatim, markers included.
            if (existing == null) {
                result[path] = newContent
                continue
            }

            val markersMatch = LEADING_MARKERS.find(existing)
            val oldMarkers = markersMatch?.value ?: ""
            val rest = existing.removePrefix(oldMarkers)

            // Rename keywords if name changed
            val newMarkers = if (oldName != null && oldName != compiled.displayName) {
                // Example: with old name "Ann" and new name "Bea", "<!-- keywords: Ann , cat -->"
                // becomes "<!-- keywords: Bea, cat -->"; markers without an exact match keep their
                // text.
                KEYWORDS_MARKER.replace(oldMarkers) { match ->
                    val kws = match.groupValues[1].split(',').map { it.trim() }
                    if (kws.contains(oldName)) {
                        val updated = kws.map { kw -> if (kw == oldName) compiled.displayName else kw }
                        "<!-- keywords: ${updated.joinToString(", ")} -->"
                    } else {
                        match.value
                    }
                }
            } else {
                oldMarkers
            }

            val cleaned = rest.trim()
            // The compiler's own markers are discarded; only its body is used next to the
            // preserved markers.
            val cleanedNew = LEADING_MARKERS.replace(newContent, "").trim()

            if (path == identityPath) {
                // identity.md also carries the name marker, which is rewritten to the new name
                val oldIdName = NAME_MARKER.find(newMarkers)?.groupValues?.get(1)?.trim()
                val updatedMarkers = if (oldIdName != null) {
                    NAME_MARKER.replace(newMarkers) { "<!-- name: ${compiled.displayName} -->" }
                } else {
                    "<!-- name: ${compiled.displayName} -->\n$newMarkers"
                }
                // Keep the existing body unless it only repeats the old name
                val finalContent = if (cleaned != oldIdName) cleaned else cleanedNew
                // Keeping the original text when nothing changed leaves its surrounding whitespace
                // unnormalized.
                if (updatedMarkers != oldMarkers || finalContent != cleaned) {
                    result[path] = "$updatedMarkers$finalContent\n"
                } else {
                    result[path] = existing
                }
            } else {
                // The compiled body always wins for these files.
                if (cleaned != cleanedNew || newMarkers != oldMarkers) {
                    result[path] = "$newMarkers$cleanedNew\n"
                } else {
                    result[path] = existing
                }
            }
        }

        return result
    }
}
