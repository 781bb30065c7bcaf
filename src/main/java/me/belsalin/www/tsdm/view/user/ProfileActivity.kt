/*
 * Shows one forum member's profile. onCreate makes the status bar transparent, registers the
 * scroll view with LoadSir and starts loadProfileData. That method fetches the profile on a
 * background thread, by the "uid" extra when it is non-empty and otherwise by the "username"
 * extra, then fills the toolbar, avatar, group badges, counters and seven credit rows on the UI
 * thread. Both fetches pass classTag, and onDestroy cancels HTTP requests under that same tag.
 * Tapping the partner name opens a new ProfileActivity for that partner's uid.
 */
package me.belsalin.www.tsdm.view.user

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.github.mmin18.widget.RealtimeBlurView
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.sunfusheng.glideimageview.GlideImageView

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async

import org.jetbrains.anko.coroutines.experimental.bg

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.appConst.MetaDataConst
import me.belsalin.www.tsdm.jsonData.ProfileData
import me.belsalin.www.tsdm.model.ProfileModel
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.StatusBarUtil
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.BaseActivity
import me.belsalin.www.tsdm.view.loadViewCallback.ErrorCallback
import me.belsalin.www.tsdm.view.loadViewCallback.LoadingCallback

/**
 * 描述：会员信息
 */

class ProfileActivity : BaseActivity() {
    /*匹配 profile页面的loadSir LoadService
     * */
    private lateinit var loadService : LoadService<Any>

    /*获取用户的uid 与用户名
     * */
    private val getUid : String? by lazy { intent.getStringExtra("uid") }
    /**
     * Read only when the uid extra is null or empty, because the uid branch in loadProfileData
     * takes priority.
     */
    private val getUserName : String? by lazy { intent.getStringExtra("username") }

    /**
     * The status-bar setup runs after setContentView, since it needs the inflated views to look up
     * and pad.
     */
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        //toolbar 返回键
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        displayToolBarBack(toolbar)

        /*状态栏相关操作
         *
         * immersive 全透明状态栏(沉溺模式)
         * setPaddingSmart 全透明状态栏需要降低相交界面的高度
         * 需要对三个视图进行填充：
         * 布局、标题栏、上方的透明模糊层
         * */
        StatusBarUtil.immersive(this)
        StatusBarUtil.setPaddingSmart(this, findViewById<LinearLayout>(R.id.linearLayout))
        StatusBarUtil.setPaddingSmart(this, findViewById<Toolbar>(R.id.toolbar))
        StatusBarUtil.setPaddingSmart(this, findViewById<RealtimeBlurView>(R.id.blurView))

        //匹配 profile页面的loadService 回调
        loadService = LoadSir.getDefault().register(findViewById<NestedScrollView>(R.id.scrollView), {
            // LoadSir calls this reload listener only later, when a callback view asks to reload,
            // so loadService is already assigned by then. It only switches the scroll view to the
            // loading state.
            loadService.showCallback(LoadingCallback::class.java)
        })

        //load data
        loadProfileData()
    }

    /*加载 profile json data
    * */
    private fun loadProfileData() {

        // The block starts on the main thread. bg runs the network call on a background pool, and
        // await suspends without blocking, so every findViewById after it runs back on the UI
        // thread.
        async(UI) {
            // isNullOrEmpty sends an empty uid string down the username path as well. Both paths
            // trim surrounding whitespace before the request.
            val profileBean : ProfileData? = if (getUid.isNullOrEmpty()) {
                LogUtils.d("username")
                bg {
                    //协程获取 profile 实体类
                    ProfileModel().getProfileOfUserName(getUserName!!.trim(), classTag)
                }.await()
            } else {
                LogUtils.d("uid")
                bg {
                    //协程获取 profile 实体类
                    ProfileModel().getProfileOfUid(getUid!!.trim(), classTag)
                }.await()
            }

            // A null bean means the model returned nothing usable, and the page then shows
            // ErrorCallback instead of content.
            if (profileBean != null) {
                //判断错误状态，以及提醒
                if (profileBean.status == -1) {
                    // With status -1, showSuccess first removes the loading view. A toast then
                    // explains the server message, and the early return leaves every field as the
                    // layout defines it.
                    loadService.showSuccess()
                    toastWarningMsg(Tools.transformationCodeMsgToWords(profileBean.message))
                    return@async
                }

                //插入数据
                findViewById<Toolbar>(R.id.toolbar).title = profileBean.username
                findViewById<GlideImageView>(R.id.avatar_imageView)
                        .loadCircleImage(profileBean.avatar, R.drawable.ic_avatar)
                findViewById<TextView>(R.id.userName_large_tv).text = profileBean.username
                findViewById<TextView>(R.id.nickName_large_tv).text = profileBean.nickname
                findViewById<TextView>(R.id.uid_tv).text = profileBean.uid.toString()
                //custom status
                val customStatus = if (profileBean.customstatus.isBlank()) {
                    "<无>"
                } else {
                    profileBean.customstatus
                }
                // customstatus counts as missing when it is empty or whitespace only. For example,
                // "  " shows "<无>".
                findViewById<TextView>(R.id.customstatus_tv).text = customStatus
                //处理群组代码级回资源
                MetaDataConst.metaDataConst?.apply {
                    //普通用户组
                    val userGroup = userGroupInfo.filter {
                        // This group block runs only when metaDataConst is non-null. gid is
                        // compared as a string with each groupId, so gid 10 matches the groupId
                        // "10". If several entries match, only the first is used.
                        profileBean.gid.toString() == it.groupId
                    }
                    //高级用户组
                    val advancedGroup = userGroupInfo.filter {
                        profileBean.aid.toString() == it.groupId
                    }

                    // A single fitCenter option object is shared by both badge loads.
                    val options = RequestOptions().fitCenter()
                    // Glide is given the application context, so these loads are not bound to this
                    // activity's lifecycle. A group missing from the meta data is left out.
                    if (userGroup.isNotEmpty()) {
                        Glide.with(Utils.getApp().applicationContext)
                                .load(userGroup[0].icon)
                                .apply(options)
                                .transition(DrawableTransitionOptions().crossFade(500))
                                .into(findViewById<ImageView>(R.id.gid_img))
                        findViewById<TextView>(R.id.gid_tv).text = userGroup[0].name
                    }

                    // The two groups are handled differently when no entry matches. A missing
                    // advanced group hides its image and writes "<无>", while a missing normal
                    // group leaves its views untouched.
                    if (advancedGroup.isNotEmpty()) {
                        Glide.with(Utils.getApp().applicationContext)
                                .load(advancedGroup[0].icon)
                                .apply(options)
                                .transition(DrawableTransitionOptions().crossFade(500))
                                .into(findViewById<ImageView>(R.id.aid_img))
                        findViewById<TextView>(R.id.aid_tv).text = advancedGroup[0].name
                    } else {
                        findViewById<ImageView>(R.id.aid_img).visibility = View.GONE
                        findViewById<TextView>(R.id.aid_tv).text = "<无>"
                    }
                }
                // readaccess is shown as its plain string form. regdate is already a string and is
                // set as is.
                findViewById<TextView>(R.id.readaccess_tv).text = profileBean.readaccess.toString()
                findViewById<TextView>(R.id.regdate_tv).text = profileBean.regdate
                //判断是否存在cp信息，并且做出超链接跳转
                if (profileBean.cpusername.isBlank()) {
                    findViewById<TextView>(R.id.cp_tv).text = "<无>"
                } else {
                    // A non-blank cpusername turns the text view into an underlined link. A blank
                    // one only shows "<无>" and gets no click listener.
                    findViewById<TextView>(R.id.cp_tv).run {
                        text = profileBean.cpusername
                        paint.flags = Paint.UNDERLINE_TEXT_FLAG //下划线
                        setOnClickListener {
                            // The new screen receives only a "uid" extra, so it always loads
                            // through the uid branch, using cpuid converted to a string.
                            val intent = Intent(this@ProfileActivity, ProfileActivity::class.java)
                            intent.putExtra("uid", profileBean.cpuid.toString())
                            startActivity(intent)
                        }
                    }
                }
                // threads and posts are shown as their plain string forms.
                findViewById<TextView>(R.id.threads_tv).text = profileBean.threads.toString()
                findViewById<TextView>(R.id.posts_tv).text = profileBean.posts.toString()
                //extCredits
                //拆分积分名称与数值
                var list = Tools.profileExtcreditsSubString(profileBean.extcredits1)
                // Each of the seven credit strings is split by Tools into a list. Element 0 fills
                // the label and element 1 the value, and a list with fewer than two elements would
                // throw here.
                findViewById<TextView>(R.id.extcredits1_label).text = list[0]
                findViewById<TextView>(R.id.extcredits1_tv).text = list[1]
                list = Tools.profileExtcreditsSubString(profileBean.extcredits2)
                findViewById<TextView>(R.id.extcredits2_label).text = list[0]
                findViewById<TextView>(R.id.extcredits2_tv).text = list[1]
                list = Tools.profileExtcreditsSubString(profileBean.extcredits3)
                findViewById<TextView>(R.id.extcredits3_label).text = list[0]
                findViewById<TextView>(R.id.extcredits3_tv).text = list[1]
                list = Tools.profileExtcreditsSubString(profileBean.extcredits4)
                findViewById<TextView>(R.id.extcredits4_label).text = list[0]
                findViewById<TextView>(R.id.extcredits4_tv).text = list[1]
                list = Tools.profileExtcreditsSubString(profileBean.extcredits5)
                findViewById<TextView>(R.id.extcredits5_label).text = list[0]
                findViewById<TextView>(R.id.extcredits5_tv).text = list[1]
                list = Tools.profileExtcreditsSubString(profileBean.extcredits6)
                findViewById<TextView>(R.id.extcredits6_label).text = list[0]
                findViewById<TextView>(R.id.extcredits6_tv).text = list[1]
                list = Tools.profileExtcreditsSubString(profileBean.extcredits7)
                findViewById<TextView>(R.id.extcredits7_label).text = list[0]
                findViewById<TextView>(R.id.extcredits7_tv).text = list[1]
                
                // The content view is revealed only after every field is filled, so the user never
                // sees a half-populated profile.
                loadService.showSuccess()
            } else {
                loadService.showCallback(ErrorCallback::class.java)
            }
        }
    }


    /**
     * The tag cancelled here is the same classTag passed to both ProfileModel calls, and
     * cancellation happens before super.onDestroy.
     */
    override fun onDestroy() {
        //取消所有http请求
        HttpUtils.cancelRequestFromTag(classTag)
        super.onDestroy()
    }


}
