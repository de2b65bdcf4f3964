/*
 * Holds a profile update reply as a success flag with a message.
 */
package com.ralrivo.karabayani.data.remote

data class UpdateProfileResponse(
    val success: Boolean,
    val message: String
)
