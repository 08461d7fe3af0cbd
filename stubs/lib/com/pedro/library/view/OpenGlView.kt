/*
 * Stand-in for RootEncoder's camera preview view (RootEncoder is not served here): a SurfaceView
 * that holds the stream's filters in order; it renders nothing.
 */
package com.pedro.library.view

import android.content.Context
import android.view.SurfaceView
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import java.util.concurrent.CopyOnWriteArrayList

class OpenGlView(context: Context) : SurfaceView(context) {
  val filters = CopyOnWriteArrayList<BaseFilterRender>()
  private var encoderWidth = 0
  private var encoderHeight = 0

  fun setEncoderSize(width: Int, height: Int) {
    encoderWidth = width
    encoderHeight = height
  }

  fun addFilter(filter: BaseFilterRender) {
    filters.add(filter)
    filter.initGl(encoderWidth, encoderHeight)
  }

  fun removeFilter(filter: BaseFilterRender) {
    if (filters.remove(filter)) filter.release()
  }
}
