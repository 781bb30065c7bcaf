/*
 * Screen for composing a new forum thread. On creation it disables the send icon and fetches
 * preparation data in the background; that data supplies the formhash and the thread-type names
 * shown in the spinner, and the screen closes if the fetch fails. Text watchers on title and
 * content enable sending only while both are non-blank, and two number-picker dialogs set
 * `readPerm` and `price`. Submitting maps the selected type name back to its typeid, sends
 * everything with the stored formhash, and on success posts a sticky event and closes.
 */
package me.belsalin.www.tsdm.view.forum

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.blankj.utilcode.util.KeyboardUtils
import com.jaredrummler.materialspinner.MaterialSpinner
import com.rengwuxian.materialedittext.MaterialEditText
import com.shawnlin.numberpicker.NumberPicker

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async

import me.belsalin.www.tsdm.R
import me.belsalin.www.tsdm.jsonData.PrepareNewThread
import me.belsalin.www.tsdm.model.PostModel
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.BaseActivity

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.coroutines.experimental.bg

class NewThreadActivity : BaseActivity() {
    /**
     * Forum id from the launching intent, 0 when the extra is absent; lazy because `intent` is not
     * available at construction.
     */
    val getFid by lazy { intent.getIntExtra("fid", 0)}
    val model = PostModel()
    /**
     * Default instance until the preparation request returns status 0; `submitNewThread` reads
     * `formhash` and `typeids` from whatever is stored here at that moment.
     */
    var prepareNewTreadData : PrepareNewThread = PrepareNewThread()
    /**
     * 0 means no restriction is set; only the dialog OK buttons change it, and it is sent
     * unchanged with the submission.
     */
    var readPerm = 0
    var price = 0
    // 弹窗
    private val readPermDialog by lazy { AlertDialog.Builder(this).create() }
    private val priceDialog by lazy { AlertDialog.Builder(this).create() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_thread)
        findViewById<Toolbar>(R.id.activity_toolbar).title = "发新帖"
        displayToolBarBack(findViewById<Toolbar>(R.id.activity_toolbar))

        // 设置发送按钮不可用
        findViewById<ImageView>(R.id.send_img).isEnabled = false
        findViewById<ImageView>(R.id.send_img).setColorFilter( ContextCompat.getColor(this, R.color.iconCover) )

        // Fetched before the listeners are attached, but the coroutine finishes later, so the
        // spinner may still be empty when the user starts typing.
        loadPrepareNewPostData()

        findViewById<ImageView>(R.id.readperm_img).setOnClickListener { showReadPermSwitchDialog() }
        findViewById<ImageView>(R.id.price_img).setOnClickListener { showPriceSwitchDialog() }

        findViewById<ImageView>(R.id.send_img).setOnClickListener { submitNewThread() }
        // 设置 主题标题和内容都不为空时 发送按钮才可用
        findViewById<MaterialEditText>(R.id.title_input).addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {
                    }
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                    // Uses the new text of this field plus the current text of the other;
                    // whitespace counts as blank, so title "abc" with content "   " keeps sending
                    // disabled.
                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        if (p0.isNullOrBlank() || findViewById<MaterialEditText>(R.id.content_input).text.isNullOrBlank()) {
                            findViewById<ImageView>(R.id.send_img).isEnabled = false
                            findViewById<ImageView>(R.id.send_img).setColorFilter( ContextCompat.getColor(this@NewThreadActivity, R.color.iconCover) )
                        }else{
                            findViewById<ImageView>(R.id.send_img).isEnabled = true
                            findViewById<ImageView>(R.id.send_img).isClickable = true
                            findViewById<ImageView>(R.id.send_img).setColorFilter( ContextCompat.getColor(this@NewThreadActivity, R.color.colorAccent) )
                        }
                    }
                }
        )
        findViewById<MaterialEditText>(R.id.content_input).addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {
                    }
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                    // Mirror of the title watcher, so editing either field re-evaluates both
                    // conditions.
                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        if(p0.isNullOrBlank() || findViewById<MaterialEditText>(R.id.title_input).text.isNullOrBlank()) {
                            findViewById<ImageView>(R.id.send_img).isEnabled = false
                            findViewById<ImageView>(R.id.send_img).setColorFilter( ContextCompat.getColor(this@NewThreadActivity, R.color.iconCover) )
                        }else{
                            findViewById<ImageView>(R.id.send_img).isEnabled = true
                            findViewById<ImageView>(R.id.send_img).isClickable = true
                            findViewById<ImageView>(R.id.send_img).setColorFilter( ContextCompat.getColor(this@NewThreadActivity, R.color.colorAccent) )
                        }
                    }
                }
        )
    }

    /**
     * 请求准备发帖数据
     */
    private fun loadPrepareNewPostData() {
        // The network call runs in `bg`, and `await` suspends without blocking the UI thread, so
        // the view updates after it run on the main thread.
        async(UI) {
            val prepareNewTreadTask = bg {
                model.httpPrepareNewThread(getFid.toString(), classTag)
            }
            val prepareNewTreadData = prepareNewTreadTask.await()
            // A null result means the request produced no data; the screen closes after an error
            // toast rather than staying open without a formhash.
            if(prepareNewTreadData != null){
                if(prepareNewTreadData.status == 0){
                    this@NewThreadActivity.prepareNewTreadData = prepareNewTreadData
                    // 准备的下拉菜单内容数组
                    val typeList = ArrayList<String>()
                    // Spinner entries keep the order of `typeids`; submission finds the typeid
                    // again by matching this name.
                    for(typeid in prepareNewTreadData.typeids) {
                        typeList.add(typeid.name)
                    }
                    // 设置下拉菜单内容
                    findViewById<MaterialSpinner>(R.id.type_spinner).setItems(typeList)
                }else{
                    // A non-zero status carries a server message code that is turned into readable
                    // text before the screen closes.
                    toastWarningMsg(Tools.transformationCodeMsgToWords(prepareNewTreadData.message))
                    finish()
                }
            }else{
                toastErrorMsg("获取准备数据出错")
                finish()
            }
        }
    }

    /**
     * 向服务器提交新帖
     */
    private fun submitNewThread(){
        // Shown before the coroutine starts and closed at its end on every branch, including after
        // `finish()` on success.
        showProgressDialog()
        async(UI) {
            //根据主题名获取事先从服务器取下来的 typeid
            var typeID = 0
            // No type list (none offered, or not loaded yet) leaves typeID 0.
            val name = findViewById<MaterialSpinner>(R.id.type_spinner).getItems<String>()?.getOrNull(findViewById<MaterialSpinner>(R.id.type_spinner).selectedIndex)
            // The first type whose name equals the selection wins, so duplicate names resolve to
            // the earlier typeid. For items ["A", "B"] with selectedIndex 1, name is "B" and
            // `typeID` becomes B's typeid.
            for(type in prepareNewTreadData.typeids) {
                if(name == type.name){
                    typeID = type.typeid
                    break
                }
            }
            val submitNewPostTask = bg {
                // Title and content are trimmed before sending, so surrounding whitespace never
                // reaches the server.
                model.httpSubmitNewThread(getFid, prepareNewTreadData.formhash, findViewById<MaterialEditText>(R.id.title_input).text.toString().trim(), findViewById<MaterialEditText>(R.id.content_input).text.toString().trim(), typeID, readPerm, price, classTag)
            }
            val submitNewPostData  = submitNewPostTask.await()
            if(submitNewPostData != null){
                // The sticky post keeps the last event on the bus, so a subscriber that registers
                // after this screen closes still receives the success flag.
                if(submitNewPostData.status == 0) {
                    EventBus.getDefault().postSticky(IsPostNewThreadDataSuccess(true))
                    toastSuccessMsg(Tools.transformationCodeMsgToWords(submitNewPostData.message))
                    finish()
                } else {
                    // On failure the screen stays open with the entered text intact, so the user
                    // can retry.
                    toastWarningMsg(Tools.transformationCodeMsgToWords(submitNewPostData.message))
                }
            }else{
                toastErrorMsg("网络错误，请重试")
            }
            closeProgressDialog()
        }
    }

    /**
     * 设置阅读权限提示窗
     */
    private fun showReadPermSwitchDialog(){
        if(!readPermDialog.isShowing) {
            KeyboardUtils.hideSoftInput(this)
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_readperm_price_switch, RelativeLayout(this), false)
            // Read permission is limited to 0–255.
            dialogView.findViewById<NumberPicker>(R.id.number_picker).maxValue = 255
            dialogView.findViewById<NumberPicker>(R.id.number_picker).minValue = 0
            dialogView.findViewById<TextView>(R.id.title_tv).text = "设置阅读权限"
            dialogView.findViewById<TextView>(R.id.explain_tv).text = "阅读权限低于 $readPerm 的用户无法查看该主题"
            // The explanation follows the picker live, but `readPerm` changes only when OK is
            // pressed.
            dialogView.findViewById<NumberPicker>(R.id.number_picker).setOnValueChangedListener { _, _, newVal ->
                dialogView.findViewById<TextView>(R.id.explain_tv).text = "阅读权限低于 $newVal 的用户无法查看该主题"
            }
            dialogView.findViewById<Button>(R.id.cancel).setOnClickListener { readPermDialog.cancel() }
            // Cancel leaves `readPerm` untouched, while OK stores the picker value after closing
            // the dialog.
            dialogView.findViewById<Button>(R.id.ok).setOnClickListener {
                readPermDialog.cancel()
                readPerm = dialogView.findViewById<NumberPicker>(R.id.number_picker).value
                // 设置按钮 显示选中状态
                if(readPerm != 0) {
                    findViewById<ImageView>(R.id.readperm_img).setBackgroundColor(resources.getColor(R.color.split_line))
                }else {
                    findViewById<ImageView>(R.id.readperm_img).setBackgroundColor(android.graphics.Color.TRANSPARENT)
                }
            }
            readPermDialog.setView(dialogView)
            readPermDialog.setCancelable(true)
            readPermDialog.show()
        }
    }

    /**
     * 设置主题售价提示窗
     */
    private fun showPriceSwitchDialog(){
        if(!priceDialog.isShowing) {
            KeyboardUtils.hideSoftInput(this)
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_readperm_price_switch, RelativeLayout(this), false)
            // Price is limited to 0–65535, a wider range than read permission.
            dialogView.findViewById<NumberPicker>(R.id.number_picker).maxValue = 65535
            dialogView.findViewById<NumberPicker>(R.id.number_picker).minValue = 0
            dialogView.findViewById<TextView>(R.id.title_tv).text = "设置主题售价"
            dialogView.findViewById<TextView>(R.id.explain_tv).text = "查看本帖内容需想楼主支付 $price 天使币"
            dialogView.findViewById<NumberPicker>(R.id.number_picker).setOnValueChangedListener { _, _, newVal ->
                dialogView.findViewById<TextView>(R.id.explain_tv).text = "查看本帖内容需想楼主支付 $newVal 天使币"
            }
            dialogView.findViewById<Button>(R.id.cancel).setOnClickListener { priceDialog.cancel() }
            // Same commit rule as the read-permission dialog: only OK stores the picker value in
            // `price`.
            dialogView.findViewById<Button>(R.id.ok).setOnClickListener {
                priceDialog.cancel()
                price = dialogView.findViewById<NumberPicker>(R.id.number_picker).value
                // 设置按钮 显示选中状态
                if(price != 0) {
                    findViewById<ImageView>(R.id.price_img).setBackgroundColor(resources.getColor(R.color.split_line))
                }else{
                    findViewById<ImageView>(R.id.price_img).setBackgroundColor(android.graphics.Color.TRANSPARENT)
                }
            }
            priceDialog.setView(dialogView)
            priceDialog.setCancelable(true)
            priceDialog.show()
        }
    }

    /**
     * Event payload posted to EventBus after a successful submission.
     */
    data class IsPostNewThreadDataSuccess(val isSuccess : Boolean)
}
