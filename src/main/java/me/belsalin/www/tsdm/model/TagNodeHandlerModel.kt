/*
 * Defines an htmlspanner tag handler that turns a tag's "code" attribute into readable text via
 * Tools.transformationCodeMsgToWords. It appends that text to the span builder and pushes a null
 * span over it.
 */
package me.belsalin.www.tsdm.model

import android.text.SpannableStringBuilder
import com.blankj.utilcode.util.LogUtils
import com.lewish.start.htmlspanner.SpanStack
import com.lewish.start.htmlspanner.TagNodeHandler
import me.belsalin.www.tsdm.utils.Tools
import org.htmlcleaner.TagNode

//解析HTML标签用的类
object TagNodeHandlerModel {

    class TagNodeContentInfo : TagNodeHandler() {
        /**
         * @param node         当前节点
         * @param builder      SpannableStringBuilder
         * @param start        标签开始的地方
         * @param end          标签结束的地方
         * @param spanStack
         */
        override fun handleTagNode(node: TagNode?, builder: SpannableStringBuilder?,
                                   start: Int, end: Int, spanStack: SpanStack?) {
            val attrib = node?.getAttributeByName("code")
            // A node without a "code" attribute, or a null builder, adds nothing to the output.
            if (attrib != null && builder != null) {
                builder.append(Tools.transformationCodeMsgToWords(attrib))
                LogUtils.d(attrib)

                //与上面追加的文字相对应
                spanStack?.pushSpan(null, builder.length - 1, builder.length)
            }
        }
    }

}
