@file:JvmName("LoginViewModelKt")

package com.privodor.chatnative.ui.viewmodel

/** Keeps only digit characters from the input, as ASCII digits, at most six of them. */
fun sanitizeTotpCode(value: String): String = buildString {
    // Filtering before truncating makes "12-34-56-78" yield "123456".
    for (character in value) {
        if (character.isDigit()) append(character.digitToInt())
    }
}.take(6)
