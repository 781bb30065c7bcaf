/*
 * Gives LoadSir the layout_no_login view for this callback's state.
 */
package me.belsalin.www.tsdm.view.loadViewCallback

import com.kingja.loadsir.callback.Callback
import me.belsalin.www.tsdm.R

class NoLoginCallback : Callback() {
    override fun onCreateView(): Int = R.layout.layout_no_login
}
