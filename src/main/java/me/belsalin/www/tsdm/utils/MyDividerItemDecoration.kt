/*
 * Gives every list item the same bottom divider line in the split_line color. The constructor sets
 * the line width and the start and end padding. getDivider ignores the item position, so no item
 * is styled differently.
 */
package me.belsalin.www.tsdm.utils

import android.content.Context
import android.support.v4.content.ContextCompat
import com.yanyusong.y_divideritemdecoration.Y_Divider
import com.yanyusong.y_divideritemdecoration.Y_DividerBuilder
import com.yanyusong.y_divideritemdecoration.Y_DividerItemDecoration
import me.belsalin.www.tsdm.R

class MyDividerItemDecoration(val context: Context, private val widthDp: Float, private val startPaddingDp: Float, private val endPaddingDp: Float) : Y_DividerItemDecoration(context) {
    override fun getDivider(itemPosition: Int): Y_Divider {
        return Y_DividerBuilder().setBottomSideLine(true, ContextCompat.getColor(context, R.color.split_line), widthDp, startPaddingDp, endPaddingDp)
            .create()
    }

}
