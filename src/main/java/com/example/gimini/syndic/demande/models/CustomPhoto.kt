/*
 * Bundles a photo's display name, image view and file path.
 */
package com.example.gimini.syndic.demande.models

import android.widget.ImageView
import java.io.Serializable

data class CustomPhoto(var name: String?, var image: ImageView?, var path: String?) : Serializable
