/*
 * Holds a status, a message and string fields that Gson fills from one JSON object, with each
 * field bound to its key by @SerializedName.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

/**
 * Every value defaults to 0 or an empty string, so a key missing from the JSON leaves its field at
 * that default rather than null, and fid and tid stay strings.
 */
data class PrepareNewPostData(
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
    @SerializedName("noticeauthor")
    val noticeauthor: String = "",
    @SerializedName("noticetrimstr")
    val noticetrimstr: String = "",
    @SerializedName("noticeauthormsg")
    val noticeauthormsg: String = "",
    @SerializedName("fid")
    val fid: String = "",
    @SerializedName("tid")
    val tid: String = "",
)
