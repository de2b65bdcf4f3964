/*
 * One condition on another field's value; Gson maps the JSON key field_id onto fieldId.
 */
package com.ralrivo.karabayani.data.models

import com.google.gson.annotations.SerializedName

data class FieldDependency(
    @SerializedName("field_id")
    val fieldId: String,
    
    val operator: DependencyOperator,
    
    val value: String
)
