/*
 * Holds a nullable enabled flag and a nullable list of score matches.
 */
package com.ralrivo.karabayani.data.models

data class QuestionScoring(
    val enabled: Boolean?,
    val exactMatches: List<ScoreMatch>?
)
