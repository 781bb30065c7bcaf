package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

/**
 * The answer to a reply submit. A missing "status" key reads as -1, so it never counts as success.
 */
data class SubmitPostData(
    @SerializedName("status")
    val status: Int = -1,
    @SerializedName("message")
    val message: String = ""
)
