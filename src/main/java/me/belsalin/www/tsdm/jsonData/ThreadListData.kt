/*
 * Holds one parsed thread-list response for a forum, which Gson fills by matching each
 * @SerializedName key to a property. The nested classes model the arrays inside the response:
 * threads, subforums, moderators, recommended threads and thread types. Every constructor
 * parameter has a default, so Kotlin also generates a no-argument constructor that Gson can use. A
 * key missing from the JSON then keeps its default: an empty string, an empty list or 0.
 */
package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

data class ThreadListData(
        @SerializedName("message")
        val message: String = "",
        @SerializedName("thread")
        val thread: List<Thread> = emptyList(),
        @SerializedName("forum_cover")
        val forumCover: String = "",
        @SerializedName("subforum")
        val subforum: List<Subforum> = emptyList(),
        @SerializedName("status")
        val status: Int = 0,
        @SerializedName("threadcnt")
        val threadcnt: Int = 0,
        @SerializedName("total")
        val total: Int = 0,
        @SerializedName("forumname")
        val forumname: String = "",
        @SerializedName("ismoderator")
        val ismoderator: Int = 0,
        @SerializedName("moderator")
        val moderator: List<Moderator> = emptyList(),
        @SerializedName("recommend")
        val recommend: List<Recommend> = emptyList(),
        @SerializedName("threadtype")
        val threadtype: List<Threadtype> = emptyList()
) {
    /**
     * Most counters and ids here, such as views, replies and tid, are kept as strings, so callers
     * must parse them before doing any arithmetic or ordering.
     */
    data class Thread(
            @SerializedName("title")
            val title: String = "",
            @SerializedName("tid")
            val tid: String = "",
            @SerializedName("authorid")
            val authorid: String = "",
            @SerializedName("author")
            val author: String = "",
            @SerializedName("displayorder")
            val displayorder: String = "",
            @SerializedName("showclass")
            val showclass: String = "",
            @SerializedName("views")
            val views: String = "",
            @SerializedName("replies")
            val replies: String = "",
            @SerializedName("lastpost")
            val lastpost: String = "",
            @SerializedName("lastposter")
            val lastposter: String = "",
            @SerializedName("typeid")
            val typeid: String = "",
            @SerializedName("closed")
            val closed: String = "",
            @SerializedName("typehtml")
            val typehtml: String = "",
            @SerializedName("readperm")
            val readperm: Int = 0
    )

    data class Subforum(
            @SerializedName("fid")
            val fid: String = "",
            @SerializedName("name")
            val name: String = ""
    )

    data class Moderator(
            @SerializedName("username")
            val username: String = "",
            @SerializedName("uid")
            val uid: Int = 0
    )

    /**
     * Because tid is typed Any, Gson stores whatever JSON value it finds, for example "tid": 42
     * becomes the Double 42.0, while "tid": "42" stays a String.
     */
    data class Recommend(
            @SerializedName("tid")
            val tid: Any = Any(),
            @SerializedName("title")
            val title: String = ""
    )

    /**
     * Here typeid is an Int, but Thread.typeid is a String, so matching a thread to its type needs
     * a conversion.
     */
    data class Threadtype(
            @SerializedName("typeid")
            val typeid: Int = 0,
            @SerializedName("name")
            val name: String = ""
    )
}
