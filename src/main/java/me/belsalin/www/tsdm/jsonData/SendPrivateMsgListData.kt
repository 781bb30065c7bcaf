/*
 * Gson reads a list of sent private messages into these classes. Every property has a default, so
 * a key missing from the JSON leaves 0, an empty string or an empty list rather than null.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

/**
 * 已发送短消息列表
 */
data class SendPrivateMsgListData(
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("message")
    val message: String = "",
    @SerializedName("mpp")
    val mpp: Int = 0,
    @SerializedName("count")
    val count: Int = 0,
    @SerializedName("list")
    val list: List<Item> = emptyList()
) {
    /**
     * One sent message in the list. Its uid and timestamp are read as strings, while new is read
     * as an Int.
     */
    data class Item(
        @SerializedName("subject")
        val subject: String = "",
        @SerializedName("tousername")
        val tousername: String = "",
        @SerializedName("nodeauthor")
        val nodeauthor: String = "",
        @SerializedName("message")
        val message: String = "",
        @SerializedName("uid")
        val uid: String = "",
        @SerializedName("timestamp")
        val timestamp: String = "",
        @SerializedName("new")
        val new: Int = 0
    )
}
