/*
 * Tests SendPrivateMsgModel: how loadMsgData reports each uid and login state, and which new items
 * filterData keeps. load records setMaxPage calls and the single outcome in order.
 */
package me.belsalin.www.tsdm.model

import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.jsonData.SendMsgActivityMultiItemData
import me.belsalin.www.tsdm.jsonData.SendPrivateMsgListData
import me.belsalin.www.tsdm.modelCallBack.IMessageCallBack
import me.belsalin.www.tsdm.view.message.SendPrivateMsgActivity.LoadType
import org.junit.Assert.assertEquals
import org.junit.Test

class SendPrivateMsgModelTest : AppTest() {
    private val model = SendPrivateMsgModel()

    /** What a load reports: the max page if set, then the outcome. */
    private fun load(type: LoadType, uid: String?, page: Int): List<String> {
        val out = mutableListOf<String>()
        model.loadMsgData(type, uid, page, "t", object : IMessageCallBack.IPrivateMsgDataCallBack {
            override fun onLoadPrivateMsgSuccess(loadType: LoadType, dataList: List<SendMsgActivityMultiItemData>) {
                out += "$loadType ${dataList.size}"
            }
            override fun onLoadPrivateMsgFail(loadType: LoadType, msg: String) { out += "fail $msg" }
            override fun onLoadPrivateMsgError(loadType: LoadType, error: String?) { out += "error $error" }
            override fun setMaxPage(maxPage: Int) { out += "max $maxPage" }
        })
        // Waits for the outcome, not the max page, which may arrive first.
        waitUntil { out.any { !it.startsWith("max") } }
        return out
    }

    @Test
    fun emptyConversationIsOnePageAndFailuresAreReported() {
        // A null uid is reported as an error.
        assertEquals(listOf("error uid is null"), load(LoadType.NEW, null, 0))
        // Logged out, the load fails with to_login.
        assertEquals(listOf("fail to_login"), load(LoadType.NEW, "1", 0))
        login("bob", "bob12345", "1", "Mary")
        // An empty conversation still counts as one page and yields no items.
        assertEquals(listOf("max 1", "NEW 0"), load(LoadType.NEW, "1234567", 0))
        // An unknown uid fails with the server's message.
        assertEquals(listOf("fail 没有此用户数据"), load(LoadType.UP, "99", 1))
    }

    private fun item(type: Int, time: String) = SendMsgActivityMultiItemData(type, SendPrivateMsgListData.Item(timestamp = time))

    @Test
    fun filterDropsShownItemsAndRepeatsButKeepsTheOtherSidesAtTheSameTime() {
        val old = listOf(item(1, "100"), item(2, "200"))
        // Against the shown (1,100) and (2,200): (1," 100") matches despite the leading space and
        // is dropped; (2,"100") is the other side at that time and kept; (2,"200") is already
        // shown; (1,"300") is kept once, its repeat dropped.
        val kept = model.filterData(old, listOf(item(1, " 100"), item(2, "100"), item(2, "200"), item(1, "300"), item(1, "300")))
        // Each item reads as its type followed by its time, so type 2 at "100" reads "2100".
        assertEquals(listOf("2100", "1300"), kept.map { it.itemType.toString() + it.data.timestamp })
    }
}
