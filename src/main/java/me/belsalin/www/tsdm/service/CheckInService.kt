/*
 * Runs the daily automatic check-in on the IntentService worker thread. It takes the form hash
 * from the intent, and does nothing if the date stored for that hash is already today. Otherwise
 * it sends the mood and message from the default preferences through UserModel.httpQianDao. On a
 * successful reply it shows a toast on the main thread and stores today's date.
 */
package me.belsalin.www.tsdm.service

import android.app.IntentService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Toast
import com.blankj.utilcode.util.Utils
import es.dmoral.toasty.Toasty
import java.text.SimpleDateFormat
import java.util.Date
import me.belsalin.www.tsdm.model.UserModel
import me.belsalin.www.tsdm.utils.PreferenceHelp
import me.belsalin.www.tsdm.utils.Tools

class CheckInService(name: String = "CheckInService") : IntentService(name) {

    override fun onHandleIntent(intent: Intent?) {
        intent?.getStringExtra("formHash").let {
            if (it != null) {
                // The delegate reads and writes the date string kept under this form hash, so
                // assigning checkInDate below stores the new date.
                var checkInDate by PreferenceHelp(Utils.getApp().applicationContext, it, "date", "19990909")
                if (isNow(checkInDate)) {
                    return
                }
                //app应用 发送签到请求
                val preferences = PreferenceManager.getDefaultSharedPreferences(Utils.getApp().applicationContext)
                val mood = preferences.getString("check_in_mood", "kx")
                val say = preferences.getString("check_in_say", "来自Android客户端")
                val modelData = UserModel().httpQianDao(mood, say, it, this::class.java.simpleName)
                //总结成功签到内容
                val isSuccessfully = modelData != null && modelData.status == 0 && Tools.isCheckIn(modelData.message)
                if (isSuccessfully) {
                    // onHandleIntent runs off the main thread, so the toast is posted to the main
                    // looper.
                    Handler(Looper.getMainLooper()).post {
                        Toasty.success(Utils.getApp().applicationContext, "今日已自动签到", Toast.LENGTH_SHORT, true).show()
                    }

                    val sf = SimpleDateFormat("yyyyMMdd")
                    val day = sf.format(Date())
                    // Stored as yyyyMMdd, the exact form isNow compares against.
                    checkInDate = day
                }

            }
        }

    }

    /**
     * True only when str equals today's date as yyyyMMdd in the default time zone; a null str
     * gives false.
     */
    private fun isNow(str: String?): Boolean {
        val nowDate = Date()
        val formatter = SimpleDateFormat("yyyyMMdd")
        val nowDay = formatter.format(nowDate)
        return str == nowDay
    }

}
