/*
 * Shows one forum thread, identified by the "tid" intent extra, as a paged list of posts, and lets
 * a logged-in user reply. Every page is fetched by loadData on a background coroutine and turned
 * into a page-number header section followed by one section per post. loadNewData replaces the
 * list, loadDownData appends the next page and loadUpData prepends the previous one. The counters
 * upLoadPage, downLoadPage and temPage, together with maxPage that loadData sets from each
 * response, are shared by these loaders, the scroll listener that updates the page label and the
 * page-jump dialog. Replies go through a prepare request and then a submit request in PostModel.
 */
package me.belsalin.www.tsdm.view.forum

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.kingja.loadsir.callback.Callback
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir

import kotlinx.android.synthetic.main.activity_post_view.*
import kotlinx.android.synthetic.main.dialog_page_switch.view.*
import kotlinx.android.synthetic.main.head_layout_postview_title.view.*
import kotlinx.android.synthetic.main.layout_empty.view.*
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.android.UI
import org.jetbrains.anko.coroutines.experimental.bg

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.SectionEntity.PostViewSection
import me.belsalin.www.tsdm.appConst.UserInfoConst
import me.belsalin.www.tsdm.jsonData.PostInfoData
import me.belsalin.www.tsdm.jsonData.StatusData
import me.belsalin.www.tsdm.model.PostModel
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.JsonUtils
import me.belsalin.www.tsdm.utils.MyDividerItemDecoration
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.BaseEventBusActivity
import me.belsalin.www.tsdm.view.forum.adapter.PostViewRecyclerAdapter
import me.belsalin.www.tsdm.view.loadViewCallback.ErrorCallback
import me.belsalin.www.tsdm.view.loadViewCallback.LoadingCallback
import me.belsalin.www.tsdm.view.user.ProfileActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PostViewActivity :BaseEventBusActivity(){
    /**
     * Wraps the recycler view so it can switch between loading, error and content states; its
     * reload listener re-requests temPage.
     */
    private lateinit var loadService: LoadService<Any?>
    /**
     * Total number of pages in the thread; stays 0 until loadData parses a successful response,
     * and loadDownData treats 0 as unknown.
     */
    private var maxPage=0
    /**
     * Title and post-count header, shown above the list only when page 1 has been loaded.
     */
    private lateinit var titleHeadView:View
    /**
     * One dialog instance reused for every page jump; showPageSwitchDialog gives it a freshly
     * inflated view each time.
     */
    private val pageDialog by lazy {
        AlertDialog.Builder(this).create()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_view)
        activity_toolbar.title=getString(R.string.post_details)
        displayToolBarBack(activity_toolbar)
        loadService= LoadSir.getDefault().register(postView_recyclerView, object : Callback.OnReloadListener {
            override fun onReload(v: View?) {
                // Retrying after an error reloads temPage (1 until a jump) and enables pulling up
                // for earlier pages.
                loadService.showCallback(LoadingCallback::class.java)
                loadNewData(temPage,true)
            }
        })
        initRecyclerView()
        // The first load shows page 1 without up-fetch, since no page exists before it.
        loadNewData(1,false)
         // The signed-in user's avatar is drawn as a circle, falls back to ic_avatar on error and
         // fades in over 500 ms.
         val options:RequestOptions= RequestOptions().fitCenter().circleCrop()
                .error(R.drawable.ic_avatar)
        Glide.with(Utils.getApp().applicationContext).load(UserInfoConst.userAvatar)
                .apply(options).transition(DrawableTransitionOptions().crossFade(500))
                .into(user_avatar_img)
        // Tapping the fake input with no pid opens a reply to the thread rather than to a specific
        // post.
        tv_comment_fake_button.setOnClickListener {
            showSubmitDialogFragment(null,null)
        }
        page_tv.setOnClickListener{
            showPageSwitchDialog()
        }
    }

    /**
     * Created lazily on first access in initRecyclerView; link taps inside posts are forwarded
     * through UrlClickAction.
     */
    val adapter by lazy {
        PostViewRecyclerAdapter(ArrayList(),this@PostViewActivity,UrlClickAction())
    }

    /**initRecyclerView*/
    private fun initRecyclerView(){
        // Inflated against a throwaway RelativeLayout only to get layout params; it is attached
        // later through adapter.addHeaderView.
        titleHeadView=LayoutInflater.from(this).inflate(R.layout.head_layout_postview_title,
                RelativeLayout(this),false)
         val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        adapter.setOnItemChildClickListener(ItemChildClickListener())
        // Reaching the list end triggers loadDownData; pulling past the top triggers loadUpData
        // once up-fetch has been enabled.
        adapter.setOnLoadMoreListener(LoadMoreListener(), postView_recyclerView)
        adapter.enableLoadMoreEndClick(true)
        adapter.setUpFetchListener {
            loadUpData()
        }
        postView_recyclerView.addItemDecoration(MyDividerItemDecoration(this,1.5f,0f,0f))
        postView_recyclerView.setHasFixedSize(true)
        postView_recyclerView.layoutManager = linearLayoutManager
        postView_recyclerView.adapter = adapter
        postView_recyclerView.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // When scrolling down, the first visible position minus one steps past the title
                // header to an index in adapter.data. If that item is a page header, its number
                // becomes the label, so header "3" at the top shows "3/5" when maxPage is 5.
                if (dy>0){
                    val lm=recyclerView.layoutManager as LinearLayoutManager
                    val index=lm.findFirstVisibleItemPosition()-1
                    if (index>=0){
                        val data=adapter.data[index]
                        if (data.isHeader){
                           page_tv.text="${data.header}/$maxPage"
                        }
                    }
                }
                // When scrolling up, a page header as the last visible item means the page before
                // it fills the screen, so header "3" shows "2/5". The range check skips positions
                // past the data, such as the load-more footer.
                if (dy<0){
                    val lm=recyclerView.layoutManager as LinearLayoutManager
                    val index=lm.findLastVisibleItemPosition()-1
                    if (index>=0 && index<=adapter.data.size-1){
                        val data=adapter.data[index]
                        if (data.isHeader){
                            page_tv.text="${(data.header.toInt()-1)}/$maxPage"
                        }
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }
    /**
     * Bridges the adapter's load-more request to loadDownData.
     */
    private inner class LoadMoreListener : BaseQuickAdapter.RequestLoadMoreListener{
        override fun onLoadMoreRequested() {
            loadDownData()
        }
    }
    /**加载数据*/
    private fun loadNewData(page: Int, isOpenUpFetch: Boolean){
        // Page 0 is ignored; header views are removed so the title header is re-added only when
        // page 1 is loaded.
        if (page==0)return
        adapter.removeAllHeaderView()
        // loadData runs on a background thread via bg, and its result is handled back on the UI
        // thread.
        async(UI) {
            val postInfoData = bg {loadData(page) }.await()
            if (postInfoData != null) {
                if (postInfoData.status==0){
                    val sList=ArrayList<PostViewSection>()
                    // The header section carries the page number as text; the scroll listener
                    // parses it back with toInt.
                    sList.add(PostViewSection(true,page.toString()))
                    postInfoData.postlist.forEach{
                        sList.add(PostViewSection(it))
                    }
                    loadService.showSuccess()
                    if (page==1){
                        titleHeadView.title_tv.text=postInfoData.subject
                        titleHeadView.totalPost_tv.text=postInfoData.totalpost
                        // maxPage is already set here because loadData updates it before
                        // returning.
                        page_tv.text="$page/$maxPage"
                        adapter.addHeaderView(titleHeadView)
                    }
                    // setNewData replaces all earlier pages, so after a jump the list holds only
                    // the chosen page until more are fetched.
                    adapter.setNewData(sList)
                }else{
                    // A non-zero status shows the server message in an empty view with its retry
                    // text hidden, while the load service still shows content.
                    val emptyView= LayoutInflater.from(this@PostViewActivity)
                            .inflate(R.layout.layout_empty, LinearLayout(this@PostViewActivity),false)
                    emptyView.empty_again_tv.visibility= View.INVISIBLE
                    emptyView.empty_msg_tv.text=Tools.transformationCodeMsgToWords(postInfoData.message)
                    adapter.emptyView=emptyView
                    loadService.showSuccess()
                }

            }else{
                // A null result means the HTTP request failed, which switches to the error view
                // whose reload uses temPage.
                loadService.showCallback(ErrorCallback::class.java)
            }
            // Up-fetch is enabled after any result, even an error, but only for callers that
            // passed true.
            if (isOpenUpFetch){
                adapter.setUpFetchEnable(true)
            }
        }
    }
    /**
     * Pages loaded last by the up and down loaders. A jump resets both to the picked page, and
     * temPage keeps that page for reloads.
     */
    var upLoadPage=1
    var downLoadPage=1
    private var temPage=1
    /**刷新*/
    private fun loadUpData(){
        // Decrement first, then test. With upLoadPage 3 the calls load pages 2 and then 1, and the
        // third call drops it to 0 and switches up-fetch off.
        upLoadPage--
        if (upLoadPage<1){
            adapter.setUpFetchEnable(false)
            LogUtils.d("isUpFetchEnable fa")
        }else{
            // Marks the fetch as running, so the adapter does not request another one until
            // setUpFetching(false) at the end.
            adapter.setUpFetching(true)
            async(UI) {
                val postInfoData = bg {loadData(upLoadPage) }.await()
                if (postInfoData != null) {
                    if (postInfoData.status==0){
                        val sList=ArrayList<PostViewSection>()
                        sList.add(PostViewSection(true,upLoadPage.toString()))
                        postInfoData.postlist.forEach{
                            sList.add(PostViewSection(it))
                        }
                        // Prepended at index 0, above the pages already shown; the title header
                        // returns once page 1 is reached.
                        adapter.addData(0,sList)
                        if (upLoadPage==1){
                            titleHeadView.title_tv.text=postInfoData.subject
                            titleHeadView.totalPost_tv.text=postInfoData.totalpost
                            adapter.addHeaderView(titleHeadView)
                        }
                    }else{
                        this@PostViewActivity
                                .toastWarningMsg(Tools.transformationCodeMsgToWords(postInfoData.message))
                    }
                }else{
                    // Only a network failure restores the counter so the same page is tried again;
                    // a server error keeps the lowered value.
                    upLoadPage++
                }
                adapter.setUpFetching(false)
            }
        }
    }
    /**加载*/
    private fun loadDownData(){
        // Increment first, then test. With maxPage 5 and downLoadPage 5, the next call makes it 6
        // and ends loading instead of sending a request.
        downLoadPage++
        if (maxPage!=0 && downLoadPage > maxPage ){
            adapter.loadMoreEnd()
        }else{
            async(UI) {
                val postInfoData = bg {loadData(downLoadPage) }.await()
                if (postInfoData != null) {
                    if (postInfoData.status==0){
                        val sList=ArrayList<PostViewSection>()
                        sList.add(PostViewSection(true,downLoadPage.toString()))
                        postInfoData.postlist.forEach{
                            sList.add(PostViewSection(it))
                        }
                        adapter.addData(sList)
                        // Tells the adapter this page is done, so the next scroll to the end can
                        // request another one.
                        adapter.loadMoreComplete()
                    }else{
                        this@PostViewActivity
                                .toastWarningMsg(Tools.transformationCodeMsgToWords(postInfoData.message))
                        adapter.loadMoreFail()
                    }
                }else{
                    // A network failure rolls the counter back so a retry requests the same page;
                    // a server error does not.
                    downLoadPage--
                    adapter.loadMoreFail()
                }
            }
        }
    }
    /**
     * Thread id read once from the "tid" extra and used by every page request and by both reply
     * requests.
     */
    val getTid by lazy {
        intent.getStringExtra("tid")
    }

    /**loadData*/
    fun loadData(page:Int):PostInfoData? {
        var postInfoData: PostInfoData?=null
        val api="forum.php?mod=viewthread&mobile=yes&tsdmapp=1&tid=$getTid&page=$page"
        LogUtils.d("api",api)
        val response = HttpUtils.getOfStringResponse(api, classTag)
        if (response.isSuccess) {
            postInfoData = JsonUtils.jsonToBean(response.result.toString(), PostInfoData::class.java)
            if (postInfoData.status==0){
                adapter.setExtcreditsnameBean(postInfoData.extcreditsname)
                if (postInfoData.totalpost!="0"){
                    // Pages are rounded up, so totalpost "45" with tpp 20 gives 2.25 and maxPage
                    // becomes 3; a totalpost of "0" counts as a single page.
                    maxPage=Math.ceil((postInfoData.totalpost.toDouble()/postInfoData.tpp)).toInt()
                }else{
                    maxPage=1
                }
            }else{
                // A failed status is re-parsed as StatusData so the error fields reach the caller
                // through the same return type.
                val errorBean: StatusData = JsonUtils.jsonToBean(response.result.toString(), StatusData::class.java)
                postInfoData=PostInfoData()
                postInfoData.status=errorBean.status
                postInfoData.message=errorBean.message
            }

        }
        return postInfoData
    }
    private val checkJsonSet=HashSet<Int>()
    /**
     * Handles taps on views inside a post row. position indexes adapter.data, so the tapped row
     * must be a post section whose t holds the post.
     */
    private inner class ItemChildClickListener: BaseQuickAdapter.OnItemChildClickListener{
        override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
            if (view!=null){
                val data=(adapter.data[position] as PostViewSection).t
                when(view.id){
                    R.id.author_tv,R.id.avatar_img->{
                        // The author name or avatar opens the author's profile, passing authorid
                        // as "uid".
                        val profileIntent=Intent(this@PostViewActivity,ProfileActivity::class.java)
                        profileIntent.putExtra("uid",data.authorid)
                        startActivity(profileIntent)
                    }
                    R.id.reply_tv->{
                        // A reply targets the post's pid and is labelled with its floor and
                        // author, e.g. "#5 name".
                        showSubmitDialogFragment(data.pid,"#${data.floor} ${data.author}")
                    }

                }
            }
        }
    }

    /**
     * Sticky EventBus payload that asks this screen to open the reply dialog; a null pid means a
     * reply to the thread.
     */
    data class ShowSubmitDialogData(val pid:String?,val authorName:String?)
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun getSubmitDialogData(data:ShowSubmitDialogData){
        showSubmitDialogFragment(data.pid,data.authorName)
        EventBus.getDefault().removeStickyEvent(ShowSubmitDialogData::class.java)
    }
    private fun showSubmitDialogFragment(pid:String?,authorName:String?){
        // Nothing happens unless checkIsLogin passes.
        if (checkIsLogin()){
            // The fake input stays disabled while the dialog is open. It is re-enabled on dismiss,
            // where it also takes back the unsent text as a draft.
            tv_comment_fake_button.isEnabled=false
            val commentDialogFragment=CommentDialogFragment()
            commentDialogFragment.show(fragmentManager,"CommentDialogFragment")
            commentDialogFragment.setDefaultText(tv_comment_fake_button.text.toString())
            commentDialogFragment.setReplyToAuthorName(authorName)
            commentDialogFragment.setDialogFragmentTextCallback(object :CommentDialogFragment.DialogFragmentTextCallback{
                override fun onDismissGetCommentTextTemp(tempText: String?) {
                    tv_comment_fake_button.isEnabled=true
                    tv_comment_fake_button.text=tempText
                }
            })
            // Sending runs two requests in order. The prepare call returns tid, fid, formhash and
            // notice fields that the submit call needs, so submit is tried only after prepare
            // returns status 0.
            commentDialogFragment.setOnSendClickListener { inputText ->
                showProgressDialog("发布中……",false)
                async(UI) {
                    val postModel= PostModel()
                    val prepareNewPostData=bg{
                        postModel.httpPrepareNewPost(getTid,pid,classTag)
                    }.await()
                    if (prepareNewPostData!=null){
                        if (prepareNewPostData.status==0){
                            val submitPostData=bg{
                                postModel.httpSubmitPost(prepareNewPostData.tid,prepareNewPostData.fid,
                                        prepareNewPostData.formhash,inputText,prepareNewPostData.noticeauthor,
                                        prepareNewPostData.noticetrimstr,prepareNewPostData.noticeauthormsg,
                                        pid,classTag)
                            }.await()
                            if (submitPostData != null) {
                                if (submitPostData.status==0){
                                    adapter.isUpFetching()
                                    toastSuccessMsg("回复成功")
                                }else{
                                    toastWarningMsg(submitPostData.message)
                                    // On each failure path the typed text is put back into the
                                    // fake input so it is not lost.
                                    tv_comment_fake_button.text=inputText
                                }
                            }else{
                                toastErrorMsg("发布回复失败了呢……")
                                tv_comment_fake_button.text=inputText
                            }
                        }else{
                            toastWarningMsg(Tools.transformationCodeMsgToWords(prepareNewPostData.message))
                            tv_comment_fake_button.text=inputText
                        }
                    }else{
                        toastErrorMsg("准备数据失败了呢~")
                        tv_comment_fake_button.text=inputText
                    }
                    // Runs after every branch, so the progress dialog closes whatever the outcome.
                    closeProgressDialog()
                }
            }
        }

    }

    /** showPageSwitchDialog */
    private fun showPageSwitchDialog(){
        // Prevents stacking a second page dialog while one is showing; the keyboard is hidden
        // first.
        if (!pageDialog.isShowing){
            KeyboardUtils.hideSoftInput(this)
            val view=LayoutInflater.from(this).inflate(R.layout.dialog_page_switch,
                    RelativeLayout(this),false)
            // The picker spans pages 1 to maxPage, as known from the last loaded response.
            view.page_picker.maxValue=maxPage
            view.page_picker.minValue=1
            view.cancel.setOnClickListener{
                pageDialog.cancel()
            }
            // Choosing a page resets all three counters to it, so later up and down fetches
            // continue from that page. It then scrolls to the top and replaces the list with
            // up-fetch enabled.
            view.ok.setOnClickListener{
                pageDialog.cancel()
                temPage=view.page_picker.value
                upLoadPage=view.page_picker.value
                downLoadPage=view.page_picker.value
                postView_recyclerView.layoutManager!!.scrollToPosition(0)
                loadNewData(temPage,true)
            }
            pageDialog.setView(view)
            pageDialog.setCancelable(true)
            pageDialog.show()
            // The width is applied after show, once the dialog window's attributes are in place.
            val lp=pageDialog.window.attributes
            lp.width=resources.getDimensionPixelSize(R.dimen.page_dialog_width)
            pageDialog.window.attributes=lp
        }
    }



    /**UrlClickAction*/
    private inner class UrlClickAction : PostViewRecyclerAdapter.UrlClickActionListener{
        /**
         * Starts in-app targets that the adapter builds for links inside posts.
         */
        override fun intentActivity(intent: Intent) {
            startActivity(intent)
        }

        /**
         * Other links open in whatever app handles ACTION_VIEW for the URI.
         */
        override fun intentBrowser(uri: Uri) {
            val intent= Intent()
            intent.action=Intent.ACTION_VIEW
            intent.data=uri
            startActivity(intent)
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        checkJsonSet.clear()
        // Cancels any HTTP requests still tagged with this screen's classTag.
        HttpUtils.cancelRequestFromTag(classTag)
    }
}
