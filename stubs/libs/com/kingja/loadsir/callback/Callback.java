// Stand-in for LoadSir's Callback (com.kingja.loadsir, not served here): a load state whose
// layout id LoadService inflates over the wrapped view.
package com.kingja.loadsir.callback;

import android.view.View;

public abstract class Callback {
    public abstract int onCreateView();

    public interface OnReloadListener {
        void onReload(View v);
    }
}
