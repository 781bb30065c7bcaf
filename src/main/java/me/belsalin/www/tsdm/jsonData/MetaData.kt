/*
 * Holds a status code and lists of forum and user-group entries that Gson fills from JSON, with
 * each field bound to its JSON key by @SerializedName.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and any key missing
 * from the JSON leaves its field at 0 or an empty list.
 */
data class MetaData(
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("forum_info")
    val forumInfo: List<ForumInfo> = listOf(),
    @SerializedName("user_group_info")
    val userGroupInfo: List<UserGroupInfo> = listOf(),
) {
    data class ForumInfo(
        @SerializedName("fid")
        val fid: String = "",
        @SerializedName("icon")
        val icon: String = "",
    )
    
    /**
     * All five group values are kept as strings, each empty when its key is absent.
     */
    data class UserGroupInfo(
        @SerializedName("group_id")
        val groupId: String = "",
        @SerializedName("admin_id")
        val adminId: String = "",
        @SerializedName("name")
        val name: String = "",
        @SerializedName("color")
        val color: String = "",
        @SerializedName("icon")
        val icon: String = "",
    )
}
