// Stand-in for OkGo's entry point (com.lzy.okgo, not served here): requests on OkHttp.
package com.lzy.okgo;

import com.lzy.okgo.request.PostRequest;
import okhttp3.OkHttpClient;

public class OkGo {
    public static final OkHttpClient client = new OkHttpClient();

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }
}
