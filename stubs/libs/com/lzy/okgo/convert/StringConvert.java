// Stand-in for OkGo's string converter (com.lzy.okgo, not served here): the body as text.
package com.lzy.okgo.convert;

public class StringConvert implements Converter<String> {
    public String convertResponse(okhttp3.Response response) throws Throwable {
        return response.body().string();
    }
}
