/*
 * Pairs a nullable text with a nullable integer score.
 */
package com.ralrivo.karabayani.data.models

data class ScoreMatch(
    val text: String?,
    val score: Int?
)
