/*
 * Gson model of a JSON reply holding a status, a groupname and a list of Forum entries.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

data class ForumListData(
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("forum")
    val forum: List<Forum> = emptyList(),
    @SerializedName("groupname")
    val groupname: String = ""
) {
    /**
     * Gson builds one Forum per element of the forum array, each with its fid, title and todaypost
     * count.
     */
    data class Forum(
        @SerializedName("fid")
        val fid: Int = 0,
        @SerializedName("title")
        val title: String = "",
        @SerializedName("todaypost")
        val todaypost: Int = 0
    )
}
