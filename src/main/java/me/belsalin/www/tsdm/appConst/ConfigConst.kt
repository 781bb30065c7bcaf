/*
 * Holds the keys for cached configuration entries and the names of files used for search history
 * and JSON caching.
 */
package me.belsalin.www.tsdm.appConst

object ConfigConst {
    object ConfigName {
        const val FORUM_GROUP_CACHE = "FORUM_GROUP_CACHE"
        const val META_CACHE = "META_CACHE"
        const val MAIN_SEARCH_HISTORY = "daily_piles_search_history"
    }

    object FileName {
        const val SERACH_HISTORY_FILENAME = "searchHistory"
        const val JSON_CACHE = "json_cache"
    }
}
