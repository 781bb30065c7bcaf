// Stand-in for OkGo's string callback (com.lzy.okgo, not served here).
package com.lzy.okgo.callback;

public abstract class StringCallback extends AbsCallback<String> {
}
