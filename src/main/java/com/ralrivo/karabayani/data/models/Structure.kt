/*
 * Holds an organisation's code, address and contact details; only the integer id is non-null.
 */
package com.ralrivo.karabayani.data.models

data class Structure(
    val id: Int,
    val structure_code: String?,
    val organisation: String?,
    val adresse: String?,
    val ville: String?,
    val pays: String?,
    val email: String?,
    val telephone: String?
)
