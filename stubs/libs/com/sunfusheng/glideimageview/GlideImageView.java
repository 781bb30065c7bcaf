// Stand-in for GlideImageView (com.sunfusheng.glideimageview, not served here): an ImageView that
// loads a url through Glide.
package com.sunfusheng.glideimageview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class GlideImageView extends AppCompatImageView {
    public GlideImageView(Context context) {
        super(context);
    }

    public GlideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadCircleImage(String url, int placeholderResId) {
        Glide.with(this).load(url)
                .apply(RequestOptions.circleCropTransform().placeholder(placeholderResId).error(placeholderResId))
                .into(this);
    }
}
