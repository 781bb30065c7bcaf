/*
 * Shows messages in three tabs switched by a bottom navigation bar, loads the message data through
 * MessageModel and hands each part to its tab fragment as a sticky EventBus event. Because the
 * events are sticky, a tab fragment that is only built on its first switch still gets the last
 * data. onCreate builds the views, then initView picks or adds the visible tab, then loadData
 * starts the first request. Each result callback turns off the refresh spinner. tempFragment,
 * shared by initView and changeFragment, tracks which tab is shown, and a sticky IsDataChange
 * event can trigger a reload.
 */
package me.belsalin.www.tsdm.view.message

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.MessageData
import me.belsalin.www.tsdm.model.MessageModel
import me.belsalin.www.tsdm.modelCallBack.IMessageCallBack
import me.belsalin.www.tsdm.view.BaseEventBusActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessageActivity : BaseEventBusActivity(), IMessageCallBack.ILoadMessageDataCallBack {
    /**
     * The fragment currently shown in frameLayout; changeFragment hides it before showing another
     * one, and null means nothing has been added there yet.
     */
    private var tempFragment: Fragment? = null
    private val model: MessageModel = MessageModel()
    /**
     * Lazy so each tab fragment is built on first use (or taken back from those that the fragment
     * manager restored); later switches reuse the same instance, which changeFragment compares by
     * reference.
     */
    private val notificationFragment: Fragment by lazy {
        supportFragmentManager.fragments.firstOrNull { it is NotificationFragment } ?: NotificationFragment()
    }
    private val privateMessageFragment: Fragment by lazy {
        supportFragmentManager.fragments.firstOrNull { it is PrivateMessageFragment } ?: PrivateMessageFragment()
    }
    private val publicMessageFragment: Fragment by lazy {
        supportFragmentManager.fragments.firstOrNull { it is PublicMessageFragment } ?: PublicMessageFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        findViewById<Toolbar>(R.id.activity_toolbar).title = getString(R.string.message)
        displayToolBarBack(findViewById(R.id.activity_toolbar))
        findViewById<BottomNavigationViewEx>(R.id.bottomNavigation).enableItemShiftingMode(false)
        findViewById<BottomNavigationViewEx>(R.id.bottomNavigation).enableShiftingMode(true)
        findViewById<BottomNavigationViewEx>(R.id.bottomNavigation).setLargeTextSize(15f)
        findViewById<BottomNavigationViewEx>(R.id.bottomNavigation).setSmallTextSize(13f)
        findViewById<BottomNavigationViewEx>(R.id.bottomNavigation).setIconVisibility(false)
        findViewById<BottomNavigationViewEx>(R.id.bottomNavigation).setOnNavigationItemSelectedListener(BottomTabItemClick())
        // initView needs the views that setContentView inflated, and it turns the spinner on
        // before loadData starts the first request.
        initView()
        loadData()
    }

    private fun initView() {
        // tempFragment is null only before the first switch and when no tab was restored, so the
        // notification tab is the default page.
        tempFragment = supportFragmentManager.fragments.firstOrNull { it.id == R.id.frameLayout && !it.isHidden }
        if (tempFragment == null) {
            changeFragment(notificationFragment)
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
                loadData()
            }
        })
        // Spinner for the first load; onLoadMessageSuccess, onLoadMessageError and
        // onLoadMessageFail each switch it off again.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
    }

    override fun onLoadMessageError(error: String?) {
        toastErrorMsg(getString(R.string.get_data_error))
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    override fun onLoadMessageFail(msg: String) {
        toastWarningMsg("请重新登录后再试")
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    override fun onLoadMessageSuccess(data: MessageData) {
        // Each of the three data types keeps only its latest sticky value, so a refresh replaces
        // what the tabs got before. notification is copied into a mutable list, while the other
        // two are wrapped as they come.
        EventBus.getDefault().postSticky(NotificationFragment.NotificationData(data.notification.toMutableList()))
        EventBus.getDefault().postSticky(PrivateMessageFragment.PrivateMessageData(data.privateMessage))
        EventBus.getDefault().postSticky(PublicMessageFragment.PublicMessageData(data.publicMessage))
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    private fun loadData() {
        model.httpLoadMessageData(classTag, this)
    }

    /**
     * @param gotoFragment 要 show 的fragment
     */
    private fun changeFragment(gotoFragment: Fragment, rsId: Int = R.id.frameLayout) {
        // Worked cases: with nothing shown, gotoFragment is just added. Going from notifications
        // to private messages the first time hides notifications and adds the new fragment. Going
        // back hides private messages and shows the notification fragment that is already added.
        // Picking the tab already shown leaves the transaction uncommitted.
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
        when {
            tempFragment == null -> {
                transaction.add(rsId, gotoFragment).commit()
            }
            tempFragment != gotoFragment -> if (!gotoFragment.isAdded) {
                transaction.hide(tempFragment!!).add(rsId, gotoFragment).commit()
            } else {
                transaction.hide(tempFragment!!).show(gotoFragment).commit()
            }
        }
        // Set in every case, so the next switch hides the fragment just shown.
        tempFragment = gotoFragment
    }

    private inner class BottomTabItemClick : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            // Item ids outside the three tabs cause no switch, but returning true still lets the
            // bar mark the item as selected.
            @Suppress("NON_EXHAUSTIVE_WHEN")
            when (item.itemId) {
                R.id.menu_notification -> changeFragment(notificationFragment)
                R.id.menu_private_message -> changeFragment(privateMessageFragment)
                R.id.menu_public_message -> changeFragment(publicMessageFragment)
            }
            return true
        }
    }

    /**
     * 收到数据变化的通知时重新加载消息，并移除该粘性事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun getIsChange(data: IsDataChange) {
        if (data.isChange) {
            loadData()
        }
        // Removed even when isChange is false, so the same sticky event cannot set off another
        // reload when the activity registers again.
        EventBus.getDefault().removeStickyEvent(data)
    }

    /**
     * Sticky event whose flag decides whether getIsChange reloads the message data.
     */
    data class IsDataChange(val isChange: Boolean)
}
