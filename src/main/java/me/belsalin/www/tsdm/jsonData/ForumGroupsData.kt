/*
 * Gson model of a JSON reply: an integer status plus a list of Group entries, each pairing a title
 * with a gid.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

data class ForumGroupsData(
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("group")
    val group: List<Group> = emptyList()
) {
    data class Group(
        @SerializedName("title")
        val title: String = "",
        @SerializedName("gid")
        val gid: Int = 0
    )
}
