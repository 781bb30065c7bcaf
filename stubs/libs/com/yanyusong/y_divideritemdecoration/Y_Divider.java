// Stand-in for Y_DividerItemDecoration's Y_Divider (com.yanyusong, not served here): one item's
// bottom line (visible, colour, width and paddings in dp).
package com.yanyusong.y_divideritemdecoration;

public class Y_Divider {
    final boolean visible;
    final int color;
    final float widthDp, startPaddingDp, endPaddingDp;

    Y_Divider(boolean visible, int color, float widthDp, float startPaddingDp, float endPaddingDp) {
        this.visible = visible;
        this.color = color;
        this.widthDp = widthDp;
        this.startPaddingDp = startPaddingDp;
        this.endPaddingDp = endPaddingDp;
    }
}
