/*
 * Runs a login screen. It loads a verification-code image when created, when the image is tapped
 * and after the server rejects a login. It validates the typed name and password, optionally with
 * a security question and answer, and posts them with the code. On success it copies the session
 * cookies, fetches the avatar, broadcasts and stores the user info and then closes. The question
 * label shown on screen, `questionMap`, `questionKey` and `tempCheckIndex` are shared by the
 * picker dialog and `login`, which finds the question id by looking up the displayed label text.
 */
package me.belsalin.www.tsdm.view.user

import android.graphics.Bitmap
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.RegexUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar

import java.io.ByteArrayOutputStream
import java.net.URL

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.ApiConst
import me.belsalin.www.tsdm.jsonData.LoginData
import me.belsalin.www.tsdm.jsonData.StatusData
import me.belsalin.www.tsdm.model.ProfileModel
import me.belsalin.www.tsdm.model.UserModel
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.ParameterMapUtils
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.BaseActivity

import okhttp3.Cookie

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.coroutines.experimental.bg

/**
 * This is a login Activity.
 * Written in Kotlin
 */

class LoginActivity : BaseActivity() {

    /**
     * Index of the last chosen question, given to the dialog as its preselected item so the picker
     * reopens on the current choice.
     */
    private var tempCheckIndex = 0
    /**
     * Maps each label shown in `question_check_tv` to the id sent with the login form; keys must
     * match `questionKey` text exactly, because `login` looks up the displayed text. The first
     * entry maps to "0", which `login` treats as no question.
     */
    private val questionMap = hashMapOf(Pair("安全提问（未设置请忽略）", "0"), Pair("母亲的名字", "1"), Pair("爷爷的名字", "2"), Pair("父亲出生的城市", "3"), Pair("你其中一位老师的名字", "4"), Pair("你个人计算机的型号", "5"), Pair("你最喜欢的餐馆名称", "6"),
            Pair("驾驶执照最后四位数字", "7"))
    /**
     * Dialog labels in the same order as their ids, so picking index i selects id "i" (for example
     * index 3 gives "3").
     */
    val questionKey = arrayOf<CharSequence>("安全提问（未设置请忽略）", "母亲的名字", "爷爷的名字", "父亲出生的城市", "你其中一位老师的名字", "你个人计算机的型号", "你最喜欢的餐馆名称", "驾驶执照最后四位数字")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        findViewById<Toolbar>(R.id.activity_toolbar).title = getString(R.string.login)
        displayToolBarBack(findViewById(R.id.activity_toolbar))
        // The code image is requested at once so the form can be submitted without a tap.
        loadVerificationCode()

        findViewById<ImageView>(R.id.code_img).setOnClickListener { loadVerificationCode() }
        findViewById<Button>(R.id.login_button).setOnClickListener { login() }

        // Starts on the first label, so a lookup in `login` gives "0" until another question is
        // picked.
        findViewById<TextView>(R.id.question_check_tv).text = questionKey[0]
        findViewById<TextView>(R.id.question_check_tv).setOnClickListener { showQuestionDialog() }
    }

    /**
     * This method is used to load a verification code(验证码).
     */
    fun loadVerificationCode() {

        findViewById<SmoothProgressBar>(R.id.code_progressBar).visibility = View.VISIBLE


        // Both caches are off, so each refresh shows the newly fetched image instead of a cached
        // one.
        val glideOptions = RequestOptions()
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.NONE)//禁用磁盘缓存
                .skipMemoryCache(true)//禁用内存缓存
                .error(R.drawable.ic_refresh)

        async(UI) {
            // The request runs in a background task and is awaited in a UI coroutine, so the views
            // below are touched on the main thread.
            val response = bg { HttpUtils.getOfBitmapResponse(ApiConst.Verification_Code, classTag) }.await()
            // On failure the progress bar stays visible and only the error is logged; tapping the
            // image tries again.
            if (response.isSuccess) {
                LogUtils.d("isSuccess", response.result.toString())

                // The bitmap is re-encoded as PNG bytes, for which the quality value 100 has no
                // effect, and Glide then shows it with a 500 ms crossfade.
                val bitmap = response.result as Bitmap
                val baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                val bytes = baos.toByteArray()

                findViewById<SmoothProgressBar>(R.id.code_progressBar).visibility = View.INVISIBLE


                Glide.with(this@LoginActivity)
                        .load(bytes)
                        .apply(glideOptions)
                        .transition(DrawableTransitionOptions().crossFade(500))
                        .into(findViewById<ImageView>(R.id.code_img))
            } else
                LogUtils.e(response.error.toString())
        }

    }

    /**
     * Login method
     */

    private fun login() {

        // These trimmed values are used only for validation; the coroutine reads the fields again
        // when building the request.
        val inputUserName = findViewById<EditText>(R.id.userName_input).text.trim().toString()
        val inputPassword = findViewById<EditText>(R.id.password_input).text.trim().toString()

        if (!validateUserName(inputUserName))
            return
        if (!validatePassword(inputPassword))
            return

        // Gives null if the label text is not a key; the answer check below is then skipped and
        // null is passed to the parameter map.
        val questionID = questionMap[findViewById<TextView>(R.id.question_check_tv).text.toString()]
        val questionAnswer = findViewById<EditText>(R.id.answer_input).text.toString().trim()

        // An answer is required only when a real question (id other than "0") is chosen.
        if (questionID != null && questionID != "0" && questionAnswer.isBlank()) {
            findViewById<TextInputLayout>(R.id.answer_inputLayout).error = getString(R.string.input_answer)
            return
        }
        val fastLoginField = if (RegexUtils.isEmail(findViewById<EditText>(R.id.userName_input).text.trim()))
            "email"
        else
            "username"

        showProgressDialog(getString(R.string.loging), false)

        async(UI) {

            // The same trim as in validation, so the values sent match the ones just checked.
            val userName : String = findViewById<EditText>(R.id.userName_input).text.trim().toString()
            val password: String = findViewById<EditText>(R.id.password_input).text.trim().toString()
            val code: String = findViewById<EditText>(R.id.code_input).text.trim().toString()

            val loginOptionMap = ParameterMapUtils.loginParameterMap(fastLoginField, userName, password,
                    code, questionID, questionAnswer)

            // The post runs in the background; a transport failure takes the outer else branch,
            // while a server-side rejection arrives as a successful response with a non-zero
            // status.
            val postResponse = bg { HttpUtils.postOfStringResponse(ApiConst.LOGIN, loginOptionMap, classTag) }.await()
            if (postResponse.isSuccess) {

                LogUtils.json(postResponse.result.toString())
                val statusBean = JsonUtils.jsonToBean(postResponse.result.toString(), StatusData::class.java)


                // Status 0 means the login succeeded; any other status carries a message code that
                // `Tools` turns into readable text.
                if (statusBean.status == 0) {

                    val loginBean = JsonUtils.jsonToBean(postResponse.result.toString(), LoginData::class.java)


                    // Cookies are read under the host of `baseHttp`; copying them into a new list
                    // leaves it empty when none are stored.
                    val cookieList = HttpUtils.cookieStore[URL(HttpUtils.baseHttp).host]
                    var avatarStr = ""
                    val arrayCookie: ArrayList<Cookie> = arrayListOf()
                    if (cookieList != null)
                        arrayCookie.addAll(cookieList)

                    // The avatar comes from a second request by uid; if that gives null, the
                    // avatar stays an empty string.
                    val profileBean = bg { ProfileModel().getProfileOfUid(loginBean.values.uid, classTag) }.await()
                    if (profileBean != null)
                        avatarStr = profileBean.avatar



                    // Posted as sticky, so subscribers that register after this activity finishes
                    // still receive the login info.
                    EventBus.getDefault().postSticky(UserModel.UserInfoData(loginBean.values, avatarStr, arrayCookie))

                    //Write the login values and the avatar to the database.
                    UserModel().writeUserInfoToDB(UserModel.UserInfoData(loginBean.values, avatarStr, arrayCookie))

                    toastSuccessMsg("登录成功")
                    finish()

                } else {
                    // Closed before the reload: the dialog's cancel listener cancels this activity's requests.
                    closeProgressDialog()
                    loadVerificationCode()
                    toastWarningMsg(Tools.transformationCodeMsgToWords(statusBean.message),1)
                }
            } else {
                toastErrorMsg(postResponse.error.toString())
                LogUtils.e(postResponse.error.toString())
                // Unlike a server-side rejection, a network failure does not reload the code
                // image.
                closeProgressDialog()
            }
        }
    }

    /**
     * Sets or clears the layout error, so a message left from an earlier attempt disappears once
     * the input is filled.
     */
    private fun validateUserName(userName: String): Boolean {
        if (userName.isBlank()) {
            findViewById<TextInputLayout>(R.id.userNameLayout).error = getString(R.string.input_user_name)
            return false
        } else {
            findViewById<TextInputLayout>(R.id.userNameLayout).error = null
            return true
        }

    }

    /**
     * Same pattern as `validateUserName`, applied to the password layout.
     */
    private fun validatePassword(password: String): Boolean {
        if (password.isBlank()) {
            findViewById<TextInputLayout>(R.id.pwdLayout).error = getString(R.string.input_password)
            return false
        } else {
            findViewById<TextInputLayout>(R.id.pwdLayout).error = null
            return true
        }
    }

    /**
     * display Dialog
     */

    private fun showQuestionDialog() {
        // Choosing an item updates the label and the stored index, then closes the dialog;
        // cancelling leaves both unchanged.
        val questionDialog = AlertDialog.Builder(this)
                .setSingleChoiceItems(questionKey, tempCheckIndex) { dialog, i ->
                    findViewById<TextView>(R.id.question_check_tv).text = questionKey[i]
                    tempCheckIndex = i
                    dialog.dismiss()
                }
                .create()
        // The soft keyboard is hidden before the dialog is shown.
        KeyboardUtils.hideSoftInput(this)
        questionDialog.setTitle("请选择问题")
        questionDialog.setCancelable(true)

        questionDialog.show()
    }


}
