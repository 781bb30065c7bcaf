// Stand-in for Fast Android Networking's entry point (com.androidnetworking, not served here):
// synchronous requests on OkHttp with the client given to initialize, cancelled by tag.
package com.androidnetworking;

import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import okhttp3.Call;
import okhttp3.OkHttpClient;

public class AndroidNetworking {
    static OkHttpClient client = new OkHttpClient();
    static final Map<Object, List<Call>> calls = new HashMap<>();

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder(url, false);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder(url, true);
    }

    // No bitmap cache is kept here: every executeForBitmap fetches afresh.
    public static void evictAllBitmap() {
    }

    public static void cancel(Object tag) {
        synchronized (calls) {
            List<Call> list = calls.get(tag);
            if (list != null) for (Call c : list) c.cancel();
        }
    }

    public static void cancelAll() {
        synchronized (calls) {
            for (List<Call> list : calls.values()) for (Call c : list) c.cancel();
        }
    }

    static void track(Object tag, Call call, boolean add) {
        synchronized (calls) {
            List<Call> list = calls.get(tag);
            if (add) {
                if (list == null) calls.put(tag, list = new ArrayList<>());
                list.add(call);
            } else if (list != null) {
                list.remove(call);
                if (list.isEmpty()) calls.remove(tag);
            }
        }
    }
}
