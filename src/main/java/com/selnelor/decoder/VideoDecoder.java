/*
 * Decodes one play screen's video on its own thread. It pulls frames from the screen's buffer,
 * passes each to a native decoder chosen by MultiView.viewType, and asks the screen to redraw.
 * After startDecoder or restartSeq, frames are skipped until an IFRAME or MJFRAME arrives.
 * pauseDecoder and resumeDecoder toggle a flag that is checked before and after each native call.
 * stopDecoder clears the run flag, after which the thread drops its references and exits.
 */
package com.selnelor.decoder;

import com.selnelor.net.StreamFrameData;
import com.selnelor.view.MultiView;
import com.selnelor.view.PlayScreen;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class VideoDecoder extends Thread implements Runnable {
	/*************************************************************************
	 * TAG
	 ****************************************************/
	private static final String TAG = "appletVideoDecoder";
	/**
	 * These are the values of StreamFrameData.type. Only IFRAME and MJFRAME can begin decoding
	 * after a start or restartSeq.
	 */
	private static final int IFRAME = 0;
	private static final int PFRAME = 1;
	private static final int MJFRAME = 2;
	/*************************************************************************
	 * __FLAG__ true--run false--quit
	 ***************************************/
	private volatile boolean mRun;

	/*************************************************************************
	 * PLAYSCREEN
	 ******************************************************/
	private PlayScreen mPlayScreen = null;
	private MultiView mMultiView = null;
	private StreamFrameData mDataBuf = new StreamFrameData();
	/**
	 * Stays true until the first IFRAME or MJFRAME after startDecoder or restartSeq has been
	 * decoded.
	 */
	private boolean firstRun = true;
	private boolean mPause = false;

	static {

		System.out.println("video load00000");

		try {

			// Performs the same privileged library load as the audio decoder. The class also loads
			// if the load fails, and a native decode call then throws UnsatisfiedLinkError.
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
			System.out.println("load video GG");
		}
	}

	public VideoDecoder(PlayScreen _playScreen) {
		mPlayScreen = _playScreen;
		// The view supplies deviceInfo, which decodeFrame uses for its DVR checks.
		mMultiView = mPlayScreen.getMultiView();
	}

	public boolean isRun() {

		return mRun;

	}

	public void pauseDecoder() {

		mPause = true;

	}

	public void resumeDecoder() {
		mPause = false;

	}

	public void stopDecoder() {

		mRun = false;

	}

	public void startDecoder() {
		// Resetting firstRun makes decoding begin at an IFRAME or MJFRAME.
		firstRun = true;

		System.out.println("mMultiView.deviceInfo.codec = " + mMultiView.deviceInfo.codec);

		System.out.println("nativeInitVideo done  mPlayScreen.viewNum = " + mPlayScreen.viewNum);
		mRun = true;
		this.start();

	}

	/*********************************************************************
	 * restarts the decoding sequence at the next start frame
	 *****************************/
	public void restartSeq() {

		// Only the flag is set here. The running loop then discards frames of other types until
		// the next IFRAME or MJFRAME.
		firstRun = true;
	}

	public void run() {

		while (mRun) {
			// While paused, the thread checks every 100 ms and takes no frames from the buffer.
			if (mPause) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} else {
				// A false result means no frame was fetched. The screen is then redrawn with
				// false, rather than the true passed after a decoded frame, before a 10 ms wait.
				if (mPlayScreen.bufferInOut(0, mDataBuf) == false) {
					try {
						mPlayScreen.drawCurrentScreen(mPlayScreen.viewNum, false);
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// If a pause is set while a frame is being fetched, that frame is not decoded;
					// the next fetch refills mDataBuf.
					if (mPause) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						if (mRun) {
							if (firstRun) {
								System.out.println("firstRun = TRUE");
								System.out.println("firstRun mDataBuf.type = " + mDataBuf.type);
								// An MJFRAME is decoded and clears firstRun, but because it is not
								// an IFRAME it then reaches the continue, which only ends this
								// pass. Any other non-IFRAME is discarded, so PFRAMEs arriving
								// first are dropped until an IFRAME shows up.
								if (mDataBuf.type == MJFRAME) {
									decodeFrame();
									firstRun = false;
								}
								if (mDataBuf.type == IFRAME) {
									System.out.println("firstRun IFRAMEIFRAMEIFRAME");
									decodeFrame();
									firstRun = false;
								} else {

									System.out.println("firstRun continuecontinuecontinuecontinue");
									continue;

								}

							} else {
								// After the first start frame, every frame type goes through
								// decodeFrame.
								if (mDataBuf.type == MJFRAME) {
									decodeFrame();
								} else {
									decodeFrame();
								}

							}
						} else {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Reached only if stopDecoder ran between fetch and decode. The break
							// leaves the loop at once.
							break;
						}
					}
				}
			}

		}

		// Once the loop ends, the screen, view and frame buffer references are cleared while
		// holding the decoder's own lock.
		synchronized (this) {
			System.out.println("appletVideoDecodernativeDestroyVideo  mPlayScreen.viewNum = " + mPlayScreen.viewNum);
			mPlayScreen = null;
			mMultiView = null;
			mDataBuf = null;
			System.gc();
			Runtime.getRuntime().gc();
		}
	}

	public void decodeFrame() {

		int ret = -1;
		int FrameSize = -1;
		// For DVR IFRAMEs, title_len bytes are subtracted from the size given to the decoder. For
		// example, size 5000 with title_len 32 passes 4968.
		if (mMultiView.deviceInfo.isDVR() && mDataBuf.type == IFRAME) {
			FrameSize = mDataBuf.size - mDataBuf.title_len;
		} else {
			FrameSize = mDataBuf.size;
		}
		if (mPause) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}

		// viewType 1 also passes outVideoBuf to the native call. Any value other than 0 or 1
		// leaves ret at -1, and the frame is dropped.
		if (MultiView.viewType == 0) {
			ret = nativeDecodeVideo(mDataBuf.videoBuf, FrameSize, mPlayScreen.viewNum, mDataBuf.codec);
		} else if (MultiView.viewType == 1) {
			ret = nativeDecodeMotionVideo(mDataBuf.videoBuf, FrameSize, mPlayScreen.viewNum, mDataBuf.outVideoBuf,
					mDataBuf.codec);
		}
		// Pause and stop are checked again after the native call, so a frame decoded while either
		// was requested is not shown.
		if (mPause) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}
		if (mRun == false) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return;
		}

		// Only a positive result updates the screen's time, time zone and channel and triggers a
		// redraw.
		if (ret > 0) {

			try {

				mPlayScreen.currentTime = mDataBuf.time;
				mPlayScreen.currentTimeZone = mDataBuf.timezone;
				mPlayScreen.viewChannel = mDataBuf.channel;
				if (MultiView.viewType == 1) {
					// For viewType 1, the 66-byte header is written first and outVideoBuf is
					// copied right after it. mVideoDecodedData must therefore hold at least 66 +
					// outVideoBuf.length bytes.
					initBMPData(mPlayScreen.mVideoDecodedData);
					System.arraycopy(mDataBuf.outVideoBuf, 0, mPlayScreen.mVideoDecodedData, 66,
							mDataBuf.outVideoBuf.length);
				}

				if (mMultiView.deviceInfo.isDVR()) {
					// A title is copied only for DVR frames with a positive title_len. Exactly 32
					// bytes are copied, so both titleByte arrays need at least 32.
					if (mDataBuf.title_len > 0) {
						mPlayScreen.currentTitle = mDataBuf.title;
						System.arraycopy(mDataBuf.titleByte, 0, mPlayScreen.titleByte, 0, 32);
					}
				}
				if (!mPause) {

					mPlayScreen.drawCurrentScreen(mPlayScreen.viewNum, true);

				} else {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return;
				}
			} catch (OutOfMemoryError err) {
				err.printStackTrace();
			}

		} else {
			return;
		}

	}

	// writes a 66-byte BMP header (16-bit RGB565 bitfields) in front of the motion data
	public void initBMPData(byte[] bitmapVideoData) {

		// Only indexes 0 to 65 are written. The array must be at least 66 long, and the rest of it
		// is left untouched.
		bitmapVideoData[0] = 0x42;
		bitmapVideoData[1] = 0x4d;
		bitmapVideoData[2] = 0x42;
		bitmapVideoData[3] = 0x60;

		bitmapVideoData[4] = 0xc;
		bitmapVideoData[5] = 0x00;
		bitmapVideoData[6] = 0x00;
		bitmapVideoData[7] = 0x00;

		bitmapVideoData[8] = 0x00;
		bitmapVideoData[9] = 0x00;
		bitmapVideoData[10] = 0x42;
		bitmapVideoData[11] = 0x00;
		bitmapVideoData[12] = 0x00;
		bitmapVideoData[13] = 0x00;
		bitmapVideoData[14] = 0x28;
		bitmapVideoData[15] = 0x00;
		bitmapVideoData[16] = 0x00;
		bitmapVideoData[17] = 0x00;

		bitmapVideoData[18] = (byte) 0xc0;
		bitmapVideoData[19] = 0x02;
		bitmapVideoData[20] = 0x00;
		bitmapVideoData[21] = 0x00;
		bitmapVideoData[22] = 0x40;
		bitmapVideoData[23] = 0x02;
		bitmapVideoData[24] = 0x00;
		bitmapVideoData[25] = 0x00;
		bitmapVideoData[26] = 0x01;
		bitmapVideoData[27] = 0x00;
		bitmapVideoData[28] = 0x10;
		bitmapVideoData[29] = 0x00;
		bitmapVideoData[30] = 0x03;
		bitmapVideoData[31] = 0x00;
		bitmapVideoData[32] = 0x00;
		bitmapVideoData[33] = 0x00;
		bitmapVideoData[34] = 0x00;
		bitmapVideoData[35] = 0x00;

		bitmapVideoData[36] = 0x00;
		bitmapVideoData[37] = 0x00;
		bitmapVideoData[38] = 0x00;
		bitmapVideoData[39] = 0x00;
		bitmapVideoData[40] = 0x00;
		bitmapVideoData[41] = 0x00;
		bitmapVideoData[42] = 0x00;
		bitmapVideoData[43] = 0x00;
		bitmapVideoData[44] = 0x00;
		bitmapVideoData[45] = 0x00;
		bitmapVideoData[46] = 0x03;
		bitmapVideoData[47] = 0x00;
		bitmapVideoData[48] = 0x00;
		bitmapVideoData[49] = 0x00;
		bitmapVideoData[50] = 0x00;
		bitmapVideoData[51] = 0x00;
		bitmapVideoData[52] = 0x00;
		bitmapVideoData[53] = 0x00;
		bitmapVideoData[54] = 0x00;
		bitmapVideoData[55] = (byte) 0xf8;
		bitmapVideoData[56] = 0x00;
		bitmapVideoData[57] = 0x00;
		bitmapVideoData[58] = (byte) 0xe0;
		bitmapVideoData[59] = 0x07;
		bitmapVideoData[60] = 0x00;
		bitmapVideoData[61] = 0x00;
		bitmapVideoData[62] = 0x1f;
		bitmapVideoData[63] = 0x00;
		bitmapVideoData[64] = 0x00;
		bitmapVideoData[65] = 0x00;

	}

	// native decoders; a positive result means a frame was decoded
	private native int nativeDecodeVideo(byte[] videoDecodedData, int size, int viewNum, int codec);

	/**
	 * Besides returning its result, this call fills motionData, which decodeFrame copies in after
	 * the bitmap header.
	 */
	private native int nativeDecodeMotionVideo(byte[] videoDecodedData, int size, int viewNum, byte[] motionData,
			int codec);

}
