// Stand-in for Fast Android Networking's request and its builder (com.androidnetworking, not served
// here): a GET or a form POST run synchronously through OkHttp.
package com.androidnetworking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import java.io.IOException;
import java.util.Map;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private final Builder builder;

    ANRequest(Builder builder) {
        this.builder = builder;
    }

    public static class Builder {
        final String url;
        final boolean post;
        final FormBody.Builder form = new FormBody.Builder();
        Object tag;
        OkHttpClient client;

        Builder(String url, boolean post) {
            this.url = url;
            this.post = post;
        }

        public Builder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The priority is ignored in this stub, unlike Fast Android Networking, which uses it to
         * order requests waiting in its executor.
         */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public Builder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder addBodyParameter(Map<String, String> params) {
            if (params != null) for (Map.Entry<String, String> e : params.entrySet()) form.add(e.getKey(), e.getValue());
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }

    @SuppressWarnings("rawtypes")
    public ANResponse executeForString() {
        return execute(false);
    }

    @SuppressWarnings("rawtypes")
    public ANResponse executeForBitmap() {
        return execute(true);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private ANResponse execute(boolean bitmap) {
        Request.Builder requestBuilder = new Request.Builder().url(builder.url);
        if (builder.post) requestBuilder.post(builder.form.build());
        Call call = (builder.client != null ? builder.client : AndroidNetworking.client).newCall(requestBuilder.build());
        AndroidNetworking.track(builder.tag, call, true);
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) return new ANResponse(null, new ANError("responseFromServerError " + response.code(), null));
            if (!bitmap) return new ANResponse(response.body().string(), null);
            byte[] bytes = response.body().bytes();
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            return new ANResponse(bmp, bmp != null ? null : new ANError("parseError", null));
        } catch (IOException e) {
            return new ANResponse(null, new ANError(call.isCanceled() ? "requestCancelledError" : "connectionError: " + e, e));
        } finally {
            AndroidNetworking.track(builder.tag, call, false);
        }
    }
}
