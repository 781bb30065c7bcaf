/*
 * Gson model of a JSON reply with a status, message and url, plus two nested objects, Extra and
 * Values, whose fields are all strings.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-arg constructor. Gson uses that
 * constructor, so any key missing from the JSON keeps its default here, including the fresh empty
 * Extra and Values objects.
 */
data class LoginData(
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("message")
    val message: String = "",
    @SerializedName("url")
    val url: String = "",
    @SerializedName("extra")
    val extra: Extra = Extra(),
    @SerializedName("values")
    val values: Values = Values()
) {
    data class Values(
        @SerializedName("username")
        val username: String = "",
        @SerializedName("usergroup")
        val usergroup: String = "",
        @SerializedName("uid")
        val uid: String = "",
        @SerializedName("groupid")
        val groupid: String = "",
        @SerializedName("syn")
        val syn: String = "",
        @SerializedName("formhash")
        val formhash: String = ""
    )

    data class Extra(
        @SerializedName("location")
        val location: String = "",
        @SerializedName("showdialog")
        val showdialog: String = "",
        @SerializedName("locationtime")
        val locationtime: String = "",
        @SerializedName("extrajs")
        val extrajs: String = ""
    )
}
