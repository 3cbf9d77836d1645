/*
 * Starts the host with viewType=1, so motionrender is the applet's only component. It then checks
 * that a header built by VideoDecoder.initBMPData shows up at the front of view 0's decoded frame,
 * followed by pixel data.
 */
package com.selnelor.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.selnelor.decoder.VideoDecoder;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class MotionViewTest extends HostTestBase {

	@BeforeClass
	public static void start() throws Exception {
		startHost("viewType=1");
	}

	@Test
	public void decodedFramesLandAsBitmaps() throws Exception {
		assertSame(view().motionrender, view().getComponent(0));
		byte[] header = new byte[66];
		new VideoDecoder(screen(0)).initBMPData(header);
		// The first byte becomes 'B' once a frame has been decoded into the buffer.
		waitFor("a bitmap in view 0", () -> screen(0).mVideoDecodedData[0] == 'B');
		byte[] data = screen(0).mVideoDecodedData;
		// 66 header bytes plus 704 * 576 pixels at 2 bytes each: 66 + 811008 = 811074.
		assertEquals(66 + 704 * 576 * 2, data.length);
		assertArrayEquals(header, Arrays.copyOf(data, 66));
		assertEquals(7, (data[67] - data[66]) & 0xFF);
	}
}
