/*
 * Loads one page of the private-message conversation with a given uid and turns each message into
 * a ME or OTHERS row for a multi-item list. It also drops items already shown and posts new
 * messages. loadMsgData reports the page count only when loadPage is 0 or below. filterData keeps
 * only the items of a new page whose type and timestamp are not already in the old list.
 * httpPostSendMsg sends the current UserInfoConst.formHash with the message. Every outcome goes
 * through an IMessageCallBack interface as success, as a fail with a server message turned into
 * words, or as an error.
 */
package me.belsalin.www.tsdm.model

import com.blankj.utilcode.util.LogUtils
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.jsonData.SendMsgActivityMultiItemData
import me.belsalin.www.tsdm.jsonData.SendPrivateMsgListData
import me.belsalin.www.tsdm.jsonData.StatusData
import me.belsalin.www.tsdm.modelCallBack.IMessageCallBack
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.message.SendPrivateMsgActivity
import kotlin.math.ceil

class SendPrivateMsgModel {
    fun loadMsgData(
        loadType: SendPrivateMsgActivity.LoadType,
        uid: String?,
        loadPage: Int,
        classTag: String,
        callBack: IMessageCallBack.IPrivateMsgDataCallBack
    ) {
        // A null uid and an empty uid both fail at once without a request, each reported as "uid
        // is null".
        if (uid.isNullOrEmpty()) {
            callBack.onLoadPrivateMsgError(loadType, "uid is null")
        } else {
            // NEW leaves out the page parameter so the server picks its default page; any other
            // load type asks for loadPage explicitly.
            val api: String = if (loadType == SendPrivateMsgActivity.LoadType.NEW) {
                "home.php?mod=space&do=pm&subop=view&touid=${uid}&mobile=yes&tsdmapp=1"
            } else {
                "home.php?mod=space&do=pm&subop=view&touid=${uid}&mobile=yes&tsdmapp=1&page=${loadPage}"
            }
            HttpUtils.getOfStringResponse(api, object : HttpUtils.OnGetHttpCallBack {
                override fun onGetSuccess(request: String) {
                    val bean = JsonUtils.jsonToBean(request, SendPrivateMsgListData::class.java)
                    LogUtils.d(bean.count.toString() + "    " + bean.mpp)
                    if (bean.status == 0) {
                        var maxPage: Int
                        // A count of 0 still gives one page; otherwise pages round up, e.g. count
                        // 45 with mpp 20 gives ceil(2.25) = 3.
                        if (bean.count == 0) {
                            maxPage = 1
                        } else {
                            maxPage = ceil(bean.count.toDouble() / bean.mpp.toDouble()).toInt()
                        }
                        // Only a load with page 0 or below sets the max page, so later pages keep
                        // the value from the first load.
                        if (loadPage <= 0) {
                            callBack.setMaxPage(maxPage)
                        }
                        val newData: ArrayList<SendMsgActivityMultiItemData> =
                            ArrayList<SendMsgActivityMultiItemData>()
                        // Items whose uid equals the touid become ME; all others become OTHERS.
                        for (item in bean.list) {
                            if (item.uid != uid) {
                                newData.add(SendMsgActivityMultiItemData(SendMsgActivityMultiItemData.OTHERS, item))
                            } else {
                                newData.add(SendMsgActivityMultiItemData(SendMsgActivityMultiItemData.ME, item))
                            }
                        }
                        callBack.onLoadPrivateMsgSuccess(loadType, newData)
                    } else {
                        // On a non-zero status the same body is parsed again as StatusData to get
                        // its message.
                        val statusBean =
                            JsonUtils.jsonToBean(request, StatusData::class.java)
                        callBack.onLoadPrivateMsgFail(
                            loadType,
                            Tools.transformationCodeMsgToWords(statusBean.message)
                        )
                    }
                }

                override fun onGetError(error: String?) {
                    callBack.onLoadPrivateMsgError(loadType, error)
                }
            }, classTag)
        }
    }

    //新老数据对比啥的
    fun filterData(
        oldData: List<SendMsgActivityMultiItemData>,
        newData: List<SendMsgActivityMultiItemData>
    ): ArrayList<SendMsgActivityMultiItemData> {
        // Each key is the item type as a string followed by the trimmed timestamp, so a ME item
        // and an OTHERS item with the same timestamp stay distinct.
        val hashSet: HashSet<String> = HashSet()
        for (item in oldData) {
            hashSet.add(item.itemType.toString() + item.data.timestamp.trim())
        }
        val filterData: ArrayList<SendMsgActivityMultiItemData> = ArrayList()
        for (item in newData) {
            // HashSet.add returns false for a key already present, so this drops items found in
            // oldData and also repeats within newData, keeping the first one; two messages from
            // the same side with the same timestamp collapse into one.
            val isAdd = hashSet.add(item.itemType.toString() + item.data.timestamp.trim())
            if (isAdd) {
                filterData.add(item)
            }
        }

        return filterData
    }

    fun httpPostSendMsg(
        uid: String,
        message: String,
        classTag: String,
        callBack: IMessageCallBack.ISendPrivateMsgDataCallBack
    ) {
        // The uid goes in both the form body and the URL, and the message is trimmed before
        // sending.
        val map: HashMap<String, String> = HashMap()
        map.put("formhash", UserInfoConst.formHash)
        map.put("touid", uid)
        map.put("pmsubmit", "true")
        map.put("message", message.trim())
        val api = "home.php?mod=spacecp&ac=pm&op=send&touid=${uid}&pmid=0&mobile=yes&tsdmapp=1"
        HttpUtils.postOfStringResponse(api, map, object : HttpUtils.OnPostHttpCallBack {
            override fun onPostSuccess(request: String) {
                val statusBean =
                    JsonUtils.jsonToBean(request, StatusData::class.java)
                // Success is judged by the substring "do_success" in the message rather than by a
                // status field; any other message is turned into words and reported as a fail.
                if (statusBean.message.contains("do_success")) {
                    callBack.onSendMsgSuccess("发送成功")
                } else {
                    callBack.onSendMsgFail(Tools.transformationCodeMsgToWords(statusBean.message))
                }
            }

            // Transport failures pass the raw error text through, which may be null.
            override fun onPostError(error: String?) {
                callBack.onSendMsgError(error)
            }
        }, classTag)
    }
}
