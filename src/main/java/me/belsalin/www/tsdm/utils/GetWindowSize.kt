/*
 * Reads the default display's size in pixels once, in the constructor, into width and height;
 * later changes such as rotation are not picked up.
 */
package me.belsalin.www.tsdm.utils

import android.graphics.Point
import android.view.WindowManager

class GetWindowSize(private val wm: WindowManager) {
    var width: Int = 0
        private set
    var height: Int = 0
        private set

    init {
        getSize()
    }

    private fun getSize() {
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        width = size.x
        height = size.y
    }

}
