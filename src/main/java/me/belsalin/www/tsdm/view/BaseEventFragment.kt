package me.belsalin.www.tsdm.view

import com.blankj.utilcode.util.Utils

import es.dmoral.toasty.Toasty

import org.greenrobot.eventbus.EventBus

/**
 * Registered with the default EventBus while started (after onCreateView). Subclasses need a
 * @Subscribe method.
 */
abstract class BaseEventFragment : BaseFragment() {

    /**
     * True while this fragment is the page the user sees: its visible hint is set and it is shown.
     */
    val isUserVisible: Boolean
        get() = userVisibleHint && isVisible

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    fun toastNormalMsg(msg: String?, showToastTime: Int = 0) {
        Toasty.normal(Utils.getApp().applicationContext, msg ?: "null", showToastTime).show()
    }
}
