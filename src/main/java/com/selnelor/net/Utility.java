/*
 * Reads and writes big-endian whole numbers of 1, 2, 4 or 8 bytes at an offset in a byte array,
 * and reverses the byte order of shorts, ints and longs. Every multi-byte read goes through
 * getNumber and every multi-byte write through putNumber, so they all share one byte order and one
 * bounds behaviour.
 */
package com.selnelor.net;

/**
 * Big-endian reads and writes of numbers in byte buffers, and byte-order swaps for the
 * recorder's little-endian fields.
 */
public class Utility {

	public static byte getByte(byte[] buf, int offset) {
		return buf[offset];
	}

	public static short getShort(byte[] buf, int offset) {
		// The narrowing cast keeps the low 16 bits, so the bytes 0xFF 0xFF read back as -1.
		return (short) getNumber(buf, offset, 2);
	}

	public static int getInt(byte[] buf, int offset) {
		return (int) getNumber(buf, offset, 4);
	}

	public static long getLong(byte[] buf, int offset) {
		return getNumber(buf, offset, 8);
	}

	public static void putByte(byte value, byte[] buf, int offset) {
		buf[offset] = value;
	}

	public static void putShort(short value, byte[] buf, int offset) {
		putNumber(value, buf, offset, 2);
	}

	public static void putInt(int value, byte[] buf, int offset) {
		putNumber(value, buf, offset, 4);
	}

	public static void putLong(long value, byte[] buf, int offset) {
		putNumber(value, buf, offset, 8);
	}

	public static short swapEndian(short value) {
		return Short.reverseBytes(value);
	}

	public static int swapEndian(int value) {
		return Integer.reverseBytes(value);
	}

	public static long swapEndian(long value) {
		return Long.reverseBytes(value);
	}

	/**
	 * Builds the value most significant byte first: for {0x01, 0x02} with size 2 it goes 0x01,
	 * then 0x0102 = 258. The & 0xFF stops a negative byte from sign-extending over the bits
	 * already gathered. There is no bounds check, so offset + size past the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static long getNumber(byte[] buf, int offset, int size) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) | (buf[offset + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Fills from the last byte backwards, each time taking the low 8 bits and then shifting right.
	 * 258 with size 2 becomes {0x01, 0x02}, and any bits above size * 8 are dropped.
	 */
	private static void putNumber(long value, byte[] buf, int offset, int size) {
		for (int i = size - 1; i >= 0; i--) {
			buf[offset + i] = (byte) value;
			value >>= 8;
		}
	}
}
