/*
 * Declares listener interfaces for thread and post work. These cover preparing and submitting new
 * or edited threads, submitting and editing replies, loading MyThread lists and a thread's posts,
 * uploading images, loading friends, and buying and collecting threads. Most split an outcome into
 * success with data, fail with a non-null message, and error with a message that may be null.
 */
package me.belsalin.www.tsdm.modelCallBack

import android.widget.EditText
import me.belsalin.www.tsdm.jsonData.FriendData
import me.belsalin.www.tsdm.jsonData.PostInfoData
import me.belsalin.www.tsdm.jsonData.PrepareEditData
import me.belsalin.www.tsdm.jsonData.PrepareNewThreadData
import me.belsalin.www.tsdm.jsonData.UploadPicBean
import me.belsalin.www.tsdm.view.forum.MyThreadFragment

interface IThreadCallBack{
    //EDIT POST
    interface ISubmitEditThread {
        fun onSubmitEditThreadSuccess(msg: String)
        fun onSubmitEditThreadFail(msg: String)
        fun onSubmitEditThreadError(error: String?)
    }

    //PREPARE EDIT THREAD
    interface IPrepareEditCallBack {
        fun onPrepareEditSuccess(prepareEditData: PrepareEditData)
        fun onPrepareEditFail(msg: String)
        fun onPrepareEditError(error: String?)
    }
    //POST NEW THREAD
    interface ISubmitNewThread {
        fun onSubmitNewThreadSuccess(msg: String)
        fun onSubmitNewThreadFail(msg: String)
        fun onSubmitNewThreadError(error: String?)
    }

    //PREPARE POST NEW THREAD
    interface IPrepareNewThreadCallBack {
        fun onPrepareNewThreadSuccess(prepareNewThreadData: PrepareNewThreadData)
        fun onPrepareNewThreadFail(msg: String)
        fun onPrepareNewThreadError(error: String?)
    }

    //MyThread
    interface IMyThreadCallBack {
        fun getMyThreadSuccess(dataList: List<MyThreadFragment.MyThreadData>)
        fun getMyThreadError(error: String?)
        fun getMyThreadEmpty()
        /**
         * Cached data has its own entry point, so an implementer can show a stored list apart from
         * a fresh result.
         */
        fun getCacheMyThread(dataList: List<MyThreadFragment.MyThreadData>)
    }

    //UPLOAD IMAGE
    interface UploadPicCallBack {
        /**
         * Every method takes the tag, which identifies the upload that a success, failure, error
         * or progress report belongs to. Unlike most error methods here, onUploadError takes a
         * non-null message.
         */
        fun onUploadSuccess(tag: String, bean: UploadPicBean)
        fun onUploadFail(tag: String, msg: String)
        fun onUploadError(tag: String, error: String)
        /**
         * Sizes are Long, so values beyond the Int range still fit.
         */
        fun upUploadProgress(tag: String, progress: Float, currentSize: Long, totalSize: Long)
    }

    //POST
    interface IThreadPostDataCallBack {
        fun setTrueTid(trueTid: String)
        /**
         * Up and down loads have their own outcome methods, while the new-data load reports its
         * page number along with the result.
         */
        fun onThreadPostNewDataSuccess(page: Int, postInfoData: PostInfoData)

        fun onThreadPostUpDataSuccess(postInfoData: PostInfoData)
        fun onThreadPostUpDataFail(msg: String)
        fun onThreadPostUpDataError(error: String?)


        fun onThreadPostDownDataSuccess(postInfoData: PostInfoData)
        fun onThreadPostDownDataFail(msg: String)
        fun onThreadPostDownDataError(error: String?)

        fun setMaxPage(page: Int)

        fun onThreadPostNewDataFail(msg: String)
        fun onThreadPostNewDataError(error: String?)
    }

    interface ILoadFriendCallBack{
        /**
         * The EditText comes back with the friend data, which tells the implementer which field
         * the result belongs to.
         */
        fun onLoadFriendSuccess(editText: EditText, friendData: FriendData)
        fun onLoadFriendFail(msg: String)
        fun onLoadFriendError(error: String?)
    }

    interface ISubmitPostCallBack {
        fun onSubmitPostSuccess(msg: String)
        /**
         * Fail and error reports, including those from the prepare step, return the input text
         * alongside the message.
         */
        fun onSubmitPostFail(inputText: String, msg: String)
        fun onSubmitPostError(inputText: String, error: String?)
        fun onPrepareNewPostFail(inputText: String, msg: String)
        fun onPrepareNewPostError(inputText: String, error: String?)
    }

    interface IEditPostCallBack {
        fun onEditPostSuccess(msg: String)
        /**
         * As with submitting, failures hand back the input text together with the message.
         */
        fun onEditPostFail(inputText: String, msg: String)
        fun onEditPostError(inputText: String, error: String?)
    }

    interface IBuyThreadCallBack {
        fun onBuyThreadSuccess(msg: String)
        fun onBuyThreadError(error: String?)
    }

    interface ICollectionThreadCallBack {
        fun onCollectionThreadSuccess(msg: String)
        fun onCollectionThreadError(error: String?)
    }
}
