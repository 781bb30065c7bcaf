/*
 * Shows the about screen, with a toolbar that has a back control, the app version name, and rows
 * that react to taps. Tapping the author row opens a profile screen for a fixed uid extra. Tapping
 * the email row offers a chooser of mail apps. Long-pressing the email or the feedback row copies
 * a fixed string to the clipboard and shows a toast. All wiring happens once in onCreate after
 * setContentView, since every view lookup depends on the inflated layout.
 */
package me.belsalin.www.tsdm.view.setting

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.AppUtils

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.view.BaseActivity
import me.belsalin.www.tsdm.view.user.ProfileActivity

class AboutActivity : BaseActivity() {
    /**
     * One value is used for the displayed text, the send target and the copied text, so the three
     * always match.
     */
    private val email = "author@mail.example"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        val toolbar: Toolbar = findViewById(R.id.activity_toolbar)
        toolbar.title = getString(R.string.setting_about)
        displayToolBarBack(findViewById(R.id.activity_toolbar))

        val versionTv: TextView = findViewById(R.id.version_tv)
        versionTv.text = AppUtils.getAppVersionName()

        val authorLl:LinearLayout = findViewById(R.id.author_linearLayout)
        authorLl.setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            intent.putExtra("uid", "1234567")
            startActivity(intent)
        }

        val emailTv:TextView = findViewById(R.id.email_tv)
        emailTv.text = email
        val emailLl:LinearLayout = findViewById(R.id.email_linearLayout)
        emailLl.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            // The RFC 822 message type limits the chooser to apps that handle mail.
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If no app accepts the intent, startActivity throws ActivityNotFoundException. It is
            // caught so the tap shows a warning toast instead of crashing.
            try {
                startActivity(Intent.createChooser(intent, "发送邮件"))
            } catch (ex: ActivityNotFoundException) {
                toastWarningMsg("没有邮件客户端")
            }
        }

        emailLl.setOnLongClickListener {
            val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText(null, email)
            cmb.setPrimaryClip(clipData)
            toastNormalMsg("已复制到剪贴板")
            // Returning true marks the long press as consumed, so no normal click is delivered
            // after it.
            true
        }

        val feedbackLl:LinearLayout = findViewById(R.id.feedback_linearLayout)
        feedbackLl.setOnLongClickListener {
            val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText(null, "123456789")
            cmb.setPrimaryClip(clipData)
            toastNormalMsg("已复制到剪贴板")
            true
        }
    }

}
