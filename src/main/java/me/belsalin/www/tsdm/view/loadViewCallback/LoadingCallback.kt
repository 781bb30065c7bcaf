/*
 * LoadSir state callback that supplies the loading-state layout for display.
 */
package me.belsalin.www.tsdm.view.loadViewCallback

import com.kingja.loadsir.callback.Callback

import me.belsalin.www.tsdm.R

class LoadingCallback : Callback() {
    override fun onCreateView(): Int {
        return R.layout.layout_loading
    }
}
