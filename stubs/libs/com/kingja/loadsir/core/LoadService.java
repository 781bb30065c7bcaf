// Stand-in for LoadSir's LoadService (com.kingja.loadsir, not served here): puts the target view in
// a FrameLayout at its place in the parent; showCallback() shows that state's layout instead of the
// target (a tap on it calls the reload listener), showSuccess() shows the target again.
package com.kingja.loadsir.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kingja.loadsir.callback.Callback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadService<T> {
    private final List<Callback> callbacks;
    private final View target;
    private final Callback.OnReloadListener listener;
    private final FrameLayout layout;
    private final Map<Class<?>, View> views = new HashMap<>();

    LoadService(List<Callback> callbacks, Class<? extends Callback> defaultCallback, View target, Callback.OnReloadListener listener) {
        this.callbacks = callbacks;
        this.target = target;
        this.listener = listener;
        layout = new FrameLayout(target.getContext());
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            parent.removeView(target);
            parent.addView(layout, index, lp);
        }
        layout.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (defaultCallback != null) showCallback(defaultCallback);
    }

    private View view(Class<? extends Callback> cls) {
        View v = views.get(cls);
        if (v != null) return v;
        for (Callback c : callbacks) {
            if (c.getClass() != cls) continue;
            v = LayoutInflater.from(layout.getContext()).inflate(c.onCreateView(), layout, false);
            // A tap always reaches the reload listener here, whereas LoadSir first calls the
            // Callback's onReloadEvent, which can consume the tap.
            v.setOnClickListener(x -> {
                if (listener != null) listener.onReload(x);
            });
            v.setVisibility(View.GONE);
            layout.addView(v);
            views.put(cls, v);
            return v;
        }
        throw new IllegalArgumentException(cls.getName() + " was not added to LoadSir");
    }

    /**
     * Visibility changes run on the calling thread in this stub, while LoadSir posts them to the
     * main thread when it is called from another thread.
     */
    public void showCallback(Class<? extends Callback> cls) {
        View shown = view(cls);
        for (View v : views.values()) v.setVisibility(v == shown ? View.VISIBLE : View.GONE);
        target.setVisibility(View.INVISIBLE);
    }

    public void showSuccess() {
        for (View v : views.values()) v.setVisibility(View.GONE);
        target.setVisibility(View.VISIBLE);
    }

    public void setCallBack(Class<? extends Callback> cls, Transport transport) {
        transport.order(layout.getContext(), view(cls));
    }
}
