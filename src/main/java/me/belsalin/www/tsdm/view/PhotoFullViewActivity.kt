/*
 * Shows one image full screen. The URL comes from the "urlStr" extra, and Glide loads it into a
 * zoomable PhotoView, fitted to center. A failure drawable is shown if the load errors. Tapping
 * the image calls finishAfterTransition, which plays any set shared-element return transition
 * before closing.
 */
package me.belsalin.www.tsdm.view

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.chrisbanes.photoview.PhotoView

import me.belsalin.www.tsdm.R

class PhotoFullViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // statusBarColor exists only from API 21, and takes effect only with this flag set.
        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.BLACK
        }
        setContentView(R.layout.activity_photo_full_view)

        val getUrlStr = intent.getStringExtra("urlStr")
        val options = RequestOptions()
                .fitCenter()
                .error(R.drawable.ic_load_image_failure)
        Glide.with(this)
                .load(getUrlStr)
                .apply(options)
                .into(findViewById<PhotoView>(R.id.photo_view))

        findViewById<PhotoView>(R.id.photo_view).setOnClickListener { ActivityCompat.finishAfterTransition(this) }

    }
}
