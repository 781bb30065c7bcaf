/*
 * Shows a check-in screen that fetches the mobile check-in page, takes the first element with
 * class "bm_c add" and renders its HTML as styled text. The user picks a mood from a spinner and
 * types a short message. After the message is validated, the mood value, message and form hash are
 * submitted in the background. A reply whose message contains "签到成功" (check-in successful) reloads
 * the page so the rendered text is refreshed.
 */
package me.belsalin.www.tsdm.view.user

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.TextView

import com.jaredrummler.materialspinner.MaterialSpinner
import com.lewish.start.htmlspanner.HtmlSpanner
import com.rengwuxian.materialedittext.MaterialEditText

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.BaseActivity
import me.belsalin.www.tsdm.model.UserModel

import org.jetbrains.anko.coroutines.experimental.bg
import org.jsoup.Jsoup

class CheckInActivity : BaseActivity() {

    /**
     * Read from the launching intent on first use, which is during submission, and passed
     * unchanged with the request.
     */
    private val getFormHash by lazy { intent.getStringExtra("formHash") }
    /**
     * Filled from the same string array that feeds the spinner, so a spinner index maps directly
     * to a mood name here.
     */
    val qdxqName = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_in)
        val toolbar = findViewById<Toolbar>(R.id.activity_toolbar)
        toolbar.title = getString(R.string.check_in)

        displayToolBarBack(findViewById(R.id.activity_toolbar))

        qdxqName.addAll(resources.getStringArray(R.array.check_in_mood))
        findViewById<MaterialSpinner>(R.id.emotion_spinner).setItems(qdxqName)

        findViewById<Button>(R.id.submit_btn).setOnClickListener {
            if (checkTodaySayInput())
                submitCheckIn()
        }

        loadCheckInHTML()
    }

    private fun submitCheckIn() {
        showProgressDialog()

        async(UI) {
            val spinner = findViewById<MaterialSpinner>(R.id.emotion_spinner)
            // The selected index points into qdxqName, and the chosen name is then turned into the
            // value the request sends.
            val index = spinner.selectedIndex
            val name = qdxqName[index]
            val qdxq = Tools.checkInMoodNameToValue(name)

            // The request runs off the UI thread, and await resumes here on the UI thread so
            // toasts and views can be touched.
            val statusData = bg {
                UserModel().httpQianDao(
                        qdxq,
                        findViewById<MaterialEditText>(R.id.todaySay_input).text.toString(),
                        getFormHash,
                        classTag
                )
            }.await()
            // Closed before the reload below: closing cancels this activity's tagged requests.
            closeProgressDialog()

            // A null result is reported as a network error; status 0 is treated as success and any
            // other status as a warning.
            if (statusData != null) {
                if (statusData.status == 0) {
                    toastNormalMsg(statusData.message)
                    if (statusData.message.contains("签到成功"))
                        loadCheckInHTML()
                } else
                    toastWarningMsg(statusData.message)
            } else
                toastErrorMsg("联网出错了")
        }
    }

    private fun checkTodaySayInput(): Boolean {
        // The text is trimmed before checking, so "  ab " becomes "ab", has length 2 and is
        // rejected.
        return if (findViewById<MaterialEditText>(R.id.todaySay_input).text.toString().trim().isNotBlank() &&
                findViewById<MaterialEditText>(R.id.todaySay_input).text.toString().trim().length >= 3) {
            findViewById<MaterialEditText>(R.id.todaySay_input).error = null
            true
        } else {
            findViewById<MaterialEditText>(R.id.todaySay_input).error = getString(R.string.tint_50max_character)
            false
        }
    }

    private fun loadCheckInHTML() {
        // This placeholder stays if the request fails or the element is not found.
        findViewById<TextView>(R.id.checkInHtml_tv).text = getString(R.string.loading)

        async(UI) {
            val response = bg {
                HttpUtils.getOfStringResponse("plugin.php?id=dsu_paulsign:sign&mobile=yes", classTag)
            }.await()

            if (response.isSuccess) {
                val document = Jsoup.parse(response.result.toString())
                val checkInForm = document.getElementsByClass("bm_c add")
                if (checkInForm.isNotEmpty()) {
                    // The HTML conversion runs on a pool thread, and only the final view update is
                    // posted back to the main thread.
                    Tools.fixedThreadPool.execute {
                        val spanner = HtmlSpanner()
                        val text = spanner.fromHtml(checkInForm[0].html().trim())

                        runOnUiThread {
                            findViewById<TextView>(R.id.checkInHtml_tv).text = text
                        }
                    }
                }
            }
        }
    }
}
