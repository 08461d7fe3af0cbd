/*
 * Builds a Handler for the main UI thread's looper.
 */
package com.tordetro.app.rtmp

import android.os.Handler
import android.os.Looper

internal object MainHandlerFactory : Function0<Handler> {
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
