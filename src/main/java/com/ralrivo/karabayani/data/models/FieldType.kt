/*
 * Lists the kinds of form field. Gson's SerializedName makes each constant read and write in JSON
 * as its lowercase name, so the string "photo" maps to PHOTO and back.
 */
package com.ralrivo.karabayani.data.models

import com.google.gson.annotations.SerializedName

// Enums
enum class FieldType {
    @SerializedName("text") TEXT,
    @SerializedName("number") NUMBER,
    @SerializedName("email") EMAIL,
    @SerializedName("phone") PHONE,
    @SerializedName("date") DATE,
    @SerializedName("time") TIME,
    /**
     * Its JSON name is "datetime" with no separator, which keeps it apart from the separate "date"
     * and "time" values.
     */
    @SerializedName("datetime") DATETIME,
    @SerializedName("select") SELECT,
    @SerializedName("radio") RADIO,
    @SerializedName("checkbox") CHECKBOX,
    @SerializedName("textarea") TEXTAREA,
    @SerializedName("photo") PHOTO,
    @SerializedName("location") LOCATION,
    @SerializedName("signature") SIGNATURE,
    @SerializedName("barcode") BARCODE,
    @SerializedName("section") SECTION,
    @SerializedName("hidden") HIDDEN
}
