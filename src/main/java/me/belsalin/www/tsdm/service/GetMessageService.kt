/*
 * Checks for messages in the background and reschedules itself with AlarmManager while the
 * message_top_sp preference is on. Loaded data comes back to this class's own callback methods.
 * These compare server notifications with those stored for UserInfoConst.uid, post only the unseen
 * ones plus every unread private message, and save the server list. Each posted notification opens
 * MessageActivity.
 */
package me.belsalin.www.tsdm.service

import android.app.AlarmManager
import android.app.IntentService
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import android.text.Html

import com.blankj.utilcode.util.LogUtils

import java.util.Date

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.jsonData.MessageData
import me.belsalin.www.tsdm.model.MessageModel
import me.belsalin.www.tsdm.modelCallBack.IMessageCallBack
import me.belsalin.www.tsdm.view.message.MessageActivity

class GetMessageService : IntentService(""), IMessageCallBack.ILoadMessageDataCallBack {
    private val model = MessageModel()

    override fun onHandleIntent(intent: Intent?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        //是否后台自动获取消息
        val isRefresh = prefs.getBoolean("message_top_sp", true)
        LogUtils.d(isRefresh)
        // When the preference is off, no alarm is set, so the self-restarting chain ends until
        // something starts the service again.
        if (isRefresh) {
            model.httpLoadMessageData("javaClass", this)
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Reusing the incoming intent makes the alarm restart this same service.
            // FLAG_UPDATE_CURRENT keeps a single pending intent for request code 0.
            val pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            //获取后台刷新间隔，默认时间为30分钟
            val refreshMsgTimeStr: String = prefs.getString("refresh_msg_time", "30")
            // The stored value must parse as a whole number of minutes, because toLong throws
            // otherwise.
            val refreshMsgTime = (refreshMsgTimeStr.toLong())
            LogUtils.d(refreshMsgTime)
            // Converts minutes to milliseconds from now: the default "30" gives 1000 * 60 * 30 =
            // 1,800,000 ms.
            val nextTime: Long = Date().time + 1000 * 60 * refreshMsgTime
            //设置下次提醒
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent)
        }
    }

    override fun onLoadMessageSuccess(data: MessageData) {
        LogUtils.d("success")
        //检查服务器数据与本地数据的区别，查找出新消息
        val notificationDbList = model.readNotificationFromDB(UserInfoConst.uid)
        // Keys join id and timestamp as text; for example, id 7 with timestamp 1500 gives "71500".
        val hashSet = HashSet<String>()
        for (notification in notificationDbList) {
            hashSet.add(notification.id.toString() + notification.timestamp.toString())
        }
        //推送消息
        for (notification in data.notification) {
            //只推送新消息，判断依据为ID和时间相同
            val isAdd = hashSet.add(notification.id.toString() + notification.timestamp.toString())
            // HashSet.add returns false for a key already stored or already met earlier in this
            // list, so each key is notified at most once per run.
            if (isAdd) {
                // notify with an existing id replaces that notification.
                setNotification(
                    notification.id,
                    getString(R.string.notice),
                    Html.fromHtml(notification.html).toString()
                )
            }
        }
        //将消息存入数据库
        model.writeNotificationToDB(UserInfoConst.uid, data.notification)

        //推送未读私信
        for (privateMessage in data.privateMessage) {
            // Unread private messages are not checked against the database. They are notified
            // again on each run, replacing the earlier notification with the same plid. Negated,
            // so a plid never takes the id of a notification.
            if (!privateMessage.read)
                setNotification(
                    -privateMessage.plid,
                    privateMessage.peerUsername + " " + getString(R.string.private_msg),
                    Html.fromHtml(privateMessage.message).toString()
                )
        }
    }

    /**
     * Failures are dropped without notice, and the next run is already scheduled in
     * onHandleIntent.
     */
    override fun onLoadMessageFail(msg: String) {}

    override fun onLoadMessageError(error: String?) {}

    //设置新消息推送
    private fun setNotification(notificationID: Int, title: String, content: String) {
        val builder = NotificationCompat.Builder(this)
        builder.setContentTitle(title)                          //标题
            .setTicker(title)                                   //第一次提示消息的时候显示在通知栏上
            .setContentText(content)                            //内容
            .setSmallIcon(R.drawable.ic_tsdm)                   //通知小Icon
            .setAutoCancel(true)                                //点击自动消除

        val notifyIntent = Intent(this, MessageActivity::class.java)
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context, which has
        // no task of its own.
        notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same pending
        // intent, and each one opens MessageActivity.
        val pIntent = PendingIntent.getActivity(
            this,
            0,
            notifyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        builder.setContentIntent(pIntent) //设置意图
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        manager.notify(notificationID, builder.build())
    }

}
