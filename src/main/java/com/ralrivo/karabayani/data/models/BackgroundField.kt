/*
 * Describes one background field; every property is nullable, the JSON key auto_collect maps to
 * autoCollect typed Any, and config is a free-form map.
 */
package com.ralrivo.karabayani.data.models

import com.google.gson.annotations.SerializedName

data class BackgroundField(
    val id: String?,
    val type: String?,
    val label: String?,
    val visible: Boolean?,
    @SerializedName("auto_collect")
    val autoCollect: Any?,
    val required: Boolean?,
    val config: Map<String, Any>?
)
