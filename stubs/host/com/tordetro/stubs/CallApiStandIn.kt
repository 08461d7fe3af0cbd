/*
 * Stand-in for the app's call API (its server can't be had here), on okhttp's MockWebServer.
 * POST /live/ApiVideoCall.php?action=answer_call with `Authorization: Bearer <token>` and a JSON
 * body {room, accept}: a token other than the one it was started with gets 401; an accepted
 * answer is kept for whoever asks and answered with {"ok":true}.
 */
package com.tordetro.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class CallApiStandIn(private val token: String, port: Int = 0) : AutoCloseable {
  data class Answer(val room: String, val accept: Boolean)

  private val server = MockWebServer()
  private val answers = LinkedBlockingQueue<Answer>()

  /** The API base that setCallAuth takes, such as http://127.0.0.1:PORT. */
  val base: String

  init {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        if (request.method != "POST" || url?.encodedPath != "/live/ApiVideoCall.php" ||
          url.queryParameter("action") != "answer_call") return MockResponse().setResponseCode(404)
        if (request.getHeader("Authorization") != "Bearer $token") return MockResponse().setResponseCode(401)
        val body = try { JSONObject(request.body.readUtf8()) } catch (_: Exception) { null }
          ?: return MockResponse().setResponseCode(400)
        answers.add(Answer(body.optString("room"), body.optBoolean("accept")))
        return MockResponse().setHeader("Content-Type", "application/json").setBody("{\"ok\":true}")
      }
    }
    server.start(port)
    base = "http://${server.hostName}:${server.port}"
  }

  /** The next accepted answer, waiting up to the given seconds; null if none came. */
  fun nextAnswer(seconds: Long = 10): Answer? = answers.poll(seconds, TimeUnit.SECONDS)

  override fun close() = server.shutdown()
}
