package com.selnelor.encoder;

import java.io.InputStream;

/**
 * A bounded byte queue between the capture thread, which adds and waits for room when full, and
 * the sender threads, which read the queued bytes in order through getInputStream().
 */
public class ByteArrayQueue {

	private final byte[] buffer;
	private int head = 0;
	private int count = 0;

	public ByteArrayQueue(int capacity) {
		buffer = new byte[capacity];
	}

	public synchronized void add(byte[] data, int off, int len) {
		for (int i = 0; i < len; i++) {
			// Waits byte by byte while the buffer is full; the notifyAll in read wakes it when
			// room is freed.
			while (count == buffer.length) {
				try {
					wait();
				} catch (InterruptedException e) {
					// On interrupt the flag is set again and the rest of data is dropped, while
					// bytes already queued stay.
					Thread.currentThread().interrupt();
					return;
				}
			}
			// The write slot is head plus count, wrapped: capacity 8, head 6 and count 3 give slot
			// 1.
			buffer[(head + count) % buffer.length] = data[off + i];
			count++;
		}
	}

	public synchronized int length() {
		return count;
	}

	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() {
				byte[] one = new byte[1];
				return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				synchronized (ByteArrayQueue.this) {
					// Never waits: with nothing queued it returns 0, and read() then gives -1.
					int n = Math.min(len, count);
					for (int i = 0; i < n; i++) {
						b[off + i] = buffer[head];
						head = (head + 1) % buffer.length;
					}
					count -= n;
					// Wakes an add that is waiting for room.
					ByteArrayQueue.this.notifyAll();
					return n;
				}
			}
		};
	}
}
