/*
 * Wraps the JSON history array as strings, defaulting to an empty list.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

data class SearchHistoryBean(
    @SerializedName("history")
    var history: List<String> = emptyList()
)
