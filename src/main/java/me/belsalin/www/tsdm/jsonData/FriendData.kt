/*
 * Maps a JSON reply holding a status code, a message and a list of uid and username pairs onto
 * nested data classes, using Gson key names.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

data class FriendData(
        @SerializedName("friend_list") val friendList: List<Friend> = emptyList(),
        @SerializedName("status") val status: Int = 0,
        @SerializedName("message") val message: String = ""
){
    data class Friend(
            @SerializedName("uid") val uid: Int = 0,
            @SerializedName("username") val username: String = ""
    )
}
