// Stand-in for Y_DividerItemDecoration (com.yanyusong, not served here): leaves room below each item
// for the line getDivider(position) gives and draws it (dp to px).
package com.yanyusong.y_divideritemdecoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class Y_DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final float density;
    private final Paint paint = new Paint();

    public Y_DividerItemDecoration(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public abstract Y_Divider getDivider(int itemPosition);

    private Y_Divider divider(View child) {
        return getDivider(((RecyclerView.LayoutParams) child.getLayoutParams()).getViewLayoutPosition());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Y_Divider d = divider(view);
        outRect.set(0, 0, 0, d.visible ? Math.round(d.widthDp * density) : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            Y_Divider d = divider(child);
            if (!d.visible) continue;
            paint.setColor(d.color);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            float top = child.getBottom() + lp.bottomMargin + child.getTranslationY();
            c.drawRect(child.getLeft() + d.startPaddingDp * density, top,
                    child.getRight() - d.endPaddingDp * density, top + Math.round(d.widthDp * density), paint);
        }
    }
}
