/*
 * Fetches the user's notification feed over HTTP, and stores and reads notifications in a per-user
 * WCDB table. httpLoadMessageData parses the response into MessageData. It reports status 0 as
 * success, any other status as a fail, and transport or parse problems as errors through the
 * callback. writeNotificationToDB and readNotificationFromDB each build their own
 * NotificationDbHelper from the first app signature SHA1 bytes and the uid. They work on the table
 * named TABLE_NAME plus uid, and each closes the database before returning.
 */
package me.belsalin.www.tsdm.model

import android.content.ContentValues
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.tencent.wcdb.database.SQLiteDatabase
import me.belsalin.www.tsdm.jsonData.MessageData
import me.belsalin.www.tsdm.modelCallBack.IMessageCallBack
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.wcdbHelp.NotificationDbHelper

class MessageModel {
    fun httpLoadMessageData(
        classTag: String,
        callBack: IMessageCallBack.ILoadMessageDataCallBack
    ) {
        HttpUtils.getOfStringResponse(
            "plugin.php?id=Kahrpba:usernotify&last_updated=100",
            object : HttpUtils.OnGetHttpCallBack {
                override fun onGetError(error: String?) {
                    callBack.onLoadMessageError(error)
                }

                override fun onGetSuccess(request: String) {
                    LogUtils.json(request)
                    try {
                        val bean: MessageData = JsonUtils.jsonToBean<MessageData>(
                            request,
                            MessageData::class.java
                        )
                        // Status 0 is the only success value; any other status is passed on as its
                        // decimal string, e.g. status 2 becomes "2".
                        if (bean.status == 0) {
                            callBack.onLoadMessageSuccess(bean)
                        } else {
                            callBack.onLoadMessageFail(bean.status.toString())
                        }
                    } catch (e: Exception) {
                        LogUtils.e(e)
                        callBack.onLoadMessageError(e.toString())
                    }
                }
            },
            classTag
        )
    }

    fun writeNotificationToDB(uid: String, notificationDataList: List<MessageData.Notification>) {
        // The same helper arguments as readNotificationFromDB, so both methods open the same
        // database for a given uid.
        val notificationDbHelp = NotificationDbHelper(
            Utils.getApp().getApplicationContext(),
            AppUtils.getAppSignaturesSHA1()[0].toByteArray(),
            uid
        )
        // Write-ahead logging is switched on before the database is opened by getWritableDatabase.
        notificationDbHelp.setWriteAheadLoggingEnabled(true)
        val notificationDB: SQLiteDatabase = notificationDbHelp.getWritableDatabase()
        val tableName = NotificationDbHelper.TABLE_NAME + uid
        for (notification in notificationDataList) {
            val values = ContentValues()
            values.put("id", notification.id)
            values.put("html", notification.html)
            values.put("timestamp", notification.timestamp)
            // The table name is concatenated because SQL placeholders bind only values; a row
            // counts as existing only when both id and timestamp match, so the same id with a new
            // timestamp is inserted as another row.
            val cursor = notificationDB.rawQuery(
                "select * from " + tableName + " where id=? and timestamp=?;",
                arrayOf<Any>(notification.id.toString(), notification.timestamp.toString())
            )
            if (!cursor.moveToFirst()) {
                notificationDB.insert(tableName, null, values)
            }
            LogUtils.d(cursor.count)
            cursor.close()
        }
        // An empty list inserts nothing, but the database is still opened and closed.
        notificationDB.close()
    }

    fun readNotificationFromDB(uid: String): List<MessageData.Notification> {
        val notificationDbHelp = NotificationDbHelper(
            Utils.getApp().getApplicationContext(),
            AppUtils.getAppSignaturesSHA1()[0].toByteArray(),
            uid
        )
        notificationDbHelp.setWriteAheadLoggingEnabled(true)
        val notificationDB: SQLiteDatabase = notificationDbHelp.getWritableDatabase()
        val tableName = NotificationDbHelper.TABLE_NAME + uid
        // There is no ORDER BY, so rows come back in whatever order SQLite returns them.
        val cursor = notificationDB.rawQuery("select * from $tableName;", null)
        val dataList = ArrayList<MessageData.Notification>()
        while (cursor.moveToNext()) {
            // id and timestamp are read as strings and converted, so a non-numeric stored value
            // throws NumberFormatException.
            val id = cursor.getString(cursor.getColumnIndex("id")).toInt()
            val html = cursor.getString(cursor.getColumnIndex("html"))
            val timestamp =
                cursor.getString(cursor.getColumnIndex("timestamp")).toLong()
            val notiBean = MessageData.Notification(timestamp, html, id)
            dataList.add(notiBean)
        }
        cursor.close()
        notificationDB.close()
        return dataList
    }
}
