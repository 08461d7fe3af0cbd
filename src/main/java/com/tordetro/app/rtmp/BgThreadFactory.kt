/*
 * Creates and starts the background thread for decoding, returned to whoever needs it.
 */
package com.tordetro.app.rtmp

import android.os.HandlerThread

internal object BgThreadFactory : Function0<HandlerThread> {
    override fun invoke(): HandlerThread {
        // Started at once, so its looper can back a Handler.
        return HandlerThread("ZiRtmpBgDecode").also { it.start() }
    }
}
