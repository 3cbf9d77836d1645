/*
 * Plays a channel's audio on its own thread: it polls the channel manager for audio packets,
 * decodes them through a native routine into 16-bit mono PCM, and writes the result to a Java
 * Sound output line. startDecoder sets the run flag and starts the thread. stopDecoder clears the
 * flag, after which the thread flushes and closes the line and drops its references. The output
 * line is opened once, from the codec of the first packet received. Each later packet is decoded
 * by its own codec into that same line.
 */
package com.selnelor.decoder;

import com.selnelor.net.AudioData;
import com.selnelor.view.ChannelManager;
import com.selnelor.view.MultiView;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class AudioDecoder extends Thread implements Runnable {
	/*************************************************************************
	 * TAG
	 ****************************************************/
	private static final String TAG = "appletAudioDecoder";
	/*************************************************************************
	 * __FLAG__ true--run false--quit
	 ***************************************/
	private volatile boolean mRun = false;
	/**
	 * Cleared by run when the first packet arrives, so setupTrack is called only once for the life
	 * of the thread.
	 */
	private boolean firstRun = true;
	/**************************************************************************
	 * CHANNELMANAGER
	 **************************************************/
	private ChannelManager mChannelManager = null;
	private AudioData audioData = new AudioData();
	/**
	 * Output buffer for the native decoder. The ADPCM branch writes 642 bytes from it per chunk,
	 * the NVR G.711 branch 640, and the other G.711 branch size * 2.
	 */
	protected byte[] mAudioFrame = new byte[6000];
	/**
	 * Holds one fixed-size slice of the packet for each native call: 164 bytes here, 320 in the
	 * G.711 buffer below.
	 */
	private byte[] m_adpcmBuf = new byte[164];
	private byte[] m_g711Buf = new byte[320];

	private MultiView mMultiView = null;
	private AudioFormat audioFormat;
	private DataLine.Info info;
	private SourceDataLine soundLine;
	private Clip clip;

	static {
		System.out.println("audio load00000");
		try {

			// Loads the native decoder library with elevated privileges. The inner catch sees only
			// Exceptions, so an UnsatisfiedLinkError passes out of doPrivileged to the outer
			// catch. Either way the class still loads, and nativeDecodeAudio then throws
			// UnsatisfiedLinkError when first called.
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					try {
						System.loadLibrary(MultiView.realLibraryName);
					} catch (Exception e) {
						System.out.println("Unable to load My dll");
					}
					return null;
				}
			});

		} catch (UnsatisfiedLinkError ex) {
			System.out.println("load audio GG");
		}

	}

	public AudioDecoder(MultiView _multiview) {
		this.mMultiView = _multiview;
		// The view's channel manager is the packet source that run polls.
		mChannelManager = mMultiView.channelManager;
	}

	public void startDecoder() {
		System.out.println("appletAudioDecoder audio startDecoder");
		mRun = true;
		// mRun is set before start so the loop condition already holds when the new thread begins.
		this.start();
	}

	// the decoder thread closes its own line when its loop ends
	public void stopDecoder() {

		mRun = false;

	}

	public void run() {
		while (!Thread.currentThread().isInterrupted() && mRun) {
			// A true result means a packet has been placed in audioData. On false the thread
			// sleeps 10 ms rather than spinning.
			if (mChannelManager.audioBufferInOut(0, audioData) == false) {

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Restoring the interrupt flag ends the loop at its next condition check.
					Thread.currentThread().interrupt();
				}
			} else {
				if (firstRun) {
					firstRun = false;
					setupTrack();
				}
				// without an output line the audio is dropped
				if (soundLine != null) {
					decodeAudioData();
				}

			}
		}

		// Reached once the flag is cleared or the thread is interrupted. Flushing before stop
		// discards queued audio instead of playing it out.
		if (soundLine != null) {
			soundLine.flush();
			soundLine.stop();
			soundLine.close();
		}

		mChannelManager = null;
		audioData = null;
		mAudioFrame = null;
		m_adpcmBuf = null;

		mMultiView = null;

		System.gc();
		Runtime.getRuntime().gc();

	}

	private void decodeAudioData() {

		switch (audioData.codec) {

		case AudioData.AUDIO_P3_ADPCM:
		case AudioData.AUDIO_P3_ADPCM2:
		case AudioData.AUDIO_G723:
		case AudioData.AUDIO_ADPCM:
		case AudioData.AUDIO_ADPCM2:
			int offset = 0;
			// Decodes only whole 164-byte chunks. With realSize 500 the chunks start at offsets 0,
			// 164 and 328, and the last 8 bytes are not decoded.
			for (int templength = audioData.realSize; templength >= 164; templength -= 164) {

				System.arraycopy(audioData.audioBuf, offset, m_adpcmBuf, 0, 164);
				int consumed = nativeDecodeAudio(m_adpcmBuf, audioData.balign, mAudioFrame, audioData.codec,
						audioData.size);
				System.out.println("nativeDecodeAudio done consumed = " + consumed);
				if (consumed > 0) {
					// Each chunk the native call accepts yields a fixed 642 bytes of PCM.
					soundLine.write(mAudioFrame, 0, 642);
				}
				offset += 164;
			}

			break;
		case AudioData.AUDIO_P3_NVRG711:
		case AudioData.AUDIO_NVRG711:

			int g711Offset = 0;
			int g711Length = audioData.realSize;

			System.out.println("g711Length = " + g711Length);
			// Uses the same chunking with 320 bytes in and 640 bytes out. A realSize of 1000 gives
			// three chunks and leaves 40 bytes undecoded.
			for (; g711Length >= 320; g711Length -= 320) {
				System.arraycopy(audioData.audioBuf, g711Offset, m_g711Buf, 0, 320);

				int consumed = nativeDecodeAudio(m_g711Buf, audioData.balign, mAudioFrame, audioData.codec,
						audioData.size);
				if (consumed > 0) {
					soundLine.write(mAudioFrame, 0, 640);
				}
				g711Offset += 320;
			}
			break;
		case AudioData.AUDIO_G711:
		case AudioData.AUDIO_G711ALAW:
		case AudioData.AUDIO_G711RTSP:
			System.out.println("default audioData.size = " + audioData.size);
			// These codecs decode the whole packet in one call. The output, audioData.size * 2
			// bytes, is written only when the device reports itself as a DVR. For other devices
			// the decoded audio is not played.
			int consumed = nativeDecodeAudio(audioData.audioBuf, audioData.balign, mAudioFrame, audioData.codec,
					audioData.size);
			if (consumed > 0) {
				if (mMultiView.deviceInfo.isDVR()) {
					soundLine.write(mAudioFrame, 0, audioData.size * 2);
				}
			}

			break;
		default:
			break;
		}
	}

	/*************************************************************************
	 * opens and starts the output line for the current codec
	 ***********************************************/
	private boolean setupTrack() {
		System.out.println("audioData.codec = " + audioData.codec);
		switch (audioData.codec) {

		case AudioData.AUDIO_P3_ADPCM:
		case AudioData.AUDIO_P3_ADPCM2:
		case AudioData.AUDIO_G723:
		case AudioData.AUDIO_ADPCM:
		case AudioData.AUDIO_ADPCM2:
			// The ADPCM-family codecs get an 8 kHz, 16-bit, signed, little-endian mono line whose
			// buffer size is 642 bytes, the amount written per decoded chunk.
			int channels = 1;
			int sampleSizeInBits = 16;
			boolean bigEndian = false;
			boolean signed = true;

			audioFormat = new AudioFormat(8000.0F, sampleSizeInBits, channels, signed, bigEndian);
			info = new DataLine.Info(SourceDataLine.class, audioFormat, 642);
			try {
				// If no line is available or the format is refused, the exception is printed and
				// soundLine stays null. Because firstRun is already false, run then drops all
				// audio for the rest of the thread.
				soundLine = (SourceDataLine) AudioSystem.getLine(info);
				soundLine.open(audioFormat);
			} catch (LineUnavailableException | IllegalArgumentException e1) {
				e1.printStackTrace();
			}

			break;
		case AudioData.AUDIO_P3_NVRG711:
		case AudioData.AUDIO_NVRG711:
			System.out.println("audioData.protocol = " + audioData.protocol);
			// getFormat describes the same 8 kHz 16-bit mono PCM as the ADPCM case; only the line
			// buffer differs, at 6400 bytes.
			audioFormat = getFormat();
			info = new DataLine.Info(SourceDataLine.class, audioFormat, 6400);
			try {
				soundLine = (SourceDataLine) AudioSystem.getLine(info);
				soundLine.open(audioFormat);
			} catch (LineUnavailableException | IllegalArgumentException e1) {
				e1.printStackTrace();
			}
			break;
		case AudioData.AUDIO_G711:
		case AudioData.AUDIO_G711ALAW:
		case AudioData.AUDIO_G711RTSP:
			System.out.println("audioData.protocol = " + audioData.protocol);
			audioFormat = getFormat();
			info = new DataLine.Info(SourceDataLine.class, audioFormat, 6400);
			try {
				soundLine = (SourceDataLine) AudioSystem.getLine(info);
				soundLine.open(audioFormat);
			} catch (LineUnavailableException | IllegalArgumentException e1) {
				e1.printStackTrace();
			}
			break;
		default:

			break;
		}
		// Only an opened line is started. An unlisted codec leaves soundLine null, and the method
		// returns false.
		if (soundLine != null) {
			soundLine.start();
			return true;
		} else {
			return false;
		}

	}

	/**
	 * decodeAudioData treats a positive result as a decoded block ready in out_buffer.
	 */
	private native int nativeDecodeAudio(byte[] in_buffer, int balign, byte[] out_buffer, int codec, int size);

	private AudioFormat getFormat() { // audio format is 8KHz, 16-bit signed, PCM, mono
		AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
		float sampleRate = 8000.0F;
		int sampleSizeInBits = 16;
		int channels = 1;
		int frameSize = 2;
		float frameRate = 8000.0F;
		boolean bigEndian = false;
		return new AudioFormat(encoding, sampleRate, sampleSizeInBits, channels, frameSize, frameRate, bigEndian);
	}

}
