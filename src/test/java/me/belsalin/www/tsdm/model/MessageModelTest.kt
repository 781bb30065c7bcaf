/*
 * Checks MessageModel against the seeded forum server. The first test writes notification batches
 * for two users and reads them back. The second runs three loads in turn: logged out, then a page
 * with a message block, then the server down. Loads report through the callback on the main
 * looper, hence waitUntil.
 */
package me.belsalin.www.tsdm.model

import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.jsonData.MessageData
import me.belsalin.www.tsdm.modelCallBack.IMessageCallBack
import org.junit.Assert.assertEquals
import org.junit.Test

class MessageModelTest : AppTest() {
    private val model = MessageModel()
    private fun notification(id: Int, time: Long) = MessageData.Notification(time, "提醒 $id", id)

    @Test
    fun storedNotificationsAreKeptPerUserWithoutRepeats() {
        // The first batch holds an exact repeat of (1, 100).
        model.writeNotificationToDB("1", listOf(notification(1, 100), notification(1, 100), notification(2, 200)))
        // (2, 200) is already stored; (1, 300) shares an id but not a time, so it is kept.
        model.writeNotificationToDB("1", listOf(notification(2, 200), notification(1, 300)))
        model.writeNotificationToDB("2", listOf(notification(5, 500)))
        assertEquals(setOf(notification(1, 100), notification(2, 200), notification(1, 300)), model.readNotificationFromDB("1").toSet())
        // The size check catches repeats that toSet would hide.
        assertEquals(3, model.readNotificationFromDB("1").size)
        assertEquals(listOf(notification(5, 500)), model.readNotificationFromDB("2"))
        // A user with nothing stored reads back an empty list.
        assertEquals(emptyList<MessageData.Notification>(), model.readNotificationFromDB("3"))
    }

    @Test
    fun loadFailsWithTheStatusWhenLoggedOutAndErrsOnAPageOrWhenUnreachable() {
        val results = mutableListOf<String>()
        val callBack = object : IMessageCallBack.ILoadMessageDataCallBack {
            override fun onLoadMessageSuccess(data: MessageData) { results += "ok" }
            override fun onLoadMessageFail(msg: String) { results += "fail $msg" }
            override fun onLoadMessageError(error: String?) { results += "error" }
        }
        model.httpLoadMessageData("t", callBack)
        waitUntil { results.size == 1 }
        // This page replaces the notify page the next load fetches.
        server.pages["usernotify"] = "<div id=\"messagetext\"><p>站点维护中</p></div>"
        model.httpLoadMessageData("t", callBack)
        waitUntil { results.size == 2 }
        server.down = true
        model.httpLoadMessageData("t", callBack)
        waitUntil { results.size == 3 }
        assertEquals(listOf("fail -1", "error", "error"), results)
    }
}
