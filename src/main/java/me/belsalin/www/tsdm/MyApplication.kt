/*
 * Sets up process-wide services once, when the application starts: utility logging, an OkHttp
 * client shared through AndroidNetworking, toast styling, LoadSir page states and the default
 * EventBus. Outgoing requests take their cookies from HttpUtils.cookieStore by host, so whatever
 * fills that store decides what is sent. MetaModel data is loaded on a pool thread, so it may not
 * be ready when the first screen appears. Memory callbacks release Glide's in-memory image cache.
 */
package me.belsalin.www.tsdm

import android.app.Application
import android.support.v4.content.ContextCompat

import com.androidnetworking.AndroidNetworking
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.kingja.loadsir.core.LoadSir

import es.dmoral.toasty.Toasty

import java.util.concurrent.TimeUnit

import me.belsalin.www.tsdm.model.MetaModel
import me.belsalin.www.tsdm.utils.HttpUtils
import me.belsalin.www.tsdm.utils.Tools
import me.belsalin.www.tsdm.view.loadViewCallback.EmptyCallback
import me.belsalin.www.tsdm.view.loadViewCallback.ErrorCallback
import me.belsalin.www.tsdm.view.loadViewCallback.LoadingCallback
import me.belsalin.www.tsdm.view.loadViewCallback.TimeoutCallback

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

import org.greenrobot.eventbus.EventBus

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Runs first so the utility library has the application context before anything else uses
        // it.
        Utils.init(this)

        // Turns off LogUtils output for the whole app.
        LogUtils.getConfig().setLogSwitch(false)

        /**
         * 处理cookie
         */
        val cookie: CookieJar = object : CookieJar {
            // Left empty, so Set-Cookie headers from responses are not stored by this jar.
            override fun saveFromResponse(url: HttpUrl?, cookies: MutableList<Cookie>?) {

            }

            override fun loadForRequest(url: HttpUrl?): MutableList<Cookie> {
                // Looks cookies up by the request's host; a null url or a host with no entry gives
                // an empty list, so the request goes out with no cookies.
                return HttpUtils.cookieStore[url?.host()]?.toMutableList() ?: mutableListOf()
            }
        }

        /**
         * 初始化Http框架All
         */
        val okHttpClient = OkHttpClient().newBuilder()
                .cookieJar(cookie)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()

        // Every AndroidNetworking request then uses this client, with its cookie jar, its timeouts
        // and its retry on connection failure.
        AndroidNetworking.initialize(this,okHttpClient)


        /**
         * 配置toasty
         */
        Toasty.Config.getInstance()
                .setSuccessColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setTextSize(14)
                .apply()

        /**
         * 初始化meta，srcHash
         */
        Tools.fixedThreadPool.execute {
            // Runs on Tools.fixedThreadPool, off the main thread, so onCreate does not wait for
            // it.
            val meta = MetaModel()
            meta.geMetaBean()
        }


        /**
         * 初始化loadsir
         */
        LoadSir.beginBuilder()
                .addCallback(ErrorCallback())
                .addCallback(EmptyCallback())
                .addCallback(LoadingCallback())
                .addCallback(TimeoutCallback())
                .setDefaultCallback(LoadingCallback::class.java)
                .commit()

        /**
         * 设置Eventbus索引
         */
        EventBus
                .builder()
                .addIndex(MyEventBusIndex())
                .installDefaultEventBus()
    }

    /**
     * 在确定应用程序的内存多次低之后，呼吁清空您的内存高速缓存。
     */
    override fun onLowMemory() {
        // Clears Glide's memory cache, not its disk cache.
        super.onLowMemory()
        Glide.get(this).clearMemory()
    }

    /**
     * 在确定当前设备的内存使用率低时调用。
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // When the UI is hidden, the whole memory cache is dropped.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Glide.get(this).clearMemory()
        }
        // Runs for every level, so Glide can shrink its caches to suit the level.
        Glide.get(this).trimMemory(level)
    }

}
