/*
 * Loads forum data for the app's forum screens: partition groups, a partition's forum list, a
 * forum's thread list, and the user's favourite forums and threads; it also adds and deletes
 * favourites. Each public method builds an HttpUtils callback object that turns the reply into a
 * bean or a parsed list and passes the outcome to the matching IForumCallBack method, and the
 * class itself holds no fields. The group and favourite loaders first check a string held through
 * PreferenceHelp. Unless a network load is forced, they answer from that string without a request,
 * and a network reply is assigned back to the same property before it is parsed. Favourite pages
 * are HTML read with Jsoup, while group, forum-list and thread-list replies are JSON mapped by
 * JsonUtils.
 */
package me.belsalin.www.tsdm.model

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import me.belsalin.www.tsdm.appConst.ApiConst
import me.belsalin.www.tsdm.appConst.ConfigConst
import me.belsalin.www.tsdm.appConst.MetaDataConst
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.jsonData.ForumGroupsData
import me.belsalin.www.tsdm.jsonData.ForumListData
import me.belsalin.www.tsdm.jsonData.ThreadListData
import me.belsalin.www.tsdm.modelCallBack.IForumCallBack
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.PreferenceHelp
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.forum.ForumActivity
import me.belsalin.www.tsdm.view.forum.MainForumFragment
import org.jsoup.Jsoup

class ForumModel {
    /**
     * 加载分区 Group 数据
     */
    fun httpLoadForumGroupData(isNetWork: Boolean, callback: IForumCallBack.IForumGroupCallBack, tag: String) {
        // The delegated property reads and writes the FORUM_GROUP_CACHE key in the JSON_CACHE
        // file, with an empty string as its default, so a first run takes the network branch.
        var forumGroupCacheJson: String by PreferenceHelp(Utils.getApp().applicationContext, ConfigConst.FileName.JSON_CACHE, ConfigConst.ConfigName.FORUM_GROUP_CACHE, "")
        // The cache answers only when it is non-blank and isNetWork is false. When it does, the
        // success callback runs before this method returns and no request is made.
        if (forumGroupCacheJson.isNotBlank() && !isNetWork) {
            val forumGroupBean = JsonUtils.jsonToBean(forumGroupCacheJson, ForumGroupsData::class.java)
            callback.loadForumGroupSuccess(forumGroupBean)
        } else {
            val onGetHttpCallBack = object : HttpUtils.OnGetHttpCallBack {
                override fun onGetError(error: String?) {
                    LogUtils.e(error)
                    callback.loadForumGroupError(error)
                }

                override fun onGetSuccess(request: String) {
                    // The raw reply is assigned through the same delegate before it is parsed, so
                    // the next call with isNetWork false reads this copy.
                    forumGroupCacheJson = request
                    val forumGroupBean = JsonUtils.jsonToBean(forumGroupCacheJson, ForumGroupsData::class.java)
                    callback.loadForumGroupSuccess(forumGroupBean)
                }

            }
            HttpUtils.getOfStringResponse(ApiConst.FORUM_GROUP, onGetHttpCallBack, tag)
        }
    }

    /**
     * 加载论坛收藏数据
     */
    fun httpLoadForumCollectionData(
        isNetWork: Boolean,
        callback: IForumCallBack.IGetForumCollectionCallBack,
        tag: String
    ) {
        // The key is prefixed with the current UserInfoConst.uid, so each account keeps its own
        // copy; for example, uid "100" gives the key "100FORUM_COLLECTION_CACHE".
        var forumCollectionCacheHtml: String by PreferenceHelp(
            Utils.getApp().applicationContext,
            ConfigConst.FileName.JSON_CACHE,
            UserInfoConst.uid + "FORUM_COLLECTION_CACHE",
            ""
        )
        if (forumCollectionCacheHtml.isNotBlank() && !isNetWork) {
            parseForumCollectionHtml(forumCollectionCacheHtml, callback)
        } else {
            val onGetHttpCallBack = object : HttpUtils.OnGetHttpCallBack {
                override fun onGetSuccess(request: String) {
                    // The whole HTML page is stored as received, and the cache branch later parses
                    // it again with the same method.
                    forumCollectionCacheHtml = request
                    LogUtils.d(forumCollectionCacheHtml)
                    parseForumCollectionHtml(forumCollectionCacheHtml, callback)
                }

                override fun onGetError(error: String?) {
                    LogUtils.e(error)
                    callback.loadForumCollectionError(error)
                }
            }
            // The uid in the query is read when the request is built, so it matches the uid used
            // in the cache key above.
            HttpUtils.getOfStringResponse(
                "home.php?mod=space&uid=" + UserInfoConst.uid + "&do=favorite&view=me&type=forum&mobile=yes",
                onGetHttpCallBack,
                tag
            )
        }
    }

    /**
     * 解析论坛收藏页面
     */
    private fun parseForumCollectionHtml(
        forumCollectionHTMLContent: String,
        getForumCollectionCallBack: IForumCallBack.IGetForumCollectionCallBack
    ) {
        val document = Jsoup.parse(forumCollectionHTMLContent)
        // Each element with class "bm_c" is treated as one favourite. If there are none, the page
        // is reported as empty rather than as an error.
        val dataList = document.getElementsByClass("bm_c")
        if (dataList.isNotEmpty()) {
            val collectionForumList = ArrayList<MainForumFragment.CollectionForumData>()
            for (element in dataList) {
                val forum = element
                // An entry with no links, such as a notice, is skipped; the empty callback fires
                // only when it comes before any favourite.
                if (forum.getElementsByTag("a").isEmpty()) {
                    // With entries ordered [no links, forum A], the empty callback fires and A is
                    // never read; with [forum A, no links], the success callback gets a list
                    // holding only A.
                    if (collectionForumList.isNotEmpty()) continue
                    getForumCollectionCallBack.loadForumCollectionEmpty()
                    return
                }
                // Each entry is expected to have its forum link as the first child and, in the
                // second child, an element of class "o" whose href is kept as the delete link.
                val forumHref = forum.child(0).attr("href")
                val fid = Tools.herfToFid(forumHref)
                val text = forum.child(0).text()
                val deleteHref = forum.child(1).getElementsByClass("o")[0].attr("href")
                collectionForumList.add(
                    MainForumFragment.CollectionForumData(
                        fid.toInt(),
                        text,
                        deleteHref
                    )
                )
            }
            // The success callback is reached only after every entry has been read, and it
            // receives the list in page order.
            getForumCollectionCallBack.loadForumCollectionSuccess(collectionForumList)
        } else {
            getForumCollectionCallBack.loadForumCollectionEmpty()
        }
    }

    /**
     * 加载收藏的主题帖
     */
    fun httpLoadPostsCollectionData(
        isNetWork: Boolean,
        callback: IForumCallBack.IPostsCollectionCallBack,
        tag: String
    ) {
        // This key is also built from the uid, so thread favourites never share a cache entry with
        // forum favourites or with another account.
        var postsCollectionCacheHtml: String by PreferenceHelp(
            Utils.getApp().applicationContext,
            ConfigConst.FileName.JSON_CACHE,
            UserInfoConst.uid + "POSTS_COLLECTION_CACHE",
            ""
        )
        if (postsCollectionCacheHtml.isNotBlank() && !isNetWork) {
            parsePostsCollectionHtml(postsCollectionCacheHtml, callback)
        } else {
            val onGetHttpCallBack = object : HttpUtils.OnGetHttpCallBack {
                override fun onGetSuccess(request: String) {
                    // The reply is stored before parsing, in the same way as the forum favourites
                    // page.
                    postsCollectionCacheHtml = request
                    LogUtils.d(postsCollectionCacheHtml)
                    parsePostsCollectionHtml(postsCollectionCacheHtml, callback)
                }

                override fun onGetError(error: String?) {
                    LogUtils.e(error)
                    callback.loadPostsCollectionError(error)
                }
            }
            HttpUtils.getOfStringResponse(
                "home.php?mod=space&uid=" + UserInfoConst.uid + "&do=favorite&view=me&type=thread&mobile=yes",
                onGetHttpCallBack,
                tag
            )
        }
    }


    /**
     * 解析主题帖收藏页面
     */
    private fun parsePostsCollectionHtml(
        postsCollectionHTMLContent: String,
        getPostsCollectionCallBack: IForumCallBack.IPostsCollectionCallBack
    ) {
        val document = Jsoup.parse(postsCollectionHTMLContent)
        val dataList = document.getElementsByClass("bm_c")
        if (dataList.isNotEmpty()) {
            val collectionPostsList = ArrayList<MainForumFragment.CollectionPostsData>()
            for (element in dataList) {
                val threads = element
                // As with forums, an entry without links is skipped, and ends the parse as empty
                // only before any favourite.
                if (threads.getElementsByTag("a").isEmpty()) {
                    if (collectionPostsList.isNotEmpty()) continue
                    getPostsCollectionCallBack.loadPostsCollectionEmpty()
                    return
                }
                // The thread link comes from the first child and the delete link from the "o"
                // element inside the second child, the same layout the forum parser expects.
                val threadHref = threads.child(0).attr("href")
                val tid = Tools.hrefToTid(threadHref)
                val text = threads.child(0).text()
                val deleteHref = threads.child(1).getElementsByClass("o")[0].attr("href")
                collectionPostsList.add(
                    MainForumFragment.CollectionPostsData(
                        tid.toInt(),
                        text,
                        deleteHref
                    )
                )
            }
            getPostsCollectionCallBack.loadPostsCollectionSuccess(collectionPostsList)
        } else {
            getPostsCollectionCallBack.loadPostsCollectionEmpty()
        }
    }

    /**
     * Http 请求分区下的论坛列表
     */
    fun httpGetForumListData(gid: Int, clazzTag: String, callBack: IForumCallBack.IForumListCallBack) {
        // When no metadata is loaded yet, a MetaModel fetch is started, and the forum-list request
        // below is sent whether or not that fetch has finished.
        if (MetaDataConst.metaDataConst == null) {
            val metaModel = MetaModel()
            metaModel.geMetaBean()
        }
        // The partition id is appended directly to the endpoint; for example, gid 5 gives
        // FORUM_LIST + "5".
        val tsdmForumListUrl = ApiConst.FORUM_LIST + gid
        val onGetHttpCallBack = object : HttpUtils.OnGetHttpCallBack {
            override fun onGetSuccess(request: String) {
                val bean = JsonUtils.jsonToBean(request, ForumListData::class.java)
                callBack.getForumListSuccess(bean)
            }

            override fun onGetError(error: String?) {
                callBack.getForumListError(error)
            }
        }
        HttpUtils.getOfStringResponse(tsdmForumListUrl, onGetHttpCallBack, clazzTag)
    }

    /**
     * Http 请求论坛主题列表
     */
    fun httpGetThreadListData(
        getFid: String,
        page: Int,
        orderType: ForumActivity.OrderType,
        clazzTag: String,
        callBack: IForumCallBack.IForumThreadListCallBack
    ) {
        val onGetHttpCallBack = object : HttpUtils.OnGetHttpCallBack {
            override fun onGetSuccess(request: String) {
                val bean = JsonUtils.jsonToBean(request, ThreadListData::class.java)
                // A status of 0 is the only success value. Any other status is passed to
                // getThreadListEmpty with its message converted by Tools, not to the error
                // callback, which is left for failed requests.
                if (bean.status == 0) {
                    callBack.getThreadListSuccess(bean)
                } else {
                    val msg =
                        Tools.transformationCodeMsgToWords(bean.message)
                    callBack.getThreadListEmpty(msg)
                }
            }

            override fun onGetError(error: String?) {
                callBack.getThreadListError(error)
            }
        }
        // The when is an expression over every OrderType, so a new order value will not compile
        // until it gets a URL here. For DEFAULT with fid "12" and page 3, the URL is
        // ApiConst.FORUM + "fid=12&page=3".
        val url = when (orderType) {
            ForumActivity.OrderType.DEFAULT -> ApiConst.FORUM + "fid=" + getFid + "&page=" + page
            ForumActivity.OrderType.VIEWS -> ApiConst.FORUM_ORDER_VIEWS(getFid, page)
            ForumActivity.OrderType.HEATS -> ApiConst.FORUM_ORDER_HEATS(getFid, page)
            ForumActivity.OrderType.LAST_POST -> ApiConst.FORUM_ORDER_LAST_POST(
                getFid,
                page
            )
            ForumActivity.OrderType.DATE_LINE -> ApiConst.FORUM_ORDER_DATE_LINE(
                getFid,
                page
            )
        }
        HttpUtils.getOfStringResponse(url, onGetHttpCallBack, clazzTag)
    }

    /**
     * 收藏论坛
     */
    fun httpSetForumCollection(getFid: String, clazzTag: String, callback: IForumCallBack.ISetForumCollectionCallBack) {
        // Adding a favourite is a GET on this mobile URL with the forum id in the query; no form
        // hash is sent.
        val url = "home.php?mod=spacecp&ac=favorite&type=forum&id=" + getFid + "&mobile=yes"
        val onGetHttpCallBack = object : HttpUtils.OnGetHttpCallBack {
            override fun onGetError(error: String?) {
                callback.setForumCollectionError(error)
            }

            override fun onGetSuccess(request: String) {
                // The reply page's element with id "messagetext" gives its first child's text as the
                // result message; a page without it is reported as an error.
                val msgDoc = Jsoup.parse(request).getElementById("messagetext")
                val msg = msgDoc?.children()?.first()?.text()
                // A null message, whether from a missing element or a missing child, goes to the
                // error callback with a null argument, so callers cannot tell it apart from a
                // request error by its text.
                if (msg != null) callback.setForumCollectionSuccess(msg) else callback.setForumCollectionError(null)
            }
        }
        HttpUtils.getOfStringResponse(url, onGetHttpCallBack, clazzTag)
    }

    /**
     * Deletes a favourite by posting to a URL supplied by the caller. The result is read from the
     * reply page, and request failures go to the error callback.
     */
    fun httpPostDeleteCollection(url: String, clazzTag: String, callBack: IForumCallBack.IDeleteCollectionCallBack) {
        val map = HashMap<String, String>()
        map["deletesubmit"] = "true"
        // The form is sent with deletesubmit set to "true" and the user's current formhash from
        // UserInfoConst, read at the moment of the call.
        map["formhash"] = UserInfoConst.formHash
        HttpUtils.postOfStringResponse(url, map, object : HttpUtils.OnPostHttpCallBack {
            override fun onPostSuccess(request: String) {
                // The result message is read the same way as in httpSetForumCollection: the first
                // child of "messagetext", and a page without it is an error.
                val massage = Jsoup.parse(request).getElementById("messagetext")?.children()?.first()?.text()
                if (massage != null) callBack.onDeleteCollectionSuccess(massage) else callBack.onDeleteCollectionError(null)
            }

            override fun onPostError(error: String?) {
                callBack.onDeleteCollectionError(error)
            }

        }, clazzTag)
    }


}
