/*
 * Opens the post screen for a tid against the test server and checks reading, links, paging and
 * replies. Helpers find a floor's row by scrolling to its adapter position, tap a substring of a
 * message with real touch events on its text layout, and jump pages through the page dialog. The
 * adapter mixes page headers with posts, and entries renders them as p<n> or floor numbers, so one
 * list comparison checks both order and paging. The tests cover fast scrolling, a failed jump, an
 * unknown or one-page thread, and reply drafts that survive cancel and refusal.
 */
package me.belsalin.www.tsdm.view.forum

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.shawnlin.numberpicker.NumberPicker
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.model.PostModel
import me.belsalin.www.tsdm.view.PhotoFullViewActivity
import me.belsalin.www.tsdm.view.user.LoginActivity
import me.belsalin.www.tsdm.view.user.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@GraphicsMode(GraphicsMode.Mode.NATIVE) // text layout that finds the tapped link
class PostViewActivityTest : AppTest() {
    /**
     * setup() creates, starts and resumes the screen with the tid extra, so loading begins before
     * the test waits on it.
     */
    private fun open(tid: String) = Robolectric.buildActivity(PostViewActivity::class.java,
            Intent(app, PostViewActivity::class.java).putExtra("tid", tid)).setup().get()

    private val PostViewActivity.list get() = v<RecyclerView>(R.id.postView_recyclerView)
    private val PostViewActivity.label get() = v<TextView>(R.id.page_tv).text.toString()
    /** Page headers and floors in list order: p1, 1, 2, … */
    private val PostViewActivity.entries get() = adapter.data.map { if (it.isHeader) "p" + it.header else it.t.floor }

    /** The row of [floor], scrolled into view. */
    private fun PostViewActivity.row(floor: Int): View {
        var row: View? = null
        waitUntil {
            val rv = list
            // RecyclerView positions count the adapter's header views, so headerLayoutCount is
            // added to the index in entries. With entries p1,1..5,p2,6..10,p3,11,12, floor 11 is
            // index 13. A floor not loaded yet gives -1 from indexOf. The scroll is inside the
            // waited block, so it is done again on each try.
            rv.scrollToPosition(entries.indexOf("$floor") + adapter.headerLayoutCount)
            // Only rows currently attached as children are searched, and the match is on the shown
            // #floor text, not on the position.
            row = (0 until rv.childCount).map { rv.getChildAt(it) }
                    .firstOrNull { it.findViewById<TextView>(R.id.floor_tv)?.text == "#$floor" }
            row != null
        }
        return row!!
    }

    private fun View.text(id: Int) = v<TextView>(id).text.toString()

    /** A finger's tap on [text] in the message of [floor]. */
    private fun PostViewActivity.tap(floor: Int, text: String) {
        val tv = row(floor).v<TextView>(R.id.message_tv)
        // Aims at the middle of the matched substring: a 4-char text starting at 10 gives 12. The
        // tap then lands inside the link span, not on its edge.
        val at = tv.text.indexOf(text) + text.length / 2
        val l = tv.layout
        val line = l.getLineForOffset(at)
        // getPrimaryHorizontal gives the char's left edge in layout coordinates. The +1 moves
        // inside the char, and the total paddings turn layout coordinates into view coordinates; y
        // is the vertical middle of the line.
        val x = l.getPrimaryHorizontal(at) + 1 + tv.totalPaddingLeft
        val y = (l.getLineTop(line) + l.getLineBottom(line)) / 2f + tv.totalPaddingTop
        // A DOWN then an UP at one point form a tap on whatever span lies under it.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    private fun PostViewActivity.jumpTo(page: Int) {
        v<View>(R.id.page_tv).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.v<NumberPicker>(R.id.page_picker).value = page
        dialog.v<View>(R.id.ok).performClick()
    }

    private fun PostViewActivity.scrollUntil(dy: Int, label: String) =
            waitUntil { (1..10).any { list.scrollBy(0, dy); this.label == label } }

    @Test
    fun readsAThreadPageByPage() {
        val a = open("1")
        waitUntil { texts(a.list).containsAll(listOf("欢迎来到综合讨论区", "12", "好帖", "天使币+5，", "支持", "威望+1，天使币+3，")) }
        assertEquals("1/3", a.label)
        val first = a.row(1)
        assertEquals(listOf("alice", "爱丽丝", "管理员", "#1"), listOf(R.id.author_tv, R.id.author_nickname_tv, R.id.authorTitle_tv, R.id.floor_tv).map { first.text(it) })
        assertTrue(first.text(R.id.time_tv).matches(Regex("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // The message text and the avatar may arrive after the row is bound, so both are waited
        // for, not read once.
        waitUntil { a.row(1).text(R.id.message_tv).startsWith("欢迎来到综合讨论区！\n请先阅读 社区守则") && a.row(1).v<ImageView>(R.id.avatar_img).drawable != null }
        waitUntil { a.row(2).text(R.id.message_tv) == "沙发！本楼有隐藏内容：这是隐藏内容" }

        a.row(1).v<View>(R.id.author_tv).performClick()
        val profile = shadowOf(a).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        val p = Robolectric.buildActivity(ProfileActivity::class.java, profile).setup().get()
        waitUntil { texts(p.window.decorView).contains("爱丽丝") }

        // A jump shows page 3; earlier pages come in at the top, the title with page 1, then the end.
        a.jumpTo(3)
        // page:3 and #11 show the jump landed on page 3's header and its first floor.
        waitUntil { texts(a.list).containsAll(listOf("page:3", "#11")) }
        // Scrolling to position 0 is done again on each try, so pages added at the top are reached
        // as they arrive, down to page 1 with the thread title.
        waitUntil { a.list.scrollToPosition(0); texts(a.list).contains("欢迎来到综合讨论区") }
        waitUntil { a.list.scrollToPosition(a.adapter.itemCount - 1); texts(a.list).contains("没有更多了") }
        // Expected layout: five floors each on pages 1 and 2 and two on page 3, twelve in all,
        // each page led by its header.
        assertEquals(listOf("p1") + (1..5).map { "$it" } + "p2" + (6..10).map { "$it" } + "p3" + listOf("11", "12"), a.entries)
        // The label follows the page header leaving the top (down) or the bottom (up).
        a.scrollUntil(-15, "2/3")
        a.scrollUntil(-15, "1/3")
        a.scrollUntil(15, "2/3")
    }

    @Test
    fun linksInAPostOpenTheirScreens() {
        login("alice", "alice123")
        val a = open("1")
        waitUntil { a.row(1).text(R.id.message_tv).contains("参与讨论") }
        val started = shadowOf(a)
        a.tap(1, "社区守则")
        val thread = started.nextStartedActivity
        // The in-forum thread link starts this same screen with tid 15 rather than a browser.
        assertEquals(PostViewActivity::class.java.name to "15", thread.component!!.className to thread.getStringExtra("tid"))
        val t = Robolectric.buildActivity(PostViewActivity::class.java, thread).setup().get()
        waitUntil { texts(t.list).contains("社区守则") }
        a.tap(1, "新番情报")
        val forum = started.nextStartedActivity
        assertEquals(ForumActivity::class.java.name to 2, forum.component!!.className to forum.getIntExtra("fid", 0))
        // A link outside the site goes to ACTION_VIEW with the normalised URL.
        a.tap(1, "example.com")
        val browser = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/", browser.action to browser.dataString)
        // a search link: its "srchfid" names no forum, and no screen of the app shows a search
        a.tap(1, "搜索新番")
        assertNull(started.nextStartedActivity)
        a.tap(1, "\uFFFC")
        val photo = started.nextStartedActivity
        assertEquals(PhotoFullViewActivity::class.java.name to server.baseUrl() + "static/image/pic/welcome.png",
                photo.component!!.className to photo.getStringExtra("urlStr"))
        a.tap(1, "参与讨论")
        // The plain hint, with no quoted floor, shows the dialog opened for a reply to the thread.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.comment_edit)?.hint == "说点什么吧……" }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun rowsScrolledFastKeepTheirOwnPosts() {
        val a = open("1")
        waitUntil { a.label == "1/3" }
        // Page 3 shown, page 2 comes in above it: its posts are not parsed until their rows are bound.
        a.jumpTo(3)
        // Page 2 appearing in entries shows it was inserted above, and floor 12 bound with its own
        // text shows page 3 was parsed.
        waitUntil { "p2" in a.entries && a.row(12).text(R.id.message_tv).startsWith("第12楼") }
        // Fast scrolls up and down rebind recycled rows many times. The wait then checks that each
        // shown row's message starts with its own floor: a floor_tv of #7, with the # dropped,
        // needs a message starting 第7楼.
        repeat(3) { a.list.scrollBy(0, -3000); a.list.scrollBy(0, 3000) }
        waitUntil {
            val shown = rows(a.list).filter { it.findViewById<View>(R.id.floor_tv) != null }
            shown.isNotEmpty() && shown.all { it.text(R.id.message_tv).startsWith("第${it.text(R.id.floor_tv).drop(1)}楼") }
        }
    }

    @Test
    fun aFailedJumpShowsThePageOnReload() {
        val a = open("1")
        waitUntil { a.label == "1/3" }
        server.down = true
        a.jumpTo(2)
        waitUntil { "加载失败，点击重试" in texts(a.window.decorView) }
        server.down = false
        // The first shown child of the list's parent is taken as the error view. Clicking it
        // retries the jump, which must then land on page 2.
        rows(a.list.parent as ViewGroup).first { it.isShown }.performClick()
        waitUntil { texts(a.list).containsAll(listOf("page:2", "#6")) }
    }

    @Test
    fun pageCountAndUnknownThread() {
        val missing = open("999")
        waitUntil { texts(missing.list).contains("主题不存在~") }
        // Exactly one page of posts (5 of 5 a page): one page, and loading more ends at once.
        login("bob", "bob12345", "1", "Mary")
        val model = PostModel()
        // Each reply goes through prepare and then submit, with the tid, fid and formhash from the
        // prepare step; a status of 0 is expected.
        repeat(2) {
            val prep = model.httpPrepareNewPost("5", null, "test")!!
            assertEquals(0, model.httpSubmitPost(prep.tid, prep.fid, prep.formhash, "再顶 $it", "", "", "", null, "test")!!.status)
        }
        val a = open("5")
        // The last position is scrolled to on each try, so any further load runs before the end
        // text is looked for.
        waitUntil { a.list.scrollToPosition(a.adapter.itemCount - 1); texts(a.list).contains("没有更多了") }
        assertEquals(listOf("p1", "1", "2", "3", "4", "5"), a.entries)
        assertEquals("1/1", a.label)
    }

    @Test
    fun replyQuotesTheTappedPostAndKeepsTheDraft() {
        val a = open("1")
        val fake = a.v<TextView>(R.id.tv_comment_fake_button)
        // Waits for floor 2 to be shown, so the posts have loaded before the button is tapped.
        a.row(2)
        fake.performClick()
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        // A logged-out tap toasts and starts the login screen instead of opening the dialog.
        waitUntil { shadowOf(a).nextStartedActivity?.component?.className == LoginActivity::class.java.name }

        login("carol", "carol123", "3", "Paris")
        a.row(2).v<View>(R.id.reply_tv).performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.comment_edit) != null }
        var edit = ShadowDialog.getLatestDialog().v<EditText>(R.id.comment_edit)
        // The hint names the tapped floor and its author.
        assertEquals("回复 #2 bob", edit.hint)
        edit.setText("同意")
        // Cancelling rather than sending must carry the typed text into the fake button and keep
        // it enabled.
        ShadowDialog.getLatestDialog().cancel()
        waitUntil { fake.text.toString() == "同意" && fake.isEnabled }

        a.row(2).v<View>(R.id.reply_tv).performClick()
        // Reopening the dialog puts the kept draft back into the edit field.
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.comment_edit)?.text?.toString() == "同意" }
        edit = ShadowDialog.getLatestDialog().v(R.id.comment_edit)
        edit.append("楼上")
        ShadowDialog.getLatestDialog().v<View>(R.id.comment_send_btn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "回复成功" }
        // A successful send clears the kept draft.
        assertEquals("", fake.text.toString())

        a.jumpTo(3)
        // The reply becomes floor 13, the first after the twelve existing floors. Its message
        // starts with the quote of bob's post and ends with the draft plus the appended text.
        assertEquals("carol", a.row(13).text(R.id.author_tv))
        waitUntil { a.row(13).text(R.id.message_tv).let { it.startsWith("bob 发表于 ") && it.contains("沙发！本楼有隐藏内容：") && it.endsWith("同意楼上") } }

        fake.performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.comment_edit)?.hint == "说点什么吧……" }
        // Whitespace-only content is still sent. The server's error key comes back as the toast,
        // and the two spaces stay as the draft.
        ShadowDialog.getLatestDialog().v<EditText>(R.id.comment_edit).setText("  ")
        ShadowDialog.getLatestDialog().v<View>(R.id.comment_send_btn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "post_sm_isnull" && fake.text.toString() == "  " }
    }

    @Test
    fun aRefusedReplyKeepsTheDraft() {
        login("bob", "bob12345", "1", "Mary")
        val a = open("2")
        waitUntil { texts(a.list).contains("您当前没有权限查看~") }
        val fake = a.v<TextView>(R.id.tv_comment_fake_button)
        fake.performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.comment_edit) != null }
        ShadowDialog.getLatestDialog().v<EditText>(R.id.comment_edit).setText("让我看看")
        // A pending layout pass holds the dialog's close back, while the refusal comes in.
        val queue = Looper.getMainLooper().queue
        // postSyncBarrier holds back synchronous messages on the main queue until it is removed.
        // The refusal toast is therefore in place before the dialog's close can run.
        val layoutPass = queue.postSyncBarrier()
        ShadowDialog.getLatestDialog().v<View>(R.id.comment_send_btn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "您当前没有权限查看~" }
        queue.removeSyncBarrier(layoutPass)
        // Once the barrier is removed the dialog closes, and the draft must survive the refusal.
        waitUntil { ShadowDialog.getShownDialogs().none { it.isShowing } }
        assertEquals("让我看看", fake.text.toString())
    }
}
