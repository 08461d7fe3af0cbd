/*
 * Stand-in for RootEncoder's MPEG-TS packet (RootEncoder is not served here): the packet's bytes.
 */
package com.pedro.srt.mpeg2ts

class MpegTsPacket(val buffer: ByteArray)
