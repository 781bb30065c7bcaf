package me.belsalin.www.tsdm.view

import org.greenrobot.eventbus.EventBus

/**
 * Registered with the default EventBus while started, so sticky events posted meanwhile arrive
 * on the next onStart, after the subclass has set up its views. Subclasses need a @Subscribe
 * method.
 */
abstract class BaseEventBusActivity : BaseActivity() {

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
}
