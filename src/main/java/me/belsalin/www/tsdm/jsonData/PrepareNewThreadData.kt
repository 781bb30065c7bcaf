/*
 * Read-only Gson model of a JSON reply carrying a status, a form hash, security fields and a list
 * of thread types.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

/**
 * Unlike PrepareEditData, all properties are vals. Missing keys fall back to the defaults, such as
 * an empty typeids list.
 */
data class PrepareNewThreadData(
        @SerializedName("status") val status: Int = 0,
        @SerializedName("message") val message: String = "",
        @SerializedName("formhash") val formhash: String = "",
        @SerializedName("quotemsg") val quotemsg: String = "",
        @SerializedName("sechash") val sechash: String = "",
        @SerializedName("answerkey") val answerkey: String = "",
        @SerializedName("typeids") val typeids: List<ThreadTypeIds> = listOf(),
        @SerializedName("category_required") val categoryRequired: Int = 0
)
