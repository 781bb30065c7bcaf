// Stand-in for BottomNavigationViewEx (com.ittianyu.bottomnavigationviewex, not served here): the
// design BottomNavigationView with its shifting modes, label text sizes and icon visibility set.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * These setters return void in this stub, while the library's versions return the
 * BottomNavigationViewEx itself so that calls can be chained.
 */
public class BottomNavigationViewEx extends BottomNavigationView {
    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_AUTO : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    public void setSmallTextSize(float sp) {
        for (ViewGroup item : items()) labels(item).get(0).setTextSize(sp);
    }

    public void setLargeTextSize(float sp) {
        for (ViewGroup item : items()) labels(item).get(1).setTextSize(sp);
    }

    public void setIconVisibility(boolean visible) {
        for (ViewGroup item : items()) {
            for (int i = 0; i < item.getChildCount(); i++) {
                View v = item.getChildAt(i);
                if (v instanceof ImageView) v.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    // The menu view is the first child; each of its children is one item.
    private List<ViewGroup> items() {
        List<ViewGroup> items = new ArrayList<>();
        ViewGroup menuView = (ViewGroup) getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) items.add((ViewGroup) menuView.getChildAt(i));
        return items;
    }

    // An item's labels in layout order: small, then large.
    private static List<TextView> labels(ViewGroup group) {
        List<TextView> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView) found.add((TextView) v);
            else if (v instanceof ViewGroup) found.addAll(labels((ViewGroup) v));
        }
        return found;
    }
}
