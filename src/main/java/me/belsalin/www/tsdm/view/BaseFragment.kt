/*
 * Inflates the layout from getLayoutId and lets subclasses set up views. It then runs lazyLoad at
 * most once per view lifetime, and only when the view exists and the fragment is visible.
 * onCreateView and setUserVisibleHint both call isCanLoadData, so whichever comes last triggers
 * the load. onDestroyView resets both flags so a recreated view loads again, and cancels requests
 * tagged with classTag.
 */
package me.belsalin.www.tsdm.view

import android.os.Bundle
import android.support.annotation.LayoutRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.blankj.utilcode.util.Utils

import es.dmoral.toasty.Toasty

import me.belsalin.www.tsdm.utils.HttpUtils

abstract class BaseFragment : Fragment() {
    val classTag = javaClass.simpleName

    protected var rootView: View? = null

    protected var isInit = false
    protected var isLoad = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rootView = inflater.inflate(getLayoutId(), container, false)
        // Views are set up before isInit turns true, so lazyLoad never sees an unprepared layout.
        initViewProperty(savedInstanceState)
        isInit = true
        isCanLoadData()
        return rootView
    }

    override fun onDestroyView() {
        isInit = false
        isLoad = false
        HttpUtils.cancelRequestFromTag(classTag)
        super.onDestroyView()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isCanLoadData()
    }

    private fun isCanLoadData() {
        // For example, a pager sets the hint true before the view exists, so nothing loads;
        // onCreateView then loads. A later true hint finds isLoad set and skips.
        if (!isInit || !userVisibleHint || isLoad)
            return
        lazyLoad()
        // Set only after lazyLoad returns, so an exception leaves it false.
        isLoad = true
    }

    @LayoutRes
    protected abstract fun getLayoutId(): Int

    protected abstract fun initViewProperty(savedInstanceState: Bundle?)
    protected abstract fun lazyLoad()

    fun toastErrorMsg(msg: String?, showToastTime: Int = 0) {
        // Uses the Utils.getApp context instead of the fragment's own, which is null while the
        // fragment is detached.
        Toasty.error(Utils.getApp().applicationContext, msg ?: "null", showToastTime, true).show()
    }

    fun toastSuccessMsg(msg: String?, showToastTime: Int = 0) {
        Toasty.success(Utils.getApp().applicationContext, msg ?: "null", showToastTime, true).show()
    }

    fun toastWarningMsg(msg: String?, showToastTime: Int = 0) {
        Toasty.warning(Utils.getApp().applicationContext, msg ?: "null", showToastTime, true).show()
    }

}
