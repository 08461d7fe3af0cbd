/*
 * Stand-in for RootEncoder's image overlay filter (RootEncoder is not served here): it keeps the
 * image set on it and draws nothing.
 */
package com.pedro.encoder.input.gl.render.filters.`object`

import android.graphics.Bitmap
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender

class ImageObjectFilterRender : BaseFilterRender() {
  @Volatile var image: Bitmap? = null
    private set

  fun setImage(bitmap: Bitmap?) { image = bitmap }
}
