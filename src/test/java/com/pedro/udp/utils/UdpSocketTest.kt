/*
 * Tests UdpSocket over loopback against a plain DatagramSocket bound to a port the system picks.
 * The first test runs a thread that echoes two datagrams, writes two 188-byte MPEG-TS packets, and
 * expects each one back byte for byte. The second test points the socket at a port that never
 * answers. It expects a read to fail with SocketTimeoutException, and not before the timeout has
 * nearly run.
 */
package com.pedro.udp.utils

import com.pedro.common.socket.base.SocketType
import com.pedro.common.socket.base.UdpType
import com.pedro.srt.mpeg2ts.MpegTsPacket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

class UdpSocketTest {
  private val loopback = InetAddress.getByName("127.0.0.1")

  @Test fun writesMpegTsPacketsAndReadsTheEcho() = runBlocking {
    DatagramSocket(0, loopback).use { echo ->
      val echoing = thread {
        // Exactly two round trips, one per write below. If fewer datagrams arrived, receive would
        // block and join() would never return.
        repeat(2) {
          val p = DatagramPacket(ByteArray(2048), 2048)
          echo.receive(p)
          // Returns only the received length to the sender's address, so the echo is the same 188
          // bytes.
          echo.send(DatagramPacket(p.data, p.length, p.socketAddress))
        }
      }
      val socket = UdpSocket(SocketType.JAVA, "127.0.0.1", UdpType.UNICAST, echo.localPort, 2000)
      socket.connect()
      assertTrue(socket.isConnected())
      for (n in 0..1) {
        // Byte k is k*7+n, so the two packets differ in every byte except byte 0, which is set to
        // 0x47, the MPEG-TS sync byte. For example, byte 5 is 35 for n = 0 and 36 for n = 1.
        val packet = ByteArray(188) { (it * 7 + n).toByte() }.also { it[0] = 0x47 }
        assertEquals(188, socket.write(MpegTsPacket(packet)))
        assertArrayEquals(packet, socket.readBuffer())
      }
      echoing.join()
      socket.close()
      assertFalse(socket.isConnected())
    }
  }

  @Test fun aReadWithNothingArrivingEndsAfterTheTimeout() = runBlocking {
    DatagramSocket(0, loopback).use { silent ->
      val socket = UdpSocket(SocketType.JAVA, "127.0.0.1", UdpType.UNICAST, silent.localPort, 300)
      socket.connect()
      val start = System.nanoTime()
      val error = runCatching { socket.readBuffer() }.exceptionOrNull()
      assertTrue(error is SocketTimeoutException)
      // 250 ms is below the 300 ms timeout given above, so small timer differences do not fail the
      // check.
      assertTrue(System.nanoTime() - start >= 250_000_000L)
      socket.close()
    }
  }
}
