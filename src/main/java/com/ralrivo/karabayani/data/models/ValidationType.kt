/*
 * Lists the kinds of field validation rule, and Gson reads and writes each one as the exact string
 * in its SerializedName.
 */
package com.ralrivo.karabayani.data.models

import com.google.gson.annotations.SerializedName

/**
 * Types de validation supportés
 */
enum class ValidationType {
    @SerializedName("required")
    REQUIRED,

    @SerializedName("email")
    EMAIL,

    @SerializedName("phone")
    PHONE,

    @SerializedName("regex")
    REGEX,

    @SerializedName("min")
    MIN,

    @SerializedName("max")
    MAX,

    /**
     * Gson matches names exactly, so JSON must use camelCase here rather than the lowercase used
     * above.
     */
    @SerializedName("minLength")
    MIN_LENGTH,

    @SerializedName("maxLength")
    MAX_LENGTH
}
