/*
 * Exercises listening and talking against the in-process recorder. Setup writes a two-second tone
 * into the microphone file before the host starts. The listening test checks the period and size
 * of what reaches the speaker file, and checks that writing stops once audio is turned off. The
 * talking test plays the microphone samples back through the recorder for codec numbers 0, 1 and
 * 2, and allows at most 1% error energy for each. Two further tests check the order of
 * PlayAudioScreen's frame buffer and how AudioData parses payloads.
 */
package com.selnelor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnelor.decoder.AudioDecoder;
import com.selnelor.net.AudioData;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Listen and talk, with the sound card's stand-in playing into SPEAKER_FILE and recording from MICROPHONE_FILE. */
public class AudioJobsTest extends HostTestBase {

	/**
	 * System.getenv returns null when the variable is unset, and new File(null) then throws
	 * NullPointerException while the class initializes.
	 */
	private static final File SPEAKER = new File(System.getenv("SPEAKER_FILE"));
	private static final File MICROPHONE = new File(System.getenv("MICROPHONE_FILE"));

	@BeforeClass
	public static void start() throws Exception {
		// 16000 samples at 8000 Hz is two seconds. The tone is 440 Hz with amplitude 5000, which
		// is about 18.2 samples per period.
		short[] tone = new short[16000];
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (short) (5000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		}
		// Two bytes per sample, little-endian, matching what samples() reads back.
		ByteBuffer bytes = ByteBuffer.allocate(tone.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(tone);
		Files.write(MICROPHONE.toPath(), bytes.array());
		startHost();
	}

	private static short[] samples(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		// An odd trailing byte is dropped by the integer division.
		short[] samples = new short[bytes.length / 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return samples;
	}

	private static boolean decoderRunning() {
		// AudioDecoder is a Thread subclass, so a running decoder is found by scanning the live
		// threads for an instance of it.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof AudioDecoder);
	}

	@Test
	public void listeningPlaysTheRecordersToneUntilTurnedOff() throws Exception {
		SPEAKER.delete();
		int from = dvr.requests().size();
		view().channelManager.audioOnOff(true);
		waitForRequest(from, "cmd=stream_ctrl&.*&audio=1&");
		// More than 16000 bytes means over 8000 samples. That is enough for the loop below, whose
		// highest read is index 7999 + 8 = 8007.
		waitFor("the tone in the speaker file", () -> decoderRunning() && SPEAKER.length() > 16000);
		short[] played = samples(SPEAKER);
		// 1 kHz at 8 kHz: the wave repeats every 8 samples and turns over every 4
		for (int i = 100; i < 8000; i++) {
			assertTrue(Math.abs(played[i] - played[i + 8]) < 300);
			assertTrue(Math.abs(played[i] + played[i + 4]) < 300);
		}
		// At 8 kHz, a 1 kHz wave's peak falls on one of any two adjacent samples near the quarter
		// period. This checks that it exceeds 7000, which is louder than the 5000 tone in the
		// microphone file.
		assertTrue(Math.abs(played[102]) > 7000 || Math.abs(played[101]) > 7000);

		view().channelManager.audioOnOff(false);
		waitFor("the decoder to stop", () -> !decoderRunning());
		// Once the decoder has stopped, the speaker file must not grow over the next second.
		long length = SPEAKER.length();
		Thread.sleep(1000);
		assertEquals(length, SPEAKER.length());
	}

	@Test
	public void aRefusedAudioOnLeavesTheDecoderUnstarted() throws Exception {
		// The finally clears the refusals and turns audio off, so later tests start with the
		// recorder accepting everything and audio off.
		dvr.refused.add("audio");
		try {
			int from = dvr.requests().size();
			view().channelManager.audioOnOff(true);
			waitForRequest(from, "cmd=stream_ctrl&.*&audio=1&");
			Thread.sleep(1000);
			assertTrue(!decoderRunning());
		} finally {
			dvr.refused.clear();
			view().channelManager.audioOnOff(false);
		}
	}

	@Test
	public void talkingWithEachCodecReachesTheRecordersSpeaker() throws Exception {
		short[] spoken = samples(MICROPHONE);
		for (int codec = 0; codec < 3; codec++) {
			File speaker = File.createTempFile("dvr-speaker", ".pcm");
			// Each codec gets its own fresh speaker file, so the length and samples come from that
			// codec alone.
			dvr.speakerFile = speaker;
			MultiView.audioEncoderCodecNumber[0] = codec;
			assertTrue(view().channelManager.startRecordAudio());
			// 8000 bytes is 4000 samples, which covers the 3000 samples compared below.
			waitFor("the recorder to play codec " + codec, () -> speaker.length() >= 8000);
			view().channelManager.stopRecordAudio();
			short[] heard = samples(speaker);
			double error = 0;
			double signal = 0;
			for (int i = 0; i < 3000; i++) {
				error += Math.pow(heard[i] - spoken[i], 2);
				signal += Math.pow(spoken[i], 2);
			}
			// The error energy must stay below 1% of the signal energy, that is, a relative RMS
			// error below 0.1. The message prints that ratio.
			assertTrue("codec " + codec + " error " + Math.sqrt(error / signal), error < signal * 0.01);
			speaker.delete();
		}
		// Puts codec number 0 back for the tests that follow.
		MultiView.audioEncoderCodecNumber[0] = 0;
	}

	private static AudioData frame(int first) {
		AudioData frame = new AudioData();
		frame.realSize = 2;
		frame.audioBuf[0] = (byte) first;
		return frame;
	}

	@Test
	public void theAudioBufferKeepsEveryFrameInOrderAcrossItsWrap() {
		// audioBufferInOut with 1 stores a frame and with 0 takes out the oldest one. It returns
		// false when the take finds the buffer empty.
		PlayAudioScreen buffer = new PlayAudioScreen(0, view().channelManager);
		AudioData read = new AudioData();
		// 99 stores, one take, then two more stores, so the writes run past the buffer's end while
		// 100 frames are held. Reading them must give 1 to 100 in order and then report empty.
		for (int i = 0; i < 99; i++) {
			assertTrue(buffer.audioBufferInOut(1, frame(i)));
		}
		assertTrue(buffer.audioBufferInOut(0, read));
		assertEquals(0, read.audioBuf[0]);
		buffer.audioBufferInOut(1, frame(99));
		buffer.audioBufferInOut(1, frame(100));
		for (int i = 1; i <= 100; i++) {
			assertTrue(buffer.audioBufferInOut(0, read));
			assertEquals((byte) i, read.audioBuf[0]);
		}
		assertFalse(buffer.audioBufferInOut(0, read));
	}

	@Test
	public void recorderAudioKeepsItsPayloadForEveryCodecId() {
		// Two bytes come before the 320 payload bytes. Byte 1 holds the codec id, and the first
		// payload byte, 7, sits at index 2.
		byte[] packet = new byte[2 + 320];
		packet[2] = 7;
		AudioData data = new AudioData();
		packet[1] = (byte) AudioData.AUDIO_HISI;
		data.paraSetBuffer(packet, packet.length);
		assertEquals(AudioData.AUDIO_HISI, data.codec);
		// For AUDIO_HISI, size reports 500 while realSize counts the 320 payload bytes.
		assertEquals(500, data.size);
		assertEquals(320, data.realSize);
		packet[1] = AudioData.AUDIO_P3_G711;
		data = new AudioData();
		data.paraSetBuffer(packet, packet.length);
		assertEquals(320, data.realSize);
		assertEquals(7, data.audioBuf[0]);
		for (int codec : new int[] { AudioData.AUDIO_g726_32, AudioData.AUDIO_g726_40 }) {
			data = new AudioData();
			// rtspSetBuffer takes the buffer, its length and the codec directly, with no leading
			// bytes. So all of {5, 6, 7} is kept and byte 1 is 6.
			data.rtspSetBuffer(new byte[] { 5, 6, 7 }, 3, codec);
			assertEquals(3, data.realSize);
			assertEquals(6, data.audioBuf[1]);
		}
	}
}
