package me.belsalin.www.tsdm.jsonData

import com.google.gson.annotations.SerializedName

/**
 * One page of a thread. Every field has a default, so Gson builds it through the no-arg
 * constructor and absent keys keep these values. status and message are settable so a failed
 * page can be reported through the same type.
 */
data class PostInfoData(
        @SerializedName("status")
        var status: Int = 0,
        @SerializedName("message")
        var message: String = "",
        @SerializedName("subject")
        val subject: String = "",
        @SerializedName("totalpost")
        val totalpost: String = "0",
        @SerializedName("tpp")
        val tpp: Int = 10,
        @SerializedName("postlist")
        val postlist: List<PostlistBean> = emptyList(),
        @SerializedName("extcreditsname")
        val extcreditsname: ExtcreditsnameBean = ExtcreditsnameBean()
) {
    data class PostlistBean(
            @SerializedName("pid")
            val pid: String = "",
            @SerializedName("floor")
            val floor: String = "",
            @SerializedName("author")
            val author: String = "",
            @SerializedName("authorid")
            val authorid: String = "",
            @SerializedName("author_nickname")
            val authorNickname: String = "",
            @SerializedName("authortitle")
            val authortitle: String = "",
            @SerializedName("avatar")
            val avatar: String = "",
            @SerializedName("timestamp")
            val timestamp: String = "",
            @SerializedName("message")
            val message: String = "",
            @SerializedName("ratelog")
            val ratelog: List<RatelogBean> = emptyList()
    ) {
        /**
         * The parsed message, cached by the adapter; transient, so Gson neither reads nor writes
         * it, and outside the constructor, so equals ignores it.
         */
        @Transient
        var msgCharSequence: CharSequence? = null
    }

    /**
     * score entries are "index:amount" strings, the index naming a credit of ExtcreditsnameBean.
     */
    data class RatelogBean(
            @SerializedName("uid")
            val uid: String = "",
            @SerializedName("username")
            val username: String = "",
            @SerializedName("reason")
            val reason: String = "",
            @SerializedName("score")
            val score: List<String> = emptyList()
    )

    /**
     * Names of the credits keyed "1" to "7"; read with get$1() to get$7().
     */
    class ExtcreditsnameBean {
        @SerializedName("1")
        private var credit1 = ""
        @SerializedName("2")
        private var credit2 = ""
        @SerializedName("3")
        private var credit3 = ""
        @SerializedName("4")
        private var credit4 = ""
        @SerializedName("5")
        private var credit5 = ""
        @SerializedName("6")
        private var credit6 = ""
        @SerializedName("7")
        private var credit7 = ""

        fun `get$1`() = credit1
        fun `get$2`() = credit2
        fun `get$3`() = credit3
        fun `get$4`() = credit4
        fun `get$5`() = credit5
        fun `get$6`() = credit6
        fun `get$7`() = credit7
    }
}
