/*
 * Talking must fail at once with startRecordAudio returning false. Listening must still start the
 * AudioDecoder thread, keep it running, and stop it when audio is turned off.
 */
package com.selnelor.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnelor.decoder.AudioDecoder;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs without the sound card's stand-in: ALSA has no device at all. */
public class NoSoundDeviceTest extends HostTestBase {

	@BeforeClass
	public static void start() throws Exception {
		startHost();
	}

	@Test
	public void talkingWithoutASoundDeviceFails() {
		assertFalse(view().channelManager.startRecordAudio());
	}

	private static boolean decoderRunning() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof AudioDecoder);
	}

	@Test
	public void listeningWithoutASoundDeviceKeepsTheDecoderGoing() throws Exception {
		int from = dvr.requests().size();
		view().channelManager.audioOnOff(true);
		waitForRequest(from, "cmd=stream_ctrl&.*&audio=1&");
		waitFor("the decoder", NoSoundDeviceTest::decoderRunning);
		// Waiting 1.5 seconds before checking again shows that the decoder keeps running with no
		// output device, rather than ending soon after it starts.
		Thread.sleep(1500);
		assertTrue(decoderRunning());
		view().channelManager.audioOnOff(false);
		waitFor("the decoder to stop", () -> !decoderRunning());
	}
}
