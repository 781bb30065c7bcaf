/*
 * Holds a JSON reply parsed with Gson, carrying a status, a message, form tokens and a list of
 * type entries. Every property has a default, so Kotlin emits a no-argument constructor and JSON
 * keys that are absent keep those defaults.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

data class PrepareNewThread(
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("message")
    val message: String = "",
    @SerializedName("formhash")
    val formhash: String = "",
    @SerializedName("quotemsg")
    val quotemsg: String = "",
    @SerializedName("sechash")
    val sechash: String = "",
    @SerializedName("answerkey")
    val answerkey: String = "",
    @SerializedName("typeids")
    val typeids: List<Typeid> = emptyList(),
    @SerializedName("category_required")
    val categoryRequired: Int = 0
) {
    /**
     * Each entry pairs a numeric typeid with its name, both read from the matching JSON keys.
     */
    data class Typeid(
        @SerializedName("typeid")
        val typeid: Int = 0,
        @SerializedName("name")
        val name: String = ""
    )
}
