/*
 * Stand-in for RootEncoder's socket classes (RootEncoder is not served here): a UDP stream socket
 * doing real UDP with java.net, with only the members that com.pedro.udp.utils.UdpSocket calls.
 */
package com.pedro.common.socket.base

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket

enum class SocketType { KTOR, JAVA }

enum class UdpType { UNICAST, MULTICAST, BROADCAST }

abstract class StreamSocket {
  companion object {
    fun createUdpSocket(
      type: SocketType, host: String, port: Int, timeout: Long,
      sourcePort: Int?, receiveSize: Int, udpType: UdpType = UdpType.UNICAST
    ): UdpStreamSocket = UdpStreamSocket(host, port, timeout, sourcePort, receiveSize, udpType)
  }
}

/**
 * connect binds a local socket (to sourcePort when given) and fixes the remote address; multicast
 * joins the host's group and broadcast allows sending to a broadcast address. Reads give one
 * datagram of at most receiveSize bytes and fail once timeout milliseconds pass without one.
 */
class UdpStreamSocket(
  private val host: String, private val port: Int, private val timeout: Long,
  private val sourcePort: Int?, private val receiveSize: Int, private val udpType: UdpType
) : StreamSocket() {

  private var socket: DatagramSocket? = null
  private val address by lazy { InetAddress.getByName(host) }

  suspend fun connect() = withContext(Dispatchers.IO) {
    val s = when (udpType) {
      UdpType.MULTICAST -> MulticastSocket(sourcePort ?: 0).also { it.joinGroup(address) }
      else -> DatagramSocket(sourcePort ?: 0).also { it.broadcast = udpType == UdpType.BROADCAST }
    }
    s.soTimeout = timeout.toInt()
    s.connect(InetSocketAddress(address, port))
    socket = s
  }

  suspend fun close() = withContext(Dispatchers.IO) {
    socket?.let { s ->
      if (udpType == UdpType.MULTICAST) runCatching { (s as MulticastSocket).leaveGroup(address) }
      s.close()
    }
    socket = null
  }

  suspend fun isConnected(): Boolean = socket?.let { it.isConnected && !it.isClosed } ?: false

  fun isReachable(): Boolean = runCatching { address.isReachable(timeout.toInt()) }.getOrDefault(false)

  suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) {
    val s = socket ?: throw IllegalStateException("socket not connected")
    s.send(DatagramPacket(bytes, bytes.size))
  }

  suspend fun read(): ByteArray = withContext(Dispatchers.IO) {
    val s = socket ?: throw IllegalStateException("socket not connected")
    val packet = DatagramPacket(ByteArray(receiveSize), receiveSize)
    s.receive(packet)
    packet.data.copyOf(packet.length)
  }
}
