/*
 * Wraps one UDP stream socket, built once at construction from the given type, host, port, timeout
 * and UDP mode, and passes connect, close, status checks, reads and writes through to it.
 */
package com.pedro.udp.utils

import com.pedro.common.socket.base.SocketType
import com.pedro.common.socket.base.StreamSocket
import com.pedro.common.socket.base.UdpStreamSocket
import com.pedro.common.socket.base.UdpType
import com.pedro.srt.mpeg2ts.MpegTsPacket

class UdpSocket(type: SocketType, host: String, udpType: UdpType, port: Int, timeout: Long) {

  private val socket: UdpStreamSocket = StreamSocket
    .createUdpSocket(
      type,
      host,
      port,
      timeout,
      null,
      188,
      udpType
    )

  suspend fun connect() {
    socket.connect()
  }

  suspend fun close() {
    socket.close()
  }

  suspend fun isConnected(): Boolean = socket.isConnected()

  fun isReachable(): Boolean = socket.isReachable()

  /**
   * Returns the buffer length rather than a count from the socket, so the result is the size
   * handed to write, not a confirmed number of bytes sent.
   */
  suspend fun write(mpegTsPacket: MpegTsPacket): Int {
    val packet = mpegTsPacket.buffer
    socket.write(packet)
    return packet.size
  }

  suspend fun readBuffer(): ByteArray {
    return socket.read()
  }
}
