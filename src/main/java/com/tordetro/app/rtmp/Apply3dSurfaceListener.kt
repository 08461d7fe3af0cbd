/*
 * Sets up the 3D mask renderer once it has an output surface. It binds the surface and copies the
 * view's current 3D calibration, helmet and light settings. If the view holds a model URI, it
 * downloads and loads the model on the view's background handler.
 */
package com.tordetro.app.rtmp

import android.view.Surface
import com.tordetro.app.videofx.gl.Zi3dMaskRenderer

internal class Apply3dSurfaceListener(
    private val renderer: Zi3dMaskRenderer,
    private val view: ZiRtmpHostView
) : Function3<Surface, Int, Int, Unit> {
    /**
     * Called with the surface and its size. The surface is bound first, so the calibration and
     * lighting calls below apply to that surface.
     */
    override fun invoke(surf: Surface, width: Int, height: Int) {
        renderer.setRenderSurface(surf, width, height)
        renderer.setCalib3d(
            view.c3dScale, view.c3dOffX, view.c3dOffY, view.c3dOffZ,
            view.c3dRotOffX, view.c3dRotOffY, view.c3dRotOffZ,
            view.c3dBaseRotX, view.c3dBaseRotY, view.c3dBaseRotZ
        )
        renderer.setHelmetMode(view.c3dHelmet)
        renderer.setLightIntensity(view.c3dLight)
        val modelUri = view.maskUri3d
        // A null or blank URI skips the download, so the renderer keeps only the calibration set
        // above.
        if (!modelUri.isNullOrBlank()) {
            view.bgHandler.post {
                // The download runs on the background handler's thread; a null path means no local
                // file, and no model is loaded.
                val localPath = view.download3d(modelUri)
                if (localPath != null) {
                    renderer.loadModel(localPath)
                }
            }
        }
    }
}
