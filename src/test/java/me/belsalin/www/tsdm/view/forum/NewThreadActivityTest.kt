/*
 * Drives the new-thread screen against the test server. The send button stays disabled until both
 * title and content are filled. The type spinner is filled from the forum's thread types, and
 * number pickers set the read permission and price before sending. On a success toast the screen
 * finishes, and the forum, brought back to the front, shows the new title with its permission
 * suffix and its type. Refusals keep the screen and the typed text, and a forum without types
 * still posts.
 */
package me.belsalin.www.tsdm.view.forum

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jaredrummler.materialspinner.MaterialSpinner
import com.shawnlin.numberpicker.NumberPicker
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class NewThreadActivityTest : AppTest() {
    /**
     * Builds the activity through setup(), so it is created, started and resumed before the test
     * touches its views.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(NewThreadActivity::class.java, intent).setup().get()
    private fun open(fid: Int) = open(Intent(app, NewThreadActivity::class.java).putExtra("fid", fid))
    private val NewThreadActivity.types get() = v<MaterialSpinner>(R.id.type_spinner)
    private fun NewThreadActivity.input(id: Int, text: String) = v<EditText>(id).setText(text)
    private val NewThreadActivity.send get() = v<View>(R.id.send_img)

    /**
     * Opens the picker dialog from the given icon, sets the value and confirms. The assert checks
     * that the icon's background became a ColorDrawable and that the dialog closed, which together
     * show the value was taken.
     */
    private fun NewThreadActivity.pick(id: Int, value: Int) {
        v<View>(id).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.v<NumberPicker>(R.id.number_picker).value = value
        dialog.v<View>(R.id.ok).performClick()
        assertTrue(v<View>(id).background is ColorDrawable && !dialog.isShowing)
    }

    /**
     * Of all views whose text contains the given text, returns the first one that is shown; first
     * throws if there is none.
     */
    private fun View.findViewWithText(text: String): View {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.first { it.isShown }
    }

    private fun sendAndWait(a: NewThreadActivity, toast: String) {
        a.send.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == toast }
    }

    @Test
    fun postsANewThreadAndTheForumRefreshes() {
        login("alice", "alice123")
        val forumController = Robolectric.buildActivity(ForumActivity::class.java, Intent(app, ForumActivity::class.java).putExtra("fid", 1)).setup()
        val forum = forumController.get()
        waitUntil { texts(forum.window.decorView).contains("测试主题 12") }
        shadowOf(forum).clickMenuItem(R.id.action_newThread)
        val a = open(shadowOf(forum).nextStartedActivity)
        // The forum is paused and stopped while the new-thread screen is in front, so the later
        // restart().resume() brings it back to the foreground before the new title is looked for.
        forumController.pause().stop()
        waitUntil { a.types.getItems<String>() == listOf("无分类", "讨论", "求助", "分享") }
        assertFalse(a.send.isEnabled)
        a.input(R.id.title_input, "新人报到")
        assertFalse(a.send.isEnabled)
        a.input(R.id.content_input, "大家好，我是新来的，请多关照！")
        assertTrue(a.send.isEnabled)
        a.types.expand()
        val list = a.types.listView
        // performItemClick needs a position, so it is looked up in the spinner's adapter by item
        // text rather than written in.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == "讨论" }, 0)
        assertEquals("讨论", a.types.text.toString())
        a.pick(R.id.readperm_img, 20)
        a.pick(R.id.price_img, 3)
        sendAndWait(a, "发表新主题成功")
        assertTrue(a.isFinishing)

        forumController.restart().resume()
        // The title is expected with the suffix for read permission 20, the value picked above.
        waitUntil { texts(forum.window.decorView).contains("新人报到【阅读权限20】") }
        var row = forum.window.decorView.findViewWithText("新人报到【阅读权限20】")
        // The matched view can be a child inside the row, so the walk climbs parents until one
        // holds type_tv; that ancestor is the row.
        while (row.findViewById<TextView>(R.id.type_tv) == null) row = row.parent as View
        assertEquals("[讨论]", row.v<TextView>(R.id.type_tv).text.toString())
    }

    @Test
    fun refusalAndServerMessagesKeepTheText() {
        val refused = open(1)
        waitUntil { refused.isFinishing }
        // A logged-out open finishes the screen by itself and leaves this toast.
        assertEquals("暂无权限发帖，请先登录", ShadowToast.getTextOfLatestToast())

        login("bob", "bob12345", "1", "Mary")
        val a = open(1)
        // Four types means the spinner has been filled from the server before anything is sent.
        waitUntil { a.types.getItems<String>()?.size == 4 }
        a.input(R.id.title_input, "提问")
        a.input(R.id.content_input, "太短了")
        // The short content is sent as is, and the server's message comes back as the toast.
        sendAndWait(a, "发送的主题内容过短，不得少于8个字符")
        a.input(R.id.content_input, "这次的内容足够长了吧？")
        sendAndWait(a, "尚未选择主题的类别")
        assertFalse(a.isFinishing)
        assertEquals("这次的内容足够长了吧？", a.v<EditText>(R.id.content_input).text.toString())
    }

    @Test
    fun aForumWithoutTypesTakesAThread() {
        login("alice", "alice123")
        val a = open(2)
        // An empty list, unlike the null the ?. above allows for, marks a loaded forum that has no
        // types.
        waitUntil { a.types.getItems<String>() == emptyList<String>() }
        a.input(R.id.title_input, "新番讨论")
        a.input(R.id.content_input, "这一季有什么好看的新番？")
        sendAndWait(a, "发表新主题成功")
    }
}
