/*
 * Models a Gson-parsed message reply: a status plus lists of private, public and notification
 * entries, each a nested data class bound to JSON keys by @SerializedName.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor that Gson uses; any key
 * absent from the JSON keeps its default, such as an empty list.
 */
data class MessageData(
    @SerializedName("status") val status: Int = 0,
    @SerializedName("private_message") val privateMessage: List<PrivateMessage> = emptyList(),
    @SerializedName("public_message") val publicMessage: List<PublicMessage> = emptyList(),
    @SerializedName("notification") val notification: List<Notification> = emptyList()
) {
    /**
     * The nested classes follow the same rule, so a missing read key parses as false.
     */
    data class PrivateMessage(
        @SerializedName("plid") val plid: Int = 0,
        @SerializedName("peer_uid") val peerUid: Int = 0,
        @SerializedName("peer_username") val peerUsername: String = "",
        @SerializedName("send") val send: Boolean = false,
        @SerializedName("message") val message: String = "",
        @SerializedName("timestamp") val timestamp: Long = 0,
        @SerializedName("read") val read: Boolean = false
    )

    data class PublicMessage(
        @SerializedName("pmid") val pmid: Int = 0,
        @SerializedName("preview") val preview: String = "",
        @SerializedName("timestamp") val timestamp: Long = 0,
        @SerializedName("read") val read: Boolean = false
    )

    data class Notification(
        @SerializedName("timestamp") val timestamp: Long = 0,
        @SerializedName("html") val html: String = "",
        @SerializedName("id") val id: Int = 0
    )
}
