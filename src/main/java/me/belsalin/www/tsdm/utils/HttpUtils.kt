/*
 * Wraps Fast Android Networking calls to the forum at baseHttp. The blocking methods send string
 * or bitmap requests and return the ANResponse. The callback overloads run those blocking calls on
 * Tools.fixedThreadPool and deliver the outcome on the main thread. Only requests tagged
 * LoginActivity use a client whose cookie jar saves cookies into cookieStore by host; all other
 * requests use the library's default client. Tags also let callers cancel requests.
 */
package me.belsalin.www.tsdm.utils

import android.os.Handler
import android.os.Looper
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANResponse
import com.androidnetworking.common.Priority
import java.util.ArrayList
import java.util.HashMap
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

object HttpUtils {

    // The site's address; the system property "forum.baseHttp" points runs and tests at another server.
    val baseHttp: String = System.getProperty("forum.baseHttp") ?: "https://www.belsalin.me/"

    /**
     * Shared map from host to that host's cookies. Each response to the login client replaces the
     * whole list for its host, and the map has no synchronization.
     */
    val cookieStore = HashMap<String, List<Cookie>>()

    fun postOfStringResponse(api: String, parameterMap: Map<String, String>?, tag: String = "null"): ANResponse<Any> {
        // A new client is built for every login call, but its jar reads and writes the shared
        // cookieStore, so cookies carry over between calls.
        return if (tag == "LoginActivity") {
            val okHttpClient =
                OkHttpClient.Builder().cookieJar(object : CookieJar {
                    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                        cookieStore[url.host()] = cookies
                    }

                    override fun loadForRequest(url: HttpUrl): List<Cookie> {
                        val cookies = cookieStore[url.host()]
                        // A host with no saved cookies gets an empty list, so the request goes out
                        // without cookies.
                        return cookies ?: ArrayList()
                    }
                }).build()

            // executeForString blocks until the reply arrives, so this call belongs off the main
            // thread.
            AndroidNetworking.post(baseHttp + api)
                .setTag(tag)
                .setOkHttpClient(okHttpClient)
                .addBodyParameter(parameterMap)
                .setPriority(Priority.MEDIUM)
                .build()
                .executeForString()
        } else {
            AndroidNetworking.post(baseHttp + api)
                .setTag(tag)
                .addBodyParameter(parameterMap)
                .setPriority(Priority.MEDIUM)
                .build()
                .executeForString()
        }
    }

    fun getOfStringResponse(api: String, tag: String = "null"): ANResponse<Any> {
        return AndroidNetworking.get(baseHttp + api)
            .setTag(tag)
            .setPriority(Priority.HIGH)
            .build()
            .executeForString()
    }

    fun getOfBitmapResponse(api: String, tag: String = "null"): ANResponse<Any> {
        //清除缓存
        AndroidNetworking.evictAllBitmap()
        return AndroidNetworking.get(baseHttp + api)
            .setTag(tag)
            .setPriority(Priority.MEDIUM)
            .build()
            .executeForBitmap()
    }

    interface OnGetHttpCallBack {
        fun onGetSuccess(s: String)
        fun onGetError(error: String?)
    }

    interface OnPostHttpCallBack {
        fun onPostSuccess(s: String)
        fun onPostError(error: String?)
    }

    /**
     * Sends the request on Tools.fixedThreadPool and reports the body or the error on the main thread.
     */
    fun getOfStringResponse(api: String, callBack: OnGetHttpCallBack, tag: String = "null") {
        Tools.fixedThreadPool.execute {
            val response = getOfStringResponse(api, tag)
            Handler(Looper.getMainLooper()).post {
                // On success the result is passed on as its string form; on failure the error's
                // string, or null if there is none, goes to onGetError.
                if (response.isSuccess) callBack.onGetSuccess(response.result.toString())
                else callBack.onGetError(response.error?.toString())
            }
        }
    }

    fun postOfStringResponse(api: String, parameterMap: Map<String, String>?, callBack: OnPostHttpCallBack, tag: String = "null") {
        Tools.fixedThreadPool.execute {
            val response = postOfStringResponse(api, parameterMap, tag)
            Handler(Looper.getMainLooper()).post {
                if (response.isSuccess) callBack.onPostSuccess(response.result.toString())
                else callBack.onPostError(response.error?.toString())
            }
        }
    }

    /**
     * The default tag is the literal text "null", so cancelling that tag stops every request that
     * was sent without an explicit tag.
     */
    fun cancelRequestFromTag(tag: String) =
        AndroidNetworking.cancel(tag)

    fun cancelAllRequest() = AndroidNetworking.cancelAll()


}
