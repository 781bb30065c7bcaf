/*
 * Gives activities shared helpers: a single reusable progress dialog, toolbar back navigation,
 * colored toasts and a login check. Network work is tied to the activity through classTag.
 * Cancelling the dialog and destroying the activity both pass that tag to
 * HttpUtils.cancelRequestFromTag. checkIsLogin reads UserInfoConst and, when not logged in, posts
 * a delayed start of LoginActivity on the shared handler.
 */
package me.belsalin.www.tsdm.view

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import com.blankj.utilcode.util.KeyboardUtils

import es.dmoral.toasty.Toasty

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.view.user.LoginActivity

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Simple class name of the concrete subclass, so each activity type cancels under its own tag.
     */
    val classTag = javaClass.simpleName

    /**
     * The no-argument Handler binds to the looper of the constructing thread, which is the main
     * thread for activities.
     */
    protected val handler = Handler()

    //load dialog
    private val progressDialog: AlertDialog by lazy {
        // Built on first use, so closeProgressDialog before any show still creates it; each show
        // swaps in a new content view.
        AlertDialog.Builder(this).create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // After finishing on the toolbar up arrow, the call still falls through to super.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    fun displayToolBarBack(toolBar: Toolbar) {
        toolBar.setTitleTextColor(Color.WHITE)
        toolBar.setNavigationIcon(R.drawable.ic_arrow_back)
        // setSupportActionBar must come first, since supportActionBar is null until a toolbar is
        // set.
        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun showProgressDialog(message: String = getString(R.string.loading), isCancelable: Boolean = true) {
        // A second call while the dialog is visible is ignored, so its message is not updated.
        if (!progressDialog.isShowing) {
            KeyboardUtils.hideSoftInput(this)
            // The throwaway RelativeLayout only supplies layout params; attachToRoot false keeps
            // the view detached.
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_progress, RelativeLayout(this), false)
            val viewMsgText = view.findViewById<TextView>(R.id.dialog_msg_text)
            viewMsgText.text = message
            progressDialog.setView(view)
            progressDialog.setCancelable(isCancelable)
            progressDialog.show()
            val lp: WindowManager.LayoutParams = progressDialog.window.attributes
            lp.width = resources.getDimensionPixelSize(R.dimen.load_dialog_width)
            progressDialog.window.attributes = lp
            // Also fires for closeProgressDialog, because Dialog.cancel invokes the cancel
            // listener.
            progressDialog.setOnCancelListener { HttpUtils.cancelRequestFromTag(classTag) }
        }
    }

    fun closeProgressDialog() {
        // Uses cancel rather than dismiss, so closing the dialog also cancels requests under
        // classTag.
        progressDialog.cancel()
    }

    override fun onDestroy() {
        HttpUtils.cancelRequestFromTag(classTag)
        super.onDestroy()
    }

    fun toastErrorMsg(msg: String?, showToastTime: Int = 0) {
        // A null message shows as the text "null"; showToastTime 0 matches Toast.LENGTH_SHORT.
        Toasty.error(applicationContext, msg ?: "null", showToastTime, true).show()
    }

    fun toastSuccessMsg(msg: String?, showToastTime: Int = 0) {
        Toasty.success(applicationContext, msg ?: "null", showToastTime, true).show()
    }

    fun toastWarningMsg(msg: String?, showToastTime: Int = 0) {
        Toasty.warning(applicationContext, msg ?: "null", showToastTime, true).show()
    }

    fun toastNormalMsg(msg: String?, showToastTime: Int = 0) {
        Toasty.normal(applicationContext, msg ?: "null", showToastTime).show()
    }

    fun checkIsLogin(): Boolean {
        // Both uid and formHash must be non-blank to count as logged in.
        if (UserInfoConst.uid.isBlank() || UserInfoConst.formHash.isBlank()) {
            toastNormalMsg(getString(R.string.need_login))
            val runnable = Runnable {
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
            }
            // Returns false at once, so callers should stop their action; LoginActivity opens 300
            // ms later, after the toast appears.
            handler.postDelayed(runnable, 300)
            return false
        } else {
            return true
        }
    }
}
