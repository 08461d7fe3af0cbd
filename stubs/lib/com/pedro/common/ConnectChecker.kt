/*
 * Stand-in for RootEncoder's connection callbacks (RootEncoder is on JitPack only, not served
 * here): what a stream reports to its owner.
 */
package com.pedro.common

interface ConnectChecker {
  fun onConnectionStarted(url: String)
  fun onConnectionSuccess()
  fun onConnectionFailed(reason: String)
  fun onNewBitrate(bitrate: Long)
  fun onDisconnect()
  fun onAuthError()
  fun onAuthSuccess()
}
