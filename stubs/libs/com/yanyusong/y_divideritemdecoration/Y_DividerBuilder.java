// Stand-in for Y_DividerItemDecoration's Y_DividerBuilder (com.yanyusong, not served here).
package com.yanyusong.y_divideritemdecoration;

public class Y_DividerBuilder {
    private Y_Divider bottom = new Y_Divider(false, 0, 0, 0, 0);

    public Y_DividerBuilder setBottomSideLine(boolean visible, int color, float widthDp, float startPaddingDp, float endPaddingDp) {
        bottom = new Y_Divider(visible, color, widthDp, startPaddingDp, endPaddingDp);
        return this;
    }

    public Y_Divider create() {
        return bottom;
    }
}
