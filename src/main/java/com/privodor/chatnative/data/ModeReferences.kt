/*
 * Resolves a free-form mode reference (an id, display name, model name or alias) to a mode id, and
 * then to an enabled ModeInfo. modeIdForReference checks the supplied modes first and falls back
 * to the static alias table. enabledModeForReference builds on that result. It rejects hyphenated
 * references when the matched non-privacy mode has no model set.
 */
package com.privodor.chatnative.data

/**
 * Lookups use the lowercased reference, so keys only match if written in lowercase; values are
 * mode ids.
 */
val MODE_REFERENCE_ALIASES = mapOf(
    "fast" to "fast",
    "balanced" to "balanced",
    "ultimate" to "ultimate",
    "privacy" to "privacy",
    "\u5feb\u901f" to "fast",
    "\u5747\u8861" to "balanced",
    "\u6781\u81f4" to "ultimate",
    "\u9690\u79c1" to "privacy",
    "lite" to "fast",
    "gpt_fast" to "fast",
    "gemini_fast" to "fast",
    "gpt_smart" to "ultimate",
    "gemini_smart" to "ultimate",
    "claude" to "ultimate",
    "advanced" to "ultimate",
    "gpt-5.6-luna" to "balanced",
    "gpt-5.6-terra" to "ultimate",
    "claude-sonnet-4-6" to "ultimate",
    "gemini-3.1-flash-lite" to "fast",
    "gemini-3.7-flash-high" to "fast",
    "gemini-3.5-flash-low" to "fast",
    "gemini-3.8-flash-high" to "balanced",
    "gemini-3.1-pro-low" to "ultimate",
    "ayw chat 3.5" to "privacy",
    "ayw-local-lite" to "privacy",
)

fun modeIdForReference(reference: String?, modes: List<ModeInfo>): String? {
    // A null or blank reference yields null; surrounding whitespace is ignored.
    val text = reference?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // An exact, case-sensitive id or name match wins over model and alias matches.
    modes.firstOrNull { it.id == text || it.name == text }?.id?.let { return it }
    // Blank model fields never match. The alias fallback can return an id missing from modes.
    return modes.firstOrNull { !it.model.isNullOrBlank() && it.model == text }?.id
        ?: MODE_REFERENCE_ALIASES[text.lowercase()]
}

fun enabledModeForReference(reference: String?, modes: List<ModeInfo>): ModeInfo? {
    val modeId = modeIdForReference(reference, modes)
    // Returns null if the id is unresolved, absent from modes, or disabled.
    val mode = modes.firstOrNull { it.id == modeId && it.enabled } ?: return null
    // For example, "gemini-3.1-pro-low" aliases to ultimate, contains '-', and yields null if
    // ultimate has no model. "ayw-local-lite" still returns privacy.
    val concreteModel = reference?.contains('-') == true && modeId != "privacy" &&
        mode.model.isNullOrBlank()
    return if (concreteModel) null else mode
}

/** Android mode-image actions are public-server-only; never mix Privacy into them. */
fun canEnterPublicImageMode(modeId: String, selectionRequired: Boolean): Boolean =
    modeId.isNotBlank() && modeId != "privacy" && !selectionRequired
