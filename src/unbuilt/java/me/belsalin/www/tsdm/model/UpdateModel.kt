/*
 * Checks a remote JSON file for a newer app version and, if there is one, shows a dialog that can
 * download it in the app or open its link in a browser. checkUpdate builds an UpdateAppManager
 * that uses UpdateHttpUtil as its network layer. The UpdateCallback maps the server JSON to an
 * UpdateAppBean in parseJson, and the manager then calls either hasNewApp or noNewApp. hasNewApp
 * inflates one view and creates one dialog, and the download callbacks capture and update both, so
 * that view stays the only place where progress and errors appear. UpdateHttpUtil turns OkGo's
 * string and file callbacks into the calls the update library's HttpManager expects.
 */
package me.belsalin.www.tsdm.model

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.daimajia.numberprogressbar.NumberProgressBar
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.lzy.okgo.request.base.Request
import com.vector.update_app.HttpManager
import com.vector.update_app.UpdateAppBean
import com.vector.update_app.UpdateAppManager
import com.vector.update_app.UpdateCallback
import com.vector.update_app.service.DownloadService
import java.io.File
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.AppUpdateData
import me.belsalin.www.tsdm.utils.JsonUtils

/**
 * 检查更新的逻辑
 */
class UpdateModel {

    /**
     * show update dialog
     */
    fun checkUpdate(activity: Activity) {
        // Each call builds a new manager. Because setPost(false) is set, the check request goes
        // through the GET path of UpdateHttpUtil, and its result reaches the UpdateCallback below.
        UpdateAppManager.Builder()
                //当前Activity
                .setActivity(activity)
                //更新地址
                .setUpdateUrl("https://updates.example/tsdmUpdate/update.json")
                .setPost(false)
                //自定义更新网络
                .setHttpManager(UpdateHttpUtil())
                .build()
                .checkNewApp(object : UpdateCallback() {
                    /**
                     * 解析json,自定义协议
                     *
                     * @param json 服务器返回的json
                     * @return UpdateAppBean
                     */
                    override fun parseJson(json: String): UpdateAppBean {
                        val updateAppBean = UpdateAppBean()

                        // The server JSON is first read into AppUpdateData, and each field is then
                        // copied into the library's bean. The manager uses that bean's update flag
                        // to choose between hasNewApp and noNewApp.
                        val appUpdateData = JsonUtils.jsonToBean(json, AppUpdateData::class.java)

                        // The raw response is logged whether or not it parsed into useful values.
                        LogUtils.json(json)
                        updateAppBean
                                .setUpdate(appUpdateData.isUpdate)
                                .setNewVersionName(appUpdateData.versionName)
                                .setApkFileUrl(appUpdateData.updateUrl)
                                .setUpdateLog(appUpdateData.updateMsg)
                                .setNewVersionCode(appUpdateData.versionCode)
                                .setTargetSize(appUpdateData.targetSize)
                                .setNewMd5(appUpdateData.md5)
                                .setMandatory(appUpdateData.isMandatory)

                        return updateAppBean
                    }

                    override fun onBefore() {

                    }

                    override fun hasNewApp(updateApp: UpdateAppBean, updateAppManager: UpdateAppManager) {
                        // The dialog is created before its content so that the cancel listener and
                        // onFinish can capture it and dismiss it.
                        val normalDialog = AlertDialog.Builder(activity).create()

                        // A throwaway RelativeLayout is passed as the parent with attachToRoot
                        // false, so the layout's root parameters are resolved without attaching
                        // the view. setView attaches it further down.
                        val view = LayoutInflater
                                .from(activity)
                                .inflate(R.layout.dialog_update, RelativeLayout(activity), false)

                        val updateLog = updateApp.updateLog
                        // Each '&' in the update log becomes a line break, so "fix A&fix B" is
                        // shown as two lines.
                        val replaceUpdateLog = updateLog.replace("&", "\n")
                        var dialogContext: String
                        // A mandatory update hides the cancel button and adds a marker before the
                        // version line. An optional update wires cancel to dismiss the dialog.
                        if (updateApp.isMandatory) {
                            val btn_cancel = view.findViewById<Button>(R.id.cancel)
                            btn_cancel.visibility = View.GONE
                            dialogContext = "【强制更新】版本：${updateApp.newVersionName}\n\n$replaceUpdateLog"
                        } else {
                            view.findViewById<Button>(R.id.cancel).setOnClickListener { normalDialog.dismiss() }
                            dialogContext = "版本：${updateApp.newVersionName}\n\n$replaceUpdateLog"
                        }

                        val dialogContextTv = view.findViewById<TextView>(R.id.content_tv)
                        dialogContextTv.text = dialogContext

                        // The browser route hands apkFileUrl to whatever app handles ACTION_VIEW,
                        // and this dialog stays open meanwhile.
                        view.findViewById<Button>(R.id.browser_download).setOnClickListener {
                            //使用浏览器下载版本
                            val intent = Intent()
                            intent.action = "android.intent.action.VIEW"
                            val content_url = Uri.parse(updateApp.apkFileUrl)
                            intent.data = content_url
                            activity.startActivity(intent)
                        }

                        // The library performs the download, and every callback below edits this
                        // same inflated view, so the dialog must still be showing for progress to
                        // be visible.
                        view.findViewById<Button>(R.id.ok).setOnClickListener {
                            updateAppManager.download(object : DownloadService.DownloadCallback {
                                override fun onStart() {
                                    // Showing the bar and hiding the whole button row keeps
                                    // another download or a cancel from starting while this one
                                    // runs.
                                    val number_progress_bar = view.findViewById<NumberProgressBar>(R.id.number_progress_bar)
                                    number_progress_bar.visibility = View.VISIBLE

                                    val buttonRelativeLayout = view.findViewById<RelativeLayout>(R.id.button_relativeLayout)
                                    buttonRelativeLayout.visibility = View.GONE
                                }

                                override fun setMax(totalSize: Long) {
                                    val number_progress_bar = view.findViewById<NumberProgressBar>(R.id.number_progress_bar)
                                    // The maximum is fixed at 100 whatever totalSize is, because
                                    // onProgress turns the fraction into a percentage.
                                    number_progress_bar.max = 100
                                }

                                override fun onProgress(progress: Float, totalSize: Long) {
                                    // The library reports progress as a fraction from 0 to 1, and
                                    // it is scaled to the 0 to 100 range set in setMax. Rounding up
                                    // means any started download shows at least 1, so a fraction
                                    // of 0.004 is displayed as 1.
                                    val currentProgress = Math.ceil(progress.toDouble() * 100).toInt()
                                    val number_progress_bar = view.findViewById<NumberProgressBar>(R.id.number_progress_bar)
                                    number_progress_bar.progress = currentProgress
                                }

                                override fun onFinish(file: File?): Boolean {
                                    // A finished download only closes the dialog.
                                    normalDialog.dismiss()
                                    return true
                                }

                                override fun onError(msg: String) {
                                    // The bar is hidden and the error text is shown in its place.
                                    // The button row hidden in onStart is not shown again here.
                                    val number_progress_bar = view.findViewById<NumberProgressBar>(R.id.number_progress_bar)
                                    number_progress_bar.visibility = View.GONE

                                    val error_tv = view.findViewById<TextView>(R.id.error_tv)
                                    error_tv.visibility = View.VISIBLE

                                    // Any message containing "timeout" is replaced by a short
                                    // fixed text, and every other message is shown unchanged.
                                    val error = if (msg.contains("timeout")) "连接超时" else msg
                                    view.findViewById<TextView>(R.id.error_tv).text = error
                                }

                            })
                        }
                        normalDialog.setTitle(activity.getString(R.string.new_version_update))
                        normalDialog.setView(view)
                        // For a mandatory update, the back key and outside taps cannot close the
                        // dialog, and the cancel button is hidden above. The dialog then stays
                        // open until onFinish dismisses it.
                        normalDialog.setCancelable(!updateApp.isMandatory)
                        // show comes last so the title, content view and cancelable flag are
                        // already set when the dialog appears.
                        normalDialog.show()

                    }

                    override fun noNewApp(msg: String) {
                        // When there is no new version, the message only goes to the log and the
                        // user sees nothing.
                        LogUtils.d(msg)
                    }

                    override fun onAfter() {

                    }
                })
    }

    /**
     * 更新查新网络库
     */
    private class UpdateHttpUtil : HttpManager {
        /**
         * The params are attached to the GET request, and a successful response body is passed to
         * the library unchanged.
         */
        override fun asyncGet(url: String, params: Map<String, String>, callBack: HttpManager.Callback) {
            OkGo.get<String>(url)
                    .params(params)
                    .execute(object : StringCallback() {
                        override fun onSuccess(response: Response<String>) {
                            callBack.onResponse(response.body())
                        }

                        override fun onError(response: Response<String>) {
                            // The super call keeps OkGo's own error handling before the library is
                            // told about the failure.
                            super.onError(response)
                            // A failed GET reports the exception text, while a failed asyncPost
                            // reports the response message.
                            callBack.onError(response.exception.toString())
                        }
                    })
        }

        /**
         * This works like asyncGet, but it sends a POST, so the params travel with the POST
         * request.
         */
        override fun asyncPost(url: String, params: Map<String, String>, callBack: HttpManager.Callback) {
            OkGo.post<String>(url)
                    .params(params)
                    .execute(object : StringCallback() {
                        override fun onSuccess(response: Response<String>) {
                            callBack.onResponse(response.body())
                        }

                        override fun onError(response: Response<String>) {
                            super.onError(response)
                            // Here the library receives response.message() rather than the
                            // exception text.
                            callBack.onError(response.message())
                        }
                    })
        }

        override fun download(url: String, path: String, fileName: String, callback: HttpManager.FileCallback) {
            // The file goes into the directory given by path, and FileCallback receives null as
            // its file name.
            OkGo.get<File>(url)
                    .execute(object : FileCallback(path, null) {

                        override fun onSuccess(response: Response<File>) {
                            callback.onResponse(response.body())
                        }

                        override fun downloadProgress(progress: Progress) {
                            super.downloadProgress(progress)
                            // progress.fraction runs from 0 to 1, which is the range the dialog's
                            // onProgress multiplies by 100. For example, 0.5 of a 2,000,000-byte
                            // file shows as 50.
                            callback.onProgress(progress.fraction, progress.totalSize)
                        }

                        override fun onError(response: Response<File>) {
                            super.onError(response)
                            // Download failures report the exception text, the same way asyncGet
                            // does.
                            callback.onError(response.exception.toString())
                        }

                        override fun onStart(request: Request<File, out Request<Any, Request<*,*>>>) {
                            super.onStart(request)
                            // OkGo's request start is passed on as the library's onBefore before
                            // any progress is reported.
                            callback.onBefore()
                        }
                    })
        }

    }
}
