package me.belsalin.www.tsdm

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.TransitionDrawable
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import forumserver.ForumServer
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.jsonData.LoginData
import me.belsalin.www.tsdm.model.UserModel
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.ParameterMapUtils
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import java.net.URL
import java.time.Duration

/** Base of the app's tests: the seeded forum server, the installed app's certificate, waiting on the main looper. */
@RunWith(ForumTestRunner::class)
abstract class AppTest {
    val server: ForumServer get() = ForumServer.shared()
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun installApp() {
        server.reset()
        // An installed app has a signing certificate; the app derives its database key from it.
        val signingInfo = SigningInfo()
        Shadow.extract<ShadowSigningInfo>(signingInfo).setSignatures(arrayOf(Signature("308201a130820109a003020102")))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
    }

    @After
    fun stopApp() {
        // A device starts the app in a new process; here the default bus and the app's objects outlive the test.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        HttpUtils.cookieStore.clear()
        UserInfoConst.uid = ""
        UserInfoConst.formHash = ""
        UserInfoConst.userAvatar = ""
    }

    /**
     * Logs a seeded user in as the login screen does: a code drawn, the login posted on the
     * cookie-capturing client (its cookies then go with every request), the user's uid and formhash kept.
     */
    fun login(name: String, password: String, questionId: String? = null, answer: String? = null): LoginData.Values {
        HttpUtils.getOfBitmapResponse("plugin.php?id=oracle:verify")
        val map = ParameterMapUtils.loginParameterMap("username", name, password, server.code(), questionId, answer)
        val response = HttpUtils.postOfStringResponse(
            "member.php?mobile=yes&tsdmapp=1&mod=logging&action=login&loginsubmit=yes", map, "LoginActivity")
        val values = JsonUtils.jsonToBean(response.result.toString(), LoginData::class.java).values
        UserInfoConst.uid = values.uid
        UserInfoConst.formHash = values.formhash
        return values
    }

    /** Logs a seeded user in and stores the user row as the login screen does, then forgets the login as a new start would. */
    fun storeUser(name: String, password: String, questionId: String? = null, answer: String? = null): LoginData.Values {
        val values = login(name, password, questionId, answer)
        UserModel().writeUserInfoToDB(UserModel.UserInfoData(values, "", ArrayList(HttpUtils.cookieStore[URL(HttpUtils.baseHttp).host]!!)))
        HttpUtils.cookieStore.clear()
        UserInfoConst.uid = ""
        UserInfoConst.formHash = ""
        return values
    }

    /** Runs the main looper (and its clock) until [done] holds; background requests finish meanwhile. */
    fun waitUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // a view the condition looks for may not exist yet
            val notYet = try { if (done()) return; null } catch (e: Exception) { e }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting", notYet)
            Thread.sleep(20)
        }
    }

    /** The texts of the shown TextViews under [view]. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** The view with [id] in an activity, a dialog or a view. */
    fun <T : View> Any.v(id: Int): T = when (this) {
        is Activity -> findViewById<T>(id)
        is Dialog -> findViewById<T>(id)
        else -> (this as View).findViewById<T>(id)
    }!!

    /** The TextView under [v] whose text is [text]. */
    fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** The list row holding the text [text]. */
    fun row(v: View, text: String): View {
        var r = find(v, text)!!
        while (r.parent !is RecyclerView) r = r.parent as View
        return r
    }

    fun rows(group: ViewGroup): List<View> = (0 until group.childCount).map { group.getChildAt(it) }

    /** Glide's image is in (cross-faded in when fetched, at once from its memory cache), not the error drawable. */
    fun ImageView.loaded() = drawable.let { (if (it is TransitionDrawable) it.getDrawable(1) else it) is BitmapDrawable }
}
