/*
 * Holds an ordered list of CascadeLevel entries plus an optional dataSource, defaulting to null.
 */
package com.ralrivo.karabayani.data.models

data class CascadeConfig(
    val levels: List<CascadeLevel>,
    val dataSource: String? = null
)
