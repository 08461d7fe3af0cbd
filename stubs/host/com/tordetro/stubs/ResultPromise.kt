/*
 * The JavaScript side of a promise, for the start runner and the tests: React Native's own
 * PromiseImpl builds native maps, so this one keeps the outcome in plain fields.
 */
package com.tordetro.stubs

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ResultPromise : Promise {
  private val done = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var errorCode: String? = null

  /** Waits for the outcome: the resolved value, or an error naming the rejection's code. */
  fun await(seconds: Long = 10): Any? {
    check(done.await(seconds, TimeUnit.SECONDS)) { "promise not settled" }
    errorCode?.let { throw IllegalStateException("rejected: $it") }
    return value
  }

  override fun resolve(value: Any?) { this.value = value; done.countDown() }
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    errorCode = code ?: "E_UNKNOWN"
    done.countDown()
  }
  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, throwable.message, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, throwable.message, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable?.message, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  override fun reject(message: String) = reject(null, message, null, null)
}
