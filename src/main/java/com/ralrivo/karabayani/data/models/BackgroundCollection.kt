/*
 * Both properties are nullable, so callers must handle an absent enabled flag or fields list.
 */
package com.ralrivo.karabayani.data.models

data class BackgroundCollection(
    val enabled: Boolean?,
    val fields: List<BackgroundField>?
)
