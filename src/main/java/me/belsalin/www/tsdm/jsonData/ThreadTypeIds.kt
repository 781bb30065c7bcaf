/*
 * Holds one thread type's numeric id and name, read by Gson.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

data class ThreadTypeIds(
    @SerializedName("typeid")
    var typeid: Int = 0,
    @SerializedName("name")
    var name: String = ""
)
