package com.selnelor.view;

import static org.junit.Assert.assertFalse;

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
}
