/*
 * Wraps the forum's thread and reply requests: the user's own thread list, preparing and
 * submitting new threads, edits and replies, paging through a thread's posts, loading friends,
 * uploading images, and buying or favoriting a thread. Each public method builds a URL or
 * parameter map and sends it through HttpUtils or OkGo under a class tag. In the response handler
 * it turns the body into a bean with JsonUtils, org.json or Jsoup, then reports to the supplied
 * callback. JSON bodies carry a status where 0 means success; other statuses go to a fail callback
 * with a translated message, and transport failures go to a separate error callback. The class
 * keeps no fields of its own and reads shared values from UserInfoConst.
 */
package me.belsalin.www.tsdm.model

import android.widget.EditText
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.convert.StringConvert
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import java.io.File
import me.belsalin.www.tsdm.appConst.ApiConst
import me.belsalin.www.tsdm.appConst.ConfigConst
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.jsonData.FriendData
import me.belsalin.www.tsdm.jsonData.PostInfoData
import me.belsalin.www.tsdm.jsonData.PrepareEditData
import me.belsalin.www.tsdm.jsonData.PrepareNewPostData
import me.belsalin.www.tsdm.jsonData.PrepareNewThreadData
import me.belsalin.www.tsdm.jsonData.StatusData
import me.belsalin.www.tsdm.jsonData.SubmitPostData
import me.belsalin.www.tsdm.jsonData.ThreadTypeIds
import me.belsalin.www.tsdm.jsonData.UploadPicBean
import me.belsalin.www.tsdm.modelCallBack.IThreadCallBack
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.ParameterMapUtils
import me.belsalin.www.tsdm.utils.PreferenceHelp
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.forum.MyThreadFragment
import org.jsoup.Jsoup
import org.json.JSONObject
import org.json.JSONTokener

class ThreadModel {

    /**
     * Can report twice: first the cached page, when there is one and isForce is false, then the
     * network result. The request is sent in every case, so a forced call only skips the cache
     * step.
     */
    fun httpGetMyThreadData(isForce: Boolean, clazzTag: String, callback: IThreadCallBack.IMyThreadCallBack) {
        // The key joins UserInfoConst.uid with a fixed suffix, so each account reads its own
        // entry. An empty default means a first run shows no cached data.
        var cacheHtml: String by PreferenceHelp(Utils.getApp().applicationContext, ConfigConst.FileName.JSON_CACHE,
                UserInfoConst.uid + "MY_THREAD_CACHE", "")
        if (cacheHtml.isNotBlank() && !isForce) {
            callback.getCacheMyThread(parseMyThreadHtml(cacheHtml))
        }
        HttpUtils.getOfStringResponse("home.php?mod=space&uid=" + UserInfoConst.uid + "&do=thread&view=me&mobile=yes", object :HttpUtils.OnGetHttpCallBack{
            override fun onGetSuccess(html: String) {
                // The raw page is stored before parsing, so the cache holds the page as fetched,
                // even one that parses to an empty list.
                cacheHtml = html
                val networkData = parseMyThreadHtml(cacheHtml)
                // An empty parse result goes to its own callback, not to success with an empty
                // list.
                if (networkData.isEmpty()) {
                    callback.getMyThreadEmpty()
                } else {
                    callback.getMyThreadSuccess(networkData)
                }
            }

            override fun onGetError(error: String?) {
                callback.getMyThreadError(error)
            }
        }, clazzTag)
    }

    /**
     * Returns an empty list when the page has no "bm_c" blocks, so a changed or error page reads
     * the same as having no threads.
     */
    private fun parseMyThreadHtml(html: String): List<MyThreadFragment.MyThreadData> {
        val doc = Jsoup.parse(html)
        val collectionList = doc.getElementsByClass("bm_c")
        return if (collectionList.isNotEmpty()) {
            val dataList = ArrayList<MyThreadFragment.MyThreadData>()
            for (element in collectionList) {
                //获取 title a
                val titleLinks = element.getElementsByTag("a")
                // Blocks without any link are skipped, not added with blank fields.
                if (titleLinks.isNotEmpty()) {
                    // text() joins the text of every link in the block, while attr("href") takes
                    // the first link that has an href. With two links in a block, the title would
                    // hold both texts.
                    val title = titleLinks.text()
                    val href = titleLinks.attr("href")
                    // The tid comes from the href through Tools.hrefToTid; the info line is the
                    // joined text of the block's "xg1" elements.
                    val tid = Tools.hrefToTid(href)
                    val info = element.getElementsByClass("xg1").text()
                    dataList.add(MyThreadFragment.MyThreadData(tid, title, info))
                }
            }
            dataList
        } else ArrayList()
    }

    /**
     * Only the fid is appended to the prepare endpoint; the result supplies what a new-thread form
     * needs.
     */
    fun httpGetPrepareNewThreadData(fid: String, clazzTag: String, callBack: IThreadCallBack.IPrepareNewThreadCallBack) {
        HttpUtils.getOfStringResponse(ApiConst.PREPARE_NEW_THREAD + fid, object : HttpUtils.OnGetHttpCallBack {
            override fun onGetSuccess(s: String) {
                // The body is parsed twice: first as StatusData to read the status, and only on 0
                // as the full PrepareNewThreadData.
                val status = JsonUtils.jsonToBean(s, StatusData::class.java)
                if (status.status == 0) {
                    val prepareNewThreadData = JsonUtils.jsonToBean(s, PrepareNewThreadData::class.java)
                    callBack.onPrepareNewThreadSuccess(prepareNewThreadData)
                } else {
                    callBack.onPrepareNewThreadFail(Tools.transformationCodeMsgToWords(status.message))
                }
            }

            override fun onGetError(error: String?) {
                callBack.onPrepareNewThreadError(error)
            }
        }, clazzTag)
    }

    fun httpPostNewThreadData(fid: String, formHash: String, title: String, message: String, typeID: Int, readperm: Int,
                              price: Int, clazzTag: String, callBack: IThreadCallBack.ISubmitNewThread) {
        // fid.toInt() runs before any request, so a non-numeric fid throws here and no callback is
        // called.
        val map = ParameterMapUtils.submitNewThreadParameterMap(fid.toInt(), formHash, title, message, typeID, readperm, price)
        HttpUtils.postOfStringResponse(ApiConst.SUBMIT_NEW_THREAD, map, object : HttpUtils.OnPostHttpCallBack {
            override fun onPostSuccess(s: String) {
                val status = JsonUtils.jsonToBean(s, StatusData::class.java)
                if (status.status == 0) {
                    // Both branches translate the server message with Tools, so success also
                    // carries text for the user.
                    callBack.onSubmitNewThreadSuccess(
                            Tools.transformationCodeMsgToWords(status.message))
                } else {
                    callBack.onSubmitNewThreadFail(
                            Tools.transformationCodeMsgToWords(status.message))
                }
            }

            override fun onPostError(error: String?) {
                callBack.onSubmitNewThreadError(error)
            }

        }, clazzTag)
    }

    fun httpGetPrepareEditData(fid: String, tid: String, pid: String?, clazzTag: String,
                               callBack: IThreadCallBack.IPrepareEditCallBack) {
        // A null pid is sent as "0".
        HttpUtils.getOfStringResponse(ApiConst.PREPARE_EDIT(fid, tid, pid ?: "0"),
                object : HttpUtils.OnGetHttpCallBack {
                    override fun onGetSuccess(s: String) {
                        val bean = PrepareEditData()
                        // Parsed by hand with org.json. getInt and getString throw when a key is
                        // missing, and nothing in this handler catches that.
                        val mainObj = JSONTokener(s).nextValue() as JSONObject
                        bean.status = mainObj.getInt("status")
                        if (bean.status == 0) {
                            bean.formhash = mainObj.getString("formhash")
                            //解析 typeidjar
                            val types = mainObj.getJSONArray("typeidjar")
                            val length = types.length()
                            for (i in 0 until length) {
                                val typeids = ThreadTypeIds()
                                val typeEntry = types.get(i) as JSONObject
                                val iter = typeEntry.keys()//typeid
                                if (iter.hasNext()) {
                                    try {
                                        // A key that is not a number throws NumberFormatException;
                                        // that entry is skipped and the loop goes on with the
                                        // next.
                                        val key = iter.next().toInt()
                                        typeids.typeid = key
                                        // The name is looked up by the parsed integer turned back
                                        // into a string, not by the original key text.
                                        val name = typeEntry.getString("" + key)
                                        typeids.name = name
                                        bean.newTypeIDsList.add(typeids)
                                    } catch (e: NumberFormatException) {
                                        e.printStackTrace()
                                    }

                                }
                            }
                            bean.categoryRequired = mainObj.getInt("category_required")
                            bean.posttime = mainObj.getString("posttime")
                            bean.subject = mainObj.getString("subject")
                            bean.message = mainObj.getString("message")
                            bean.readperm = mainObj.getInt("readperm")
                            bean.price = mainObj.getInt("price")
                            bean.typeid = mainObj.getInt("typeid")
                            bean.fid = mainObj.getInt("fid")
                            bean.tid = mainObj.getInt("tid")
                            bean.pid = mainObj.getInt("pid")
                            bean.isfirst = mainObj.getInt("isfirst")
                            callBack.onPrepareEditSuccess(bean)
                        } else {
                            // On a non-zero status the body is parsed again as StatusData just to
                            // get the message.
                            val statusBean = JsonUtils.jsonToBean(s, StatusData::class.java)
                            callBack.onPrepareEditFail(Tools.transformationCodeMsgToWords(statusBean.message))
                        }
                    }

                    override fun onGetError(error: String?) {
                        callBack.onPrepareEditError(error)
                    }
                }, clazzTag)
    }

    fun httpPostEditThreadData(fid: String, formHash: String, title: String, message: String, typeID: Int, readperm: Int,
                               price: Int,tid: String, pid: String?, clazzTag: String,
                               callBack: IThreadCallBack.ISubmitEditThread) {
        // Unlike the new-thread map, fid goes in as a string, and tid and pid are added so the
        // server knows which post to replace.
        val map = ParameterMapUtils.submitEditThreadParameterMap(fid, formHash, title, message, typeID, readperm, price,tid,pid)
        // A fixed edit-submit path is used here rather than an ApiConst entry.
        HttpUtils.postOfStringResponse("forum.php?mobile=yes&tsdmapp=1&mod=post&action=edit&editsubmit=yes", map, object : HttpUtils.OnPostHttpCallBack {
            override fun onPostSuccess(s: String) {
                val status = JsonUtils.jsonToBean(s, StatusData::class.java)
                if (status.status == 0) {
                    callBack.onSubmitEditThreadSuccess(
                            Tools.transformationCodeMsgToWords(status.message))
                } else {
                    callBack.onSubmitEditThreadFail(
                            Tools.transformationCodeMsgToWords(status.message))
                }
            }

            override fun onPostError(error: String?) {
                callBack.onSubmitEditThreadError(error)
            }

        }, clazzTag)
    }

    /**
     * Starts one independent upload per file. None waits for another, so results come back in any
     * order. All uploads share classTag, so cancelling by that tag stops every one still running.
     */
    fun httpUploadPic(fileList: List<File>, onCallback: IThreadCallBack.UploadPicCallBack, classTag: String){
        fileList.forEach { file ->
            val tag = file.name
            OkGo.post<String>("https://sm.ms/api/upload")
                    .tag(classTag)
                    .params("smfile", file)
                    .params("format", "json")
                    .converter(StringConvert())
                    .execute(object : StringCallback(){
                        override fun onSuccess(response: Response<String>) {
                            LogUtils.json(response.body())
                            val bean = JsonUtils.jsonToBean(response.body(), UploadPicBean::class.java)
                            // Only a code equal to "success" counts; any other code passes the
                            // body's msg to the fail callback.
                            if (bean.code == "success"){
                                onCallback.onUploadSuccess(tag,bean)
                            }else{
                                onCallback.onUploadFail(tag, bean.msg)
                            }
                        }

                        override fun uploadProgress(progress: Progress) {
                            // fraction is the share sent so far. With 50 of 200 bytes sent it is
                            // 0.25, passed along with both byte counts.
                            onCallback.upUploadProgress(tag,progress.fraction,
                                    progress.currentSize, progress.totalSize)
                        }

                        override fun onError(response: Response<String>) {
                            LogUtils.json(response.body())
                            // The error body, which may be empty, is handed on as the error text.
                            onCallback.onUploadError(tag,response.body())
                        }
                    })
        }
    }


    /**
     * Selects which family of callbacks a thread page load reports to: a fresh load, or a load
     * added below or above the pages already shown.
     */
    enum class LoadType {
        NEW,
        DOWN,
        UP
    }

    /**
     * Shared by the three public loaders. It fetches one page of posts as JSON and reports the
     * page count plus data, fail or error to the callbacks chosen by loadType.
     */
    private fun getThreadPostData(tid: String, page: Int, loadType: LoadType, clazzTag: String,
                                    callBack: IThreadCallBack.IThreadPostDataCallBack) {
        val api = "forum.php?mod=viewthread&mobile=yes&tsdmapp=1&tid=" + tid + "&page=" + page
        HttpUtils.getOfStringResponse(api, object : HttpUtils.OnGetHttpCallBack {
            override fun onGetSuccess(html: String) {
                val bean: PostInfoData
                // A body that is not JSON is treated as an HTML page pointing at the thread under
                // another tid. Every "xw0" link is scanned and the last one with a non-empty href
                // wins. The request is then repeated with that tid, the same page and the same
                // load type. If no tid is found, the parse error is reported as the load's error.
                try {
                    bean = JsonUtils.jsonToBean(html, PostInfoData::class.java)
                } catch (e: Exception) {
                    //非 JSON 响应：从 xw0 链接中取新版 tid 后重新加载
                    val document = Jsoup.parse(html)
                    val links = document.getElementsByClass("xw0")
                    if (links.isNotEmpty()) {
                        var newTid = ""
                        links.forEach {
                            val href = it.attr("href")
                            if (href.isNotEmpty()) newTid = Tools.hrefToTid(href)
                        }
                        if (newTid.isNotBlank()) {
                            // The caller learns the new tid before the retried request, so its
                            // later calls use it.
                            callBack.setTrueTid(newTid)
                            getThreadPostData(newTid, page, loadType, clazzTag, callBack)
                            return
                        }
                    }
                    // Calls this object's own onGetError, so the error reaches the callback for
                    // the current loadType.
                    onGetError(e.toString())
                    return
                }
                if (bean.status == 0) {
                    val maxPage: Int
                    // A thread with no posts still counts as one page; the formula below would
                    // give 0.
                    if (bean.totalpost == "0") {
                        maxPage = 1
                    } else {
                        // Pages round up: 45 posts at 20 per page give 45 / 20 = 2.25, then ceil
                        // gives 3.
                        maxPage = Math.ceil(bean.totalpost.toDouble() / bean.tpp).toInt()
                    }
                    // setMaxPage is called before the data callback for every load type.
                    callBack.setMaxPage(maxPage)
                    when (loadType) {
                        // Only the NEW callback receives the page number; DOWN and UP get the bean
                        // alone.
                        ThreadModel.LoadType.NEW -> callBack.onThreadPostNewDataSuccess(page, bean)
                        ThreadModel.LoadType.DOWN -> callBack.onThreadPostDownDataSuccess(bean)
                        ThreadModel.LoadType.UP -> callBack.onThreadPostUpDataSuccess(bean)
                    }
                } else {
                    // A non-zero status is parsed again as StatusData for its message, then routed
                    // by loadType like the success case.
                    val error = JsonUtils.jsonToBean(html, StatusData::class.java)
                    when (loadType) {
                        ThreadModel.LoadType.NEW -> callBack
                                .onThreadPostNewDataFail(Tools.transformationCodeMsgToWords(error.message))
                        ThreadModel.LoadType.DOWN -> callBack
                                .onThreadPostDownDataFail(Tools.transformationCodeMsgToWords(error.message))
                        ThreadModel.LoadType.UP -> callBack
                                .onThreadPostUpDataFail(Tools.transformationCodeMsgToWords(error.message))
                    }
                }

            }

            override fun onGetError(error: String?) {
                when (loadType) {
                    ThreadModel.LoadType.NEW -> callBack.onThreadPostNewDataError(error)
                    ThreadModel.LoadType.DOWN -> callBack.onThreadPostDownDataError(error)
                    ThreadModel.LoadType.UP -> callBack.onThreadPostUpDataError(error)
                }
            }
        }, clazzTag)
    }

    /**
     * These three wrappers differ only in the LoadType passed; the page to fetch is always chosen
     * by the caller.
     */
    fun loadThreadPostNewData(tid: String, page: Int, clazzTag: String, callBack: IThreadCallBack.IThreadPostDataCallBack) {
        getThreadPostData(tid, page, ThreadModel.LoadType.NEW, clazzTag, callBack)
    }

    fun loadThreadPostUpData(tid: String, page: Int, clazzTag: String, callBack: IThreadCallBack.IThreadPostDataCallBack) {
        getThreadPostData(tid, page, ThreadModel.LoadType.UP, clazzTag, callBack)
    }

    fun loadThreadPostDownData(tid: String, page: Int, clazzTag: String, callBack: IThreadCallBack.IThreadPostDataCallBack) {
        getThreadPostData(tid, page, ThreadModel.LoadType.DOWN, clazzTag, callBack)
    }

    /**
     * The EditText is not read or changed here. It is handed back with the friend list so the
     * callback knows which field asked.
     */
    fun httpLoadFriend(editText: EditText, classTag: String, callBack: IThreadCallBack.ILoadFriendCallBack) {
        val api = "plugin.php?id=minerva:friend"
        HttpUtils.getOfStringResponse(api, object : HttpUtils.OnGetHttpCallBack {
            override fun onGetSuccess(s: String) {
                val bean = JsonUtils.jsonToBean(s, FriendData::class.java)
                if (bean.status == 0) {
                    callBack.onLoadFriendSuccess(editText, bean)
                } else {
                    val statusBean = JsonUtils.jsonToBean(s, StatusData::class.java)
                    callBack.onLoadFriendFail(Tools.transformationCodeMsgToWords(statusBean.message))
                }
            }

            override fun onGetError(error: String?) {
                callBack.onLoadFriendError(error)
            }
        }, classTag)
    }

    /**
     * Internal result type for the prepare-reply step: data on success, translated message on
     * fail, raw error on transport failure.
     */
    interface PrepareNewPostDataCallBack {
        fun onGetSuccess(prepareNewPostData: PrepareNewPostData)
        fun onGetFail(msg: String)
        fun onGetError(error: String?)
    }

    private fun httpGetPrepareNewPostData(tid: String, pid: String?, classTag: String,
                                          callBack: ThreadModel.PrepareNewPostDataCallBack) {
        // With a pid, repquote is added so the prepared reply quotes that post; without one it is
        // a plain reply to the thread.
        val api: String = if (pid == null) {
            ApiConst.PREPARE_NEW_POST + tid
        } else {
            ApiConst.PREPARE_NEW_POST + tid + "&repquote=" + pid
        }
        HttpUtils.getOfStringResponse(api, object : HttpUtils.OnGetHttpCallBack {
            override fun onGetSuccess(s: String) {
                val bean = JsonUtils.jsonToBean(s, PrepareNewPostData::class.java)
                if (bean.status == 0) {
                    callBack.onGetSuccess(bean)
                } else {
                    val statusBean = JsonUtils.jsonToBean(s, StatusData::class.java)
                    callBack.onGetFail(Tools.transformationCodeMsgToWords(statusBean.message))
                }
            }

            override fun onGetError(error: String?) {
                callBack.onGetError(error)
            }
        }, classTag)
    }

    /**
     * Runs two requests in a row: a prepare call for the thread or quoted post, then the reply
     * post built from its data. The reply is only sent after the prepare step succeeds.
     */
    fun httpSubmitPostData(tid: String, message: String, pid: String?, classTag: String
                           , callBack: IThreadCallBack.ISubmitPostCallBack) {
        httpGetPrepareNewPostData(tid, pid, classTag,
                object : ThreadModel.PrepareNewPostDataCallBack {
                    override fun onGetSuccess(prepareNewPostData: PrepareNewPostData) {
                        // tid, fid, formhash and the notice fields all come from the prepare
                        // response. Only message and pid come from the caller.
                        val map = ParameterMapUtils.submitReplyParameterMap(prepareNewPostData.tid, prepareNewPostData.fid,
                                prepareNewPostData.formhash, message, prepareNewPostData.noticeauthor,
                                prepareNewPostData.noticetrimstr, prepareNewPostData.noticeauthormsg, pid)
                        HttpUtils.postOfStringResponse(ApiConst.SUBMIT_REPLY_POST, map, object : HttpUtils.OnPostHttpCallBack {
                            override fun onPostSuccess(s: String) {
                                val bean = JsonUtils.jsonToBean(s, SubmitPostData::class.java)
                                if (bean.status == 0) {
                                    callBack.onSubmitPostSuccess(Tools.transformationCodeMsgToWords(bean.message))
                                } else {
                                    // Every failure callback, in either step, receives the
                                    // caller's message together with the reason.
                                    callBack.onSubmitPostFail(message, Tools.transformationCodeMsgToWords(bean.message))
                                }
                            }

                            override fun onPostError(error: String?) {
                                callBack.onSubmitPostError(message, error)
                            }
                        }, classTag)
                    }

                    override fun onGetFail(msg: String) {
                        // Prepare failures use their own callbacks, so the caller can tell a
                        // failed prepare from a failed post.
                        callBack.onPrepareNewPostFail(message, msg)
                    }

                    override fun onGetError(error: String?) {
                        callBack.onPrepareNewPostError(message, error)
                    }
                })
    }

    /**
     * No prepare request here: the caller supplies formhash and the notice fields itself. The map
     * goes to the same reply endpoint as a new reply, and the parameters built from fid and pid
     * make it an edit.
     */
    fun httpPostSubmitEditReplyData(tid: String, formHash: String,
                                    message: String, noticeauthor: String, noticetrimstr: String,
                                    noticeauthormsg: String, pid: String?,fid: String,
                                    classTag: String, callBack: IThreadCallBack.IEditPostCallBack){
        val map = ParameterMapUtils.submitEditReplyParameterMap(tid,formHash,message,
                noticeauthor,noticetrimstr,noticeauthormsg,pid,fid)
        HttpUtils.postOfStringResponse(ApiConst.SUBMIT_REPLY_POST, map, object : HttpUtils.OnPostHttpCallBack {
            override fun onPostSuccess(s: String) {
                val bean = JsonUtils.jsonToBean(s, StatusData::class.java)
                if (bean.status == 0) {
                    callBack.onEditPostSuccess(Tools.transformationCodeMsgToWords(bean.message))
                } else {
                    // Fail and error both pass the edited message back with the reason.
                    callBack.onEditPostFail(message, Tools.transformationCodeMsgToWords(bean.message))
                }
            }

            override fun onPostError(error: String?) {
                callBack.onEditPostError(message,error)
            }
        }, classTag)
    }

    /**
     * The buy response is an HTML page, not JSON. Whatever text the first child of "messagetext"
     * holds is passed to the success callback, with no status check; a page without it is an error.
     */
    fun httpPostBuyThreadData(tid: String,clazzTag: String,callBack: IThreadCallBack.IBuyThreadCallBack) {
        // The formhash is the one held in UserInfoConst at call time, not one fetched for this
        // purchase.
        val map = HashMap<String, String>()
        map["formhash"] = UserInfoConst.formHash
        // The referer points at the thread's first page with the given tid.
        map["referer"] = "http://www.forum.example/forum.php?mod=viewthread&tid=" + tid + "&extra=page%3D1"
        map["tid"] = tid
        map["paysubmit"] = "true"
        val api = "forum.php?mod=misc&action=pay&mobile=yes&paysubmit=yes&infloat=yes"
        HttpUtils.postOfStringResponse(api, map, object : HttpUtils.OnPostHttpCallBack {
            override fun onPostSuccess(html: String) {
                val doc = Jsoup.parse(html)
                //获取 messagetext div 第一个子元素的 text
                val msgDoc = doc.getElementById("messagetext")
                val msg = msgDoc?.children()?.first()?.text()
                if (msg != null) callBack.onBuyThreadSuccess(msg) else callBack.onBuyThreadError(null)
            }

            override fun onPostError(error: String?) {
                callBack.onBuyThreadError(error)
            }
        }, clazzTag)
    }

    fun httpPostCollectionThread(tid: String, clazzTag: String,
                         callBack: IThreadCallBack.ICollectionThreadCallBack){
        // The tid goes in the URL as the favorite's id and again in the referer; the formhash
        // comes from UserInfoConst.
        val map = HashMap<String, String>()
        map["favoritesubmit"] = "true"
        map["referer"] = "http://www.forum.example/forum.php?mod=viewthread&tid=" + tid + "&mobile=yes"
        map["formhash"] = UserInfoConst.formHash
        // A fixed description is sent with every favorite.
        map["description"] = "手机收藏"
        val api = "home.php?mod=spacecp&ac=favorite&type=thread&id=" + tid + "&spaceuid=0&mobile=yes"
        HttpUtils.postOfStringResponse(api, map, object : HttpUtils.OnPostHttpCallBack {
            override fun onPostSuccess(html: String) {
                // As with buying, the message page's first line is reported as success whatever it
                // says; a page without it is an error.
                val msg = Jsoup.parse(html).getElementById("messagetext")?.children()?.first()?.text()
                if (msg != null) callBack.onCollectionThreadSuccess(msg) else callBack.onCollectionThreadError(null)
            }

            override fun onPostError(error: String?) {
                // Transport failures pass their error text, while a page with no message passes
                // null, so the callback must accept both.
                callBack.onCollectionThreadError(error)
            }
        }, clazzTag)
    }
}
