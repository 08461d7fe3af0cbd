/*
 * Stand-in for RootEncoder's OpenGL filters (RootEncoder is not served here). Filters are renderer
 * parts: these keep what is set on them and draw nothing. A filter learns the stream's size when it
 * is added to an OpenGlView; the surface filter then hands its callback a Surface of that size.
 */
package com.pedro.encoder.input.gl.render.filters

import android.graphics.SurfaceTexture
import android.view.Surface

abstract class BaseFilterRender {
  var width = 0
    private set
  var height = 0
    private set

  open fun initGl(width: Int, height: Int) {
    this.width = width
    this.height = height
  }

  open fun release() {}
}

class SurfaceFilterRender(private val callback: (Surface, Int, Int) -> Unit) : BaseFilterRender() {
  private var surfaceTexture: SurfaceTexture? = null
  var surface: Surface? = null
    private set

  override fun initGl(width: Int, height: Int) {
    super.initGl(width, height)
    release()
    val texture = SurfaceTexture(0).also { it.setDefaultBufferSize(width, height) }
    val s = Surface(texture)
    surfaceTexture = texture
    surface = s
    callback(s, width, height)
  }

  override fun release() {
    surface?.release()
    surfaceTexture?.release()
    surface = null
    surfaceTexture = null
  }
}
