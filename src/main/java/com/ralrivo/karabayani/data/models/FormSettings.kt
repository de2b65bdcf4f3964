package com.ralrivo.karabayani.data.models

import com.google.gson.annotations.SerializedName

/**
 * Paramètres du formulaire
 */
data class FormSettings(
    @SerializedName("background_collection")
    val backgroundCollection: BackgroundCollection?
)
