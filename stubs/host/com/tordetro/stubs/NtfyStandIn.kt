/*
 * Stand-in for an ntfy server (the app's push server can't be had here), on okhttp's
 * MockWebServer. A subscriber opens a WebSocket at /{topic}/ws and gets an `open` event; each
 * publish, an HTTP POST to /{topic} with the message as its body and optional Title, Click and
 * Icon headers, goes to that topic's open subscribers as a `message` event in JSON, with its own
 * id, and is answered with the same JSON.
 */
package com.tordetro.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class NtfyStandIn(port: Int = 0) : AutoCloseable {
  private var server = MockWebServer()
  private val subscribers = ConcurrentHashMap<String, CopyOnWriteArrayList<WebSocket>>()
  private val nextId = AtomicLong(1)

  /** The base the push service takes, such as ws://127.0.0.1:PORT. */
  val base: String

  private val dispatcher = object : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
      val path = request.requestUrl?.encodedPath.orEmpty().trim('/').split('/')
      return when {
        path.size == 2 && path[1] == "ws" -> subscribe(path[0])
        path.size == 1 && path[0].isNotEmpty() && request.method == "POST" -> publish(path[0], request)
        else -> MockResponse().setResponseCode(404)
      }
    }
  }

  init {
    server.dispatcher = dispatcher
    // A port given explicitly is bound with address reuse, which restart needs.
    server.start(if (port != 0) port else ServerSocket(0).use { it.localPort })
    base = "ws://${server.hostName}:${server.port}"
  }

  /** How many subscribers the topic has open now. */
  fun subscriberCount(topic: String) = subscribers[topic]?.size ?: 0

  /** Restarts on the same port, dropping every open connection as a server going away does. */
  fun restart() {
    val port = server.port
    server.shutdown()
    subscribers.clear()
    server = MockWebServer().also { it.dispatcher = dispatcher; it.start(port) }
  }

  /** Closes every subscription cleanly, with a close frame, as a server shutting down in order does. */
  fun closeAll() = subscribers.values.forEach { list -> list.forEach { it.close(1001, "going away") }; list.clear() }

  private fun subscribe(topic: String) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
      subscribers.getOrPut(topic) { CopyOnWriteArrayList() }.add(webSocket)
      webSocket.send(event("open", topic).toString())
    }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      subscribers[topic]?.remove(webSocket)
      webSocket.close(1000, null)
    }
    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { subscribers[topic]?.remove(webSocket) }
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { subscribers[topic]?.remove(webSocket) }
  })

  private fun publish(topic: String, request: RecordedRequest): MockResponse {
    val message = event("message", topic).put("message", request.body.readUtf8())
    for ((header, key) in listOf("Title" to "title", "Click" to "click", "Icon" to "icon")) {
      request.getHeader(header)?.let { message.put(key, it) }
    }
    val json = message.toString()
    subscribers[topic]?.forEach { it.send(json) }
    return MockResponse().setHeader("Content-Type", "application/json").setBody(json)
  }

  private fun event(name: String, topic: String) = JSONObject()
    .put("id", "m" + nextId.getAndIncrement())
    .put("time", System.currentTimeMillis() / 1000)
    .put("event", name)
    .put("topic", topic)

  override fun close() = server.shutdown()
}
