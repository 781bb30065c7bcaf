/*
 * Gson reads an image upload response into these classes, with the status in code and msg and the
 * file details in data. A missing key leaves 0 or an empty string, and a missing data object
 * becomes an empty Data.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

/**
 * 上传图片返回的数据
 * path	文件存储相对路径
 * url	文件URL
 * width	图片宽度,px
 * height	图片高度,px
 */
data class UploadPicBean(
    @SerializedName("code")
    val code: String = "",
    @SerializedName("msg")
    val msg: String = "",
    @SerializedName("data")
    val `data`: Data = Data()
) {
    /**
     * Details of the stored image. Width and height are in pixels. The timestamp here is an Int,
     * unlike the String timestamp in the message list.
     */
    data class Data(
        @SerializedName("width")
        val width: Int = 0,
        @SerializedName("height")
        val height: Int = 0,
        @SerializedName("filename")
        val filename: String = "",
        @SerializedName("storename")
        val storename: String = "",
        @SerializedName("size")
        val size: Int = 0,
        @SerializedName("path")
        val path: String = "",
        @SerializedName("hash")
        val hash: String = "",
        @SerializedName("timestamp")
        val timestamp: Int = 0,
        @SerializedName("url")
        val url: String = "",
        @SerializedName("delete")
        val delete: String = ""
    )
}
