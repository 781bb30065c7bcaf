/*
 * Wraps the forum's posting calls: preparing and submitting a reply, and preparing and submitting
 * a new thread. Prepare calls are GET requests built from ApiConst URLs. Submit calls POST a form
 * map from ParameterMapUtils. Every call passes the caller's tag to HttpUtils, logs a successful
 * body, and parses it into its result type. A call returns null when the response is not
 * successful, and only the reply submit logs that error.
 */
package me.belsalin.www.tsdm.model

import com.blankj.utilcode.util.LogUtils
import me.belsalin.www.tsdm.appConst.ApiConst
import me.belsalin.www.tsdm.jsonData.PrepareNewPostData
import me.belsalin.www.tsdm.jsonData.PrepareNewThread
import me.belsalin.www.tsdm.jsonData.StatusData
import me.belsalin.www.tsdm.jsonData.SubmitPostData
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.ParameterMapUtils

class PostModel {

    /**
     * 获取 用户发表回复需要的信息
     * @param tid 帖子 id
     * @param pid 引用的回复 id
     */
    fun httpPrepareNewPost(tid: String, pid: String?, tag: String): PrepareNewPostData? {
        // The id is concatenated straight onto the constant, so tid "123" and pid "456" yield
        // PREPARE_NEW_POST + "123&repquote=456". With no pid, the URL is just PREPARE_NEW_POST +
        // "123".
        val url = if (pid == null) {
            ApiConst.PREPARE_NEW_POST + tid
        } else {
            ApiConst.PREPARE_NEW_POST + tid + "&repquote=$pid"
        }

        val response = HttpUtils.getOfStringResponse(url, tag)
        return if (response.isSuccess) {
            LogUtils.json(response.result.toString())
            JsonUtils.jsonToBean(response.result.toString(), PrepareNewPostData::class.java)
        } else {
            null
        }

    }


    fun httpSubmitPost(tid: String, fid: String, formHash: String,
                       message: String, noticeauthor: String, noticetrimstr: String,
                       noticeauthormsg: String, pid: String?, tag: String): SubmitPostData? {

        val map = ParameterMapUtils.submitReplyParameterMap(tid, fid, formHash, message, noticeauthor,
                noticetrimstr, noticeauthormsg, pid)

        val response = HttpUtils.postOfStringResponse(ApiConst.SUBMIT_REPLY_POST,
                map, tag)
        return if (response.isSuccess) {
            LogUtils.json(response.result.toString())
            JsonUtils.jsonToBean(response.result.toString(), SubmitPostData::class.java)
        } else {
            LogUtils.e(response.error.toString())
            null
        }
    }


    fun httpPrepareNewThread(fid: String, tag: String): PrepareNewThread? {
        val url = ApiConst.PREPARE_NEW_THREAD + fid
        val response = HttpUtils.getOfStringResponse(url, tag)
        return if (response.isSuccess) {
            LogUtils.json(response.result.toString())
            // The body is parsed as PrepareNewThread first; its status decides whether the rest of
            // the object is meaningful.
            var threadStatus = JsonUtils.jsonToBean(response.result.toString(), PrepareNewThread::class.java)

            if (threadStatus.status != 0) {     // 不允许发帖
                // A refusal body is re-read as StatusData and rebuilt as a PrepareNewThread
                // holding only status and message, so callers must check status before using other
                // fields.
                val error = JsonUtils.jsonToBean(response.result.toString(), StatusData::class.java)
                threadStatus = PrepareNewThread(error.status, error.message)
            }
            threadStatus
        } else {
            null
        }
    }

    fun httpSubmitNewThread(fid: Int, formHash: String, title: String, message: String,
                            typeID: Int, readperm: Int, price: Int, tag: String): StatusData?{

        // Unlike httpPrepareNewThread, the forum id and numeric options arrive here as Int and are
        // handed on unchanged to the parameter map.
        val map = ParameterMapUtils.submitNewThreadParameterMap(fid, formHash, title, message,
                typeID, readperm, price)

        val response = HttpUtils.postOfStringResponse(ApiConst.SUBMIT_NEW_THREAD,
                map, tag)
        return if (response.isSuccess) {
            LogUtils.json(response.result.toString())
            // The StatusData is returned even when the server rejects the thread, so the caller
            // must read status and message itself.
            JsonUtils.jsonToBean(response.result.toString(), StatusData::class.java)
        } else {
            null
        }
    }

}
