/*
 * Runs LoginActivity against the test server. start opens MainActivity with no stored user and
 * taps the header avatar. It then builds LoginActivity from the recorded intent and waits until
 * the verification code has loaded. The helpers fill the fields, pick a security question from its
 * dialog and press login. fails expects a toast and a reloaded code, and checkFails expects an
 * immediate field error; both check that the screen stays open with no dialog up. One test logs in
 * and checks cookies, the stored user and the drawer header; the other walks through each refusal
 * and checks that nothing was stored.
 */
package me.belsalin.www.tsdm.view.user

import android.support.design.widget.NavigationView
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import me.belsalin.www.tsdm.AppTest
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.model.UserModel
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

class LoginActivityTest : AppTest() {
    /**
     * The safe call keeps this false before any dialog has been shown.
     */
    private fun dialogUp() = ShadowDialog.getLatestDialog()?.isShowing == true

    /**
     * Loaded means the code progress bar is hidden and the server has issued a code; fill's
     * default code reads that same value.
     */
    private fun codeLoaded(a: LoginActivity) =
        a.v<View>(R.id.code_progressBar).visibility == View.INVISIBLE && server.code().isNotEmpty()

    private fun start(): Pair<MainActivity, LoginActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val header = main.v<NavigationView>(R.id.nav_view).getHeaderView(0)
        waitUntil { header.v<TextView>(R.id.userName_tv).text == "点击头像登录" }
        header.v<View>(R.id.avatarImgView).performClick()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil { codeLoaded(login) }
        return main to login
    }

    /**
     * code defaults to server.code() as it is when fill is called, so a fill after a reload uses
     * the new code.
     */
    private fun LoginActivity.fill(name: String, password: String, code: String = server.code(), answer: String = "") {
        v<EditText>(R.id.userName_input).setText(name)
        v<EditText>(R.id.password_input).setText(password)
        v<EditText>(R.id.code_input).setText(code)
        v<EditText>(R.id.answer_input).setText(answer)
    }

    private fun LoginActivity.pickQuestion(i: Int) {
        v<View>(R.id.question_check_tv).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, i, i.toLong())
    }

    private fun LoginActivity.fails(words: String) {
        v<View>(R.id.login_button).performClick()
        // Waiting for codeLoaded as well keeps the next fill from reading server.code() while the
        // progress bar is still showing.
        waitUntil { ShadowToast.getTextOfLatestToast() == words && codeLoaded(this) }
        assertFalse(dialogUp() || isFinishing)
    }

    private fun LoginActivity.checkFails(layout: Int, error: Int) {
        v<View>(R.id.login_button).performClick()
        // No wait here: the field error has to be set by the click itself, before any request
        // completes.
        assertEquals(getString(error), v<TextInputLayout>(layout).error)
        assertFalse(dialogUp() || isFinishing)
    }

    @Test
    fun loginByEmailWithQuestionStoresUserAndUpdatesHeader() {
        val (main, login) = start()
        // Tapping the image reloads the code, and the progress bar shows at once.
        login.v<View>(R.id.code_img).performClick()
        assertEquals(View.VISIBLE, login.v<View>(R.id.code_progressBar).visibility)
        waitUntil { codeLoaded(login) }
        login.pickQuestion(1)
        // The padded email address still logs in as bob with uid 2, as checked below.
        login.fill(" bob@example.com ", "bob12345", answer = "Mary")
        login.v<View>(R.id.login_button).performClick()
        waitUntil { login.isFinishing }
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        // Cookies are kept per host of baseHttp; only one named auth is expected, and the stored
        // user must hold the same ones.
        val cookies = HttpUtils.cookieStore[URL(HttpUtils.baseHttp).host]!!
        assertEquals(listOf("auth"), cookies.map { it.name() })
        val stored = UserModel().readUserInfoFromDB()!!
        assertEquals(listOf("bob", "2"), listOf(stored.loginData.username, stored.loginData.uid))
        assertEquals(cookies.map { it.toString() }, stored.cookieList!!.map { it.toString() })
        assertTrue(stored.avatar.contains("uid=2"))
        val header = main.v<NavigationView>(R.id.nav_view).getHeaderView(0)
        waitUntil { header.v<TextView>(R.id.groupName_tv).text.toString() == "新手上路" }
        assertEquals("bob", header.v<TextView>(R.id.userName_tv).text)
        assertEquals("uid：2", header.v<TextView>(R.id.uid_tv).text)
        assertEquals(stored.avatar, UserInfoConst.userAvatar)
    }

    @Test
    fun wrongOrMissingInputShowsItsWordsAndKeepsTheScreenUsable() {
        val login = start().second
        login.checkFails(R.id.userNameLayout, R.string.input_user_name)
        login.fill("bob", "")
        login.checkFails(R.id.pwdLayout, R.string.input_password)
        // From here the server answers, in turn: a bad code, a wrong password, then the right
        // password refused because bob needs a security question.
        login.fill("bob", "bob12345", code = "x")
        login.fails("验证码无效")
        login.fill("bob", "wrong")
        login.fails("登录失败，请检查 用户名 和 密码")
        login.fill("bob", "bob12345")
        login.fails("请选择提问并输入答案")
        login.pickQuestion(1)
        login.checkFails(R.id.answer_inputLayout, R.string.input_answer)
        // After every refusal there is still no stored user and no cookie at all.
        assertTrue(UserModel().readUserInfoFromDB() == null && HttpUtils.cookieStore.isEmpty())
    }
}
