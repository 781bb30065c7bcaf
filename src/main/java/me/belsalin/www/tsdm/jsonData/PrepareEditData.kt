/*
 * Holds the fields of a post being edited. Gson reads them from JSON through the @SerializedName
 * keys, and the properties are vars so they can be changed after parsing.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and missing keys
 * keep these defaults. newTypeIDsList has no annotation, so it maps to its own field name.
 */
data class PrepareEditData(
        @SerializedName("typeid") var typeid: Int = 0,
        @SerializedName("subject") var subject: String = "",
        @SerializedName("message") var message: String = "",
        @SerializedName("price") var price: Int = 0,
        @SerializedName("readperm") var readperm: Int = 0,
        @SerializedName("formhash") var formhash: String = "",
        @SerializedName("posttime") var posttime: String = "",
        @SerializedName("fid") var fid: Int = 0,
        @SerializedName("tid") var tid: Int = 0,
        @SerializedName("pid") var pid: Int = 0,
        @SerializedName("page") var page: Int = 0,
        @SerializedName("status") var status: Int = 0,
        @SerializedName("isfirst") var isfirst: Int = 0,
        @SerializedName("category_required") var categoryRequired: Int = 0,
        var newTypeIDsList: ArrayList<ThreadTypeIds> = ArrayList()
)
