/*
 * Integer packet-type codes; FrameStart 128 and FrameEnd 64 are single bits.
 */
package com.selnelor.net;

class PACKET_TYPE {
	public static int Unknow = 0;
	public static int ArchiveStart = 1;
	public static int ArchiveEnd = 2;
	public static int FrameStart = 128;
	public static int FrameEnd = 64;
}
