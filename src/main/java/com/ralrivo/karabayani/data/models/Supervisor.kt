/*
 * Holds a supervisor's id and name, with a phone and email that may be null.
 */
package com.ralrivo.karabayani.data.models

data class Supervisor(
    val id: Int,
    val name: String,
    val phone: String?,
    val email: String?
)
