package com.example.gimini.mixte.photo.controllers

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.example.gimini.R
import com.example.gimini.utility.IntentName

/**
 * Shows one photo full screen. The extra PHOTO_BITMAP holds the absolute path of the photo file.
 * The ImageView carries the transition name "image" used by the callers' shared-element animation.
 */
class PhotoFullScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_full_screen)

        val imageView = findViewById<ImageView>(R.id.photo_full_screen_image)
        val path = intent.getStringExtra(IntentName.PHOTO_BITMAP)
        if (path != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(path))
        }
        imageView.setOnClickListener { supportFinishAfterTransition() }
    }
}
