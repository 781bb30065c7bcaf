// Stand-in for OkGo's POST request (com.lzy.okgo, not served here): a form, or a multipart body when
// files are added, sent asynchronously through OkHttp with upload progress; callbacks on the main thread.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class PostRequest<T> {
    private static final Handler main = new Handler(Looper.getMainLooper());
    private final String url;
    private final FormBody.Builder form = new FormBody.Builder();
    private final MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
    private boolean hasFile;
    private Object tag;
    private Converter<T> converter;

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostRequest<T> params(String key, String value) {
        form.add(key, value);
        multipart.addFormDataPart(key, value);
        return this;
    }

    public PostRequest<T> params(String key, File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        multipart.addFormDataPart(key, file.getName(),
                RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
        hasFile = true;
        return this;
    }

    public PostRequest<T> converter(Converter<T> converter) {
        this.converter = converter;
        return this;
    }

    public void execute(final AbsCallback<T> callback) {
        final RequestBody body = hasFile ? multipart.build() : form.build();
        RequestBody counted = new RequestBody() {
            public MediaType contentType() {
                return body.contentType();
            }

            public long contentLength() throws IOException {
                return body.contentLength();
            }

            public void writeTo(BufferedSink sink) throws IOException {
                final Progress progress = new Progress();
                progress.totalSize = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long last;

                    public void write(Buffer source, long count) throws IOException {
                        super.write(source, count);
                        progress.currentSize += count;
                        long now = System.currentTimeMillis();
                        if (now - last < 100 && progress.currentSize < progress.totalSize) return;
                        last = now;
                        final Progress p = new Progress();
                        p.currentSize = progress.currentSize;
                        p.totalSize = progress.totalSize;
                        p.fraction = p.totalSize > 0 ? (float) p.currentSize / p.totalSize : 0f;
                        main.post(() -> callback.uploadProgress(p));
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
        Request request = new Request.Builder().url(url).tag(tag).post(counted).build();
        OkGo.client.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(new Response<T>(null)));
            }

            public void onResponse(Call call, okhttp3.Response r) {
                T result = null;
                try {
                    // If no converter was set, this call throws and the body stays null, whereas
                    // OkGo uses the callback itself as the converter.
                    result = converter.convertResponse(r);
                } catch (Throwable ignored) {
                }
                final Response<T> response = new Response<>(result);
                boolean ok = r.isSuccessful();
                r.close();
                main.post(() -> {
                    if (ok) callback.onSuccess(response); else callback.onError(response);
                });
            }
        });
    }
}
