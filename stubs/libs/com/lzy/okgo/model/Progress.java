// Stand-in for OkGo's upload progress (com.lzy.okgo, not served here).
package com.lzy.okgo.model;

public class Progress {
    public float fraction;
    public long currentSize;
    public long totalSize;
}
