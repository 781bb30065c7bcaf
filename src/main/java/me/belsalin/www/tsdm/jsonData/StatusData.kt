/*
 * Parses a status and message pair, where a missing status stays -1, not 0.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

data class StatusData(
    @SerializedName("status")
    val status: Int = -1,
    @SerializedName("message")
    val message: String = ""
)
