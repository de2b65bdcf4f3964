/*
 * Comparison operators for field dependencies, which Gson reads and writes by the lowercase
 * snake_case names given in SerializedName.
 */
package com.ralrivo.karabayani.data.models

import com.google.gson.annotations.SerializedName

enum class DependencyOperator {
    @SerializedName("equals")
    EQUALS,
    
    @SerializedName("not_equals")
    NOT_EQUALS,
    
    @SerializedName("contains")
    CONTAINS,
    
    @SerializedName("not_empty")
    NOT_EMPTY,
    
    @SerializedName("empty")
    EMPTY
}
