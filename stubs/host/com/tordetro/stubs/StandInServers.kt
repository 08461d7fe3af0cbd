/*
 * Starts the ntfy and call-API stand-ins on ports of this machine until stopped:
 * StandInServers [ntfyPort] [apiPort] [token].
 */
package com.tordetro.stubs

fun main(args: Array<String>) {
  val ntfy = NtfyStandIn(args.getOrNull(0)?.toInt() ?: 8090)
  val token = args.getOrNull(2) ?: "secret"
  val api = CallApiStandIn(token, args.getOrNull(1)?.toInt() ?: 8091)
  println("ntfy stand-in: ${ntfy.base}  (publish: curl -d TEXT -H 'Title: T' ${ntfy.base.replace("ws", "http")}/TOPIC)")
  println("call-API stand-in: ${api.base}  (token: $token)")
  while (true) {
    val answer = api.nextAnswer(3600) ?: continue
    println("call answer: room=${answer.room} accept=${answer.accept}")
  }
}
