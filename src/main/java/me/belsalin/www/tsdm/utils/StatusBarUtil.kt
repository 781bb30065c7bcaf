package me.belsalin.www.tsdm.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager

object StatusBarUtil {

    /**
     * Lets the activity's content draw under a see-through status bar (transparent from API 21,
     * translucent on API 19 and 20).
     */
    fun immersive(activity: Activity) {
        val window = activity.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * Moves view's content below the status bar: its top padding grows by the bar's height, and so
     * does its height when that is fixed. Does nothing below API 19, where immersive has no effect.
     */
    fun setPaddingSmart(context: Context, view: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val barHeight = if (resId > 0) context.resources.getDimensionPixelSize(resId) else 0
        val lp = view.layoutParams
        if (lp != null && lp.height > 0) lp.height += barHeight
        view.setPadding(view.paddingLeft, view.paddingTop + barHeight, view.paddingRight, view.paddingBottom)
    }
}
