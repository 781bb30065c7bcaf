/*
 * Main screen: a navigation drawer around a fragment container, a search view with a selectable
 * search type and stored history, and a drawer header that shows the current user. onCreate starts
 * a background read of stored user info, which is posted as a sticky EventBus event; setUserInfo
 * handles it on the main thread by loading cookies, filling UserInfoConst and the header, and
 * maybe starting the check-in and message services. Search history lives in a preferences file:
 * onResume loads it into historyBean, and each completed search writes an updated list back.
 * changeFragment swaps fragments by hiding and showing them, and tempFragment tracks which one is
 * visible.
 */
package me.belsalin.www.tsdm.view

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.text.Html
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.Utils
import com.sunfusheng.glideimageview.GlideImageView
import java.net.MalformedURLException
import java.net.URL
import kotlinx.android.synthetic.main.activity_main.*
import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.ConfigConst
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.jsonData.SearchHistoryBean
import me.belsalin.www.tsdm.model.UserModel
import me.belsalin.www.tsdm.service.CheckInService
import me.belsalin.www.tsdm.service.GetMessageService
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.PreferenceHelp
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.forum.ForumActivity
import me.belsalin.www.tsdm.view.forum.MainForumFragment
import me.belsalin.www.tsdm.view.forum.PostViewActivity
import me.belsalin.www.tsdm.view.forum.SearchResultActivity
import me.belsalin.www.tsdm.view.message.MessageActivity
import me.belsalin.www.tsdm.view.setting.SettingActivity
import me.belsalin.www.tsdm.view.user.CheckInActivity
import me.belsalin.www.tsdm.view.user.LoginActivity
import me.belsalin.www.tsdm.view.user.ProfileActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseEventBusActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Drawer header view, assigned in onCreate before getUserInfoFromDB starts the read;
     * setUserInfo and the avatar click handler look up the header's child views through it.
     */
    private lateinit var headLayout: View
    private lateinit var searchType: Array<String>
    /**
     * Index into searchType for the selected type, starting at 0. It sets the dialog's checked
     * item, but searchAction chooses its branch by comparing label text.
     */
    private var typeIndex: Int = 0
    // A recreated activity takes back the fragment that the fragment manager restored.
    private val mainForumFragment: Fragment by lazy { supportFragmentManager.findFragmentById(R.id.frameLayout) ?: MainForumFragment() }
    /**
     * Fragment now visible in frameLayout; null means nothing has been added yet, so
     * changeFragment must add instead of hide/show.
     */
    private var tempFragment: Fragment? = null
    /**
     * In-memory search history. onResume reloads it from preferences, the clean-history action
     * resets it, and searchAction reads it but does not update it.
     */
    private var historyBean: SearchHistoryBean = SearchHistoryBean()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        initSearchView()
        headLayout = nav_view.getHeaderView(0)
        getUserInfoFromDB()
        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        headLayout.findViewById<ImageView>(R.id.avatarImgView).setOnClickListener {
            if (UserInfoConst.uid.isBlank()) {
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, ProfileActivity::class.java)
                intent.putExtra("uid", UserInfoConst.uid)
                startActivity(intent)
            }
        }
        // After recreation the fragment manager has already restored the container's fragment, so
        // it is adopted here and not added a second time; on a fresh start this is null and the
        // forum fragment is added.
        tempFragment = supportFragmentManager.findFragmentById(R.id.frameLayout)
        if (tempFragment == null) {
            changeFragment(mainForumFragment)
        }

    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    //折叠式菜单 单击事件
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                searchView.autoOpenOrClose()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    //物理按键 事件处理
    //onKeyDown可以拦截所有按键事件，并且通过加入其他事件来改变按键逻辑
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // While the search view is open, back only closes it. super.onKeyDown is skipped, so no
        // normal back handling follows.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchView.isOpen()) {
                searchView.autoOpenOrClose()
                return false
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_forum -> changeFragment(mainForumFragment)
            R.id.nav_message -> {
                if (checkIsLogin()) {
                    // The start is posted 300 ms later and only when checkIsLogin returns true;
                    // closeDrawer below runs first in either case.
                    handler.postDelayed({ startActivity(Intent(this, MessageActivity::class.java)) }, 300)
                }
            }
            R.id.nav_qiandao -> {
                if (checkIsLogin()) {
                    handler.postDelayed({
                        val intent = Intent(this, CheckInActivity::class.java)
                        intent.putExtra("formHash", UserInfoConst.formHash)
                        startActivity(intent)
                    }, 300)
                }
            }
            // Settings opens without the login check the message and nav_qiandao entries use.
            R.id.nav_settings -> {
                handler.postDelayed({
                    val intent = Intent(this, SettingActivity::class.java)
                    startActivity(intent)
                }, 300)

            }
            else -> {
            }
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    //销毁Activity时取消未完成的请求
    override fun onDestroy() {
        super.onDestroy()
        HttpUtils.cancelAllRequest()
    }


    private fun initSearchView() {
        searchType = resources.getStringArray(R.array.search_type)
        searchView.setTypeText(searchType[typeIndex])
        // Choosing a type updates both typeIndex and the label; searchAction later matches on the
        // label.
        searchView.setOnTypeClickListener {
            val searchTypeDialog = AlertDialog.Builder(this).setSingleChoiceItems(searchType, typeIndex) { dialog, i ->
                typeIndex = i
                searchView.setTypeText(searchType[i])
                dialog.dismiss()
            }.create()
            searchTypeDialog.setTitle(getString(R.string.select_search_type))
            searchTypeDialog.setCancelable(true)
            searchTypeDialog.show()
        }
        searchView.setOnSearchActionListener { searchText -> searchAction(searchText) }
        searchView.setOnSearchIconClickListener { inputText -> searchAction(inputText) }
        searchView.setOnCleanHistoryClickListener {
            // The stored key is removed and the in-memory bean is reset too, so the next search
            // cannot write the old entries back.
            getSharedPreferences(ConfigConst.FileName.SERACH_HISTORY_FILENAME, MODE_PRIVATE).edit().remove(ConfigConst.ConfigName.MAIN_SEARCH_HISTORY).apply()
            historyBean = SearchHistoryBean()
        }
    }

    /**
     * Dispatches on the current type label. Example: with searchType[1] selected, "123" opens
     * PostViewActivity with tid "123", while "12a" shows a toast and returns. An early return
     * skips closing the view and saving history.
     */
    private fun searchAction(text: String) {
        if (text.isBlank()) {
            toastNormalMsg(getString(R.string.enter_search_content))
        } else {
            val typeText = searchView.getTypeText()
            when {
                typeText == searchType[1] -> {
                    if (!RegexUtils.isMatch("^[0-9]*$", text)) {
                        toastNormalMsg("请输入正确的主题ID")
                        return
                    }
                    val intent = Intent(this, PostViewActivity::class.java)
                    intent.putExtra("tid", text)
                    startActivity(intent)
                }
                typeText == searchType[2] -> {
                    if (!RegexUtils.isMatch("^[0-9]*$", text)) {
                        toastNormalMsg("请输入正确的用户ID")
                        return
                    }
                    val intent = Intent(this, ProfileActivity::class.java)
                    intent.putExtra("uid", text)
                    startActivity(intent)
                }
                typeText == searchType[3] -> {
                    val intent = Intent(this, ProfileActivity::class.java)
                    intent.putExtra("username", text)
                    startActivity(intent)
                }
                typeText == searchType[4] -> {
                    // toIntOrNull also rejects digit strings that overflow Int, e.g. "99999999999"
                    // matches the pattern but yields null.
                    if (!RegexUtils.isMatch("^[0-9]*$", text) || text.toIntOrNull() == null) {
                        toastNormalMsg("请输入正确的版块ID")
                        return
                    }
                    val intent = Intent(this, ForumActivity::class.java)
                    intent.putExtra("fid", text.toInt())
                    startActivity(intent)
                }
                // The plain text search is the only branch gated by checkIsLogin; if it fails,
                // nothing is saved to history.
                typeText == searchType[0] -> {
                    if (!checkIsLogin()) {
                        return
                    }
                    val intent = Intent(this, SearchResultActivity::class.java)
                    intent.putExtra("searchText", text)
                    startActivity(intent)
                }
            }
            // Runs even if the label matched no branch, so the view closes and the text is still
            // recorded.
            searchView.close()
            //更新搜索历史
            val historySet = LinkedHashSet<String>()
            historySet.addAll(historyBean.history)
            historySet.add(text)
            val newBean = SearchHistoryBean(historySet.toList())
            val json = JsonUtils.beanToJson(newBean)
            // Assigning the delegated local goes through PreferenceHelp bound to the history file
            // and key; historyBean itself is left as it was until the next onResume.
            var historyJson: String by PreferenceHelp(this, ConfigConst.FileName.SERACH_HISTORY_FILENAME, ConfigConst.ConfigName.MAIN_SEARCH_HISTORY, "")
            historyJson = json
        }
    }

    override fun onResume() {
        super.onResume()
        //读取搜索历史
        val historyJson: String by PreferenceHelp(this, ConfigConst.FileName.SERACH_HISTORY_FILENAME, ConfigConst.ConfigName.MAIN_SEARCH_HISTORY, "")
        // The empty default means nothing is stored, in which case the current historyBean is
        // kept.
        if (historyJson.isNotEmpty()) {
            historyBean = JsonUtils.jsonToBean(historyJson, SearchHistoryBean::class.java)
        }
        // The view gets its own ArrayList copy of the history list.
        searchView.setNewHistoryList(ArrayList<String>().apply { addAll(historyBean.history) })
    }

    /**
     * fragment的状态管理
     * 通过add/hide/show切换fragment
     */
    private fun changeFragment(gotoFragment: Fragment, rsId: Int = R.id.frameLayout) {
        val fragmentTransaction = supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        if (tempFragment == null) {
            fragmentTransaction.add(rsId, gotoFragment).commit()
        } else if (tempFragment != gotoFragment) {
            if (!gotoFragment.isAdded) {
                fragmentTransaction.hide(tempFragment!!).add(rsId, gotoFragment).commit()
            } else {
                fragmentTransaction.hide(tempFragment!!).show(gotoFragment).commit()
            }
        }
        // Updated in every case, including the same-fragment case where nothing was committed.
        tempFragment = gotoFragment
    }

    /**
     * The database read runs on the shared pool. A sticky event is posted whether or not data
     * exists, using an empty UserInfoData when it does not, so setUserInfo runs in both cases.
     */
    private fun getUserInfoFromDB() {
        Tools.fixedThreadPool.execute {
            val userInfoData = UserModel().readUserInfoFromDB()
            if (userInfoData != null) {
                EventBus.getDefault().postSticky(userInfoData)
            } else {
                EventBus.getDefault().postSticky(UserModel.UserInfoData())
            }
        }
    }


    /**
     * Runs on the main thread when the sticky user info arrives, either from getUserInfoFromDB or
     * from another poster of UserInfoData.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @Throws(MalformedURLException::class)
    fun setUserInfo(userInfoData: UserModel.UserInfoData) {
        //当cookie列表不为空时，更新cookie，反之则清空cookie
        if (null != userInfoData.cookieList) {
            // Cookies are stored under the host part of HttpUtils.baseHttp; the URL constructor
            // throws MalformedURLException if that string is not a valid URL.
            HttpUtils.cookieStore.put(URL(HttpUtils.baseHttp).host, userInfoData.cookieList)
        } else {
            HttpUtils.cookieStore.clear()
        }
        //更新UserInfo类的字段值
        UserInfoConst.uid = userInfoData.loginData.uid
        UserInfoConst.formHash = userInfoData.loginData.formhash
        //更新界面
        val avatarImgView = headLayout.findViewById<GlideImageView>(R.id.avatarImgView)
        val userName_tv = headLayout.findViewById<TextView>(R.id.userName_tv)
        val groupName_tv = headLayout.findViewById<TextView>(R.id.groupName_tv)
        val uid_tv = headLayout.findViewById<TextView>(R.id.uid_tv)
        // The trimmed avatar is kept in UserInfoConst and also loaded as a circle image, with
        // ic_avatar as the placeholder.
        UserInfoConst.userAvatar = userInfoData.avatar!!.trim()
        avatarImgView.loadCircleImage(userInfoData.avatar!!.trim(), R.drawable.ic_avatar)
        // A blank username shows the "tap the avatar to log in" label instead.
        userName_tv.text = if (userInfoData.loginData.username.isBlank()) "点击头像登录" else userInfoData.loginData.username
        if (userInfoData.loginData.usergroup.isNotBlank()) {
            // Html.fromHtml runs on the pool, and only the view update is posted back to the UI
            // thread.
            Tools.fixedThreadPool.execute {
                val usergroup = Html.fromHtml(userInfoData.loginData.usergroup, null, null)
                runOnUiThread {
                    groupName_tv.visibility = View.VISIBLE
                    groupName_tv.text = usergroup
                }
            }

        } else {
            groupName_tv.visibility = View.GONE
        }
        uid_tv.text = "uid：" + UserInfoConst.uid
        //自动签到
        autoCheckIn(userInfoData.loginData.formhash)
        //后台获取消息
        if (userInfoData.loginData.formhash.isNotBlank()) {
            startService(Intent(this, GetMessageService::class.java))
        }
        // Removing the sticky event stops a later registration from receiving the same user info
        // again.
        EventBus.getDefault().removeStickyEvent(UserModel.UserInfoData::class.java)
    }

    private fun autoCheckIn(formHash: String) {
        // Reads "auto_check_in" from the default preferences, treating a missing value as false;
        // the service starts only if it is true and formHash is not blank.
        val isAutoCheckIn = PreferenceManager.getDefaultSharedPreferences(Utils.getApp().applicationContext).getBoolean("auto_check_in", false)
        if (isAutoCheckIn && formHash.isNotBlank()) {
            val intent = Intent(this, CheckInService::class.java)
            intent.putExtra("formHash", formHash)
            startService(intent)
        }
    }

}
