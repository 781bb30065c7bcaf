/*
 * Declares listener interfaces for message results: loading message data, loading private message
 * pages, and sending a private message. Each separates a fail case, whose message is non-null,
 * from an error case, whose message may be null.
 */
package me.belsalin.www.tsdm.modelCallBack

import me.belsalin.www.tsdm.jsonData.MessageData
import me.belsalin.www.tsdm.jsonData.SendMsgActivityMultiItemData
import me.belsalin.www.tsdm.view.message.SendPrivateMsgActivity

interface IMessageCallBack {
    interface ILoadMessageDataCallBack {
        fun onLoadMessageSuccess(data: MessageData)
        fun onLoadMessageFail(msg: String)
        fun onLoadMessageError(error: String?)
    }

    interface IPrivateMsgDataCallBack {
        /**
         * Every report carries the LoadType, so one listener can route each result back to the
         * kind of load that requested it.
         */
        fun onLoadPrivateMsgSuccess(loadType: SendPrivateMsgActivity.LoadType, dataList: List<SendMsgActivityMultiItemData>)
        fun onLoadPrivateMsgFail(loadType: SendPrivateMsgActivity.LoadType, msg: String)
        fun onLoadPrivateMsgError(loadType: SendPrivateMsgActivity.LoadType, error: String?)
        fun setMaxPage(maxPage: Int)
    }

    interface ISendPrivateMsgDataCallBack {
        fun onSendMsgSuccess(msg: String)
        fun onSendMsgFail(msg: String)
        fun onSendMsgError(msg: String?)
    }
}
