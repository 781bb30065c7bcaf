// Stand-in for OkGo's response converter (com.lzy.okgo, not served here).
package com.lzy.okgo.convert;

public interface Converter<T> {
    T convertResponse(okhttp3.Response response) throws Throwable;
}
