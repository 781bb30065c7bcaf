/*
 * Holds an app update description that Gson fills from the JSON keys named in each SerializedName
 * annotation, with every field defaulting to an empty string, zero or false.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

data class AppUpdateData(
       @SerializedName("version_name") val versionName: String = "",
       @SerializedName("version_code") val versionCode: Int = 0,
       @SerializedName("update_url") val updateUrl: String = "",
       @SerializedName("update_msg") val updateMsg: String = "",
       @SerializedName("isUpdate") val isUpdate: Boolean = false,
       @SerializedName("md5") val md5: String = "",
       @SerializedName("isMandatory") val isMandatory: Boolean = false,
       @SerializedName("target_size") val targetSize: String = ""
)
