/*
 * Built-in constants: a fixed set of image model names and the four default modes.
 */
package com.privodor.chatnative.data

/**
 * Entries are exact strings, some containing spaces, so Set lookups must match them character for
 * character.
 */
val IMAGE_MODEL_NAMES = setOf(
    "gpt-image-2",
    "nano banana",
    "gpt-image-2-edit",
    "nano banana edit",
    "gemini-3.1-flash-image",
    "dyt-image",
    "dyt-image-edit",
)

/**
 * Each id and escaped name here also appears in MODE_REFERENCE_ALIASES. A reference to any of them
 * therefore resolves even when the server list omits that mode. sortOrder runs 10, 20, 30, 60.
 */
val DEFAULT_MODES = listOf(
    ModeInfo(
        id = "fast",
        name = "\u5feb\u901f",
        description = "\u6781\u901f\u54cd\u5e94\uff0c\u9002\u5408\u65e5\u5e38\u9ad8\u9891\u95ee\u7b54\u4e0e\u95f2\u804a",
        sortOrder = 10,
    ),
    ModeInfo(
        id = "balanced",
        name = "\u5747\u8861",
        description = "\u901f\u5ea6\u4e0e\u7406\u89e3\u6df1\u5ea6\u517c\u987e\uff0c\u9002\u5408\u591a\u6570\u65e5\u5e38\u573a\u666f",
        sortOrder = 20,
    ),
    ModeInfo(
        id = "ultimate",
        name = "\u6781\u81f4",
        description = "\u9002\u5408\u590d\u6742\u5206\u6790\u3001\u591a\u6b65\u63a8\u5bfc\u4e0e\u6df1\u5165\u63a8\u7406",
        sortOrder = 30,
    ),
    ModeInfo(
        id = "privacy",
        name = "\u9690\u79c1",
        description = "\u672c\u5730\u9690\u79c1\u670d\u52a1\uff0c\u4e0d\u8fde\u63a5\u516c\u7f51\u6a21\u578b",
        sortOrder = 60,
    ),
)
