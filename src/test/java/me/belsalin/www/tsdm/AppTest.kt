package me.belsalin.www.tsdm

import android.app.Application
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import forumserver.ForumServer
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.jsonData.LoginData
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

    /** Runs the main looper (and its clock) until [done] holds; background requests finish meanwhile. */
    fun waitUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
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
}
