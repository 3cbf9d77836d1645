/*
 * Pulls a live or playback video stream over HTTP and splits it into audio, metadata and video
 * blocks, each announced by a 10-byte packet header. The run loop gets a new session ID, opens the
 * stream through getStreamSocket, then calls readHeader and reads the announced audio, meta and
 * video byte counts in that order. A video frame spans several packets: a start packet carries the
 * frame header handled by readFrameHeader, later packets are appended to mInputVideoBuf, and an
 * end packet passes the assembled frame to the matching play screen through setupVideoBuf. Header
 * fields and the frame buffer are instance state shared by these methods, so run must call them in
 * this order.
 */
package com.selnelor.net;

import com.selnelor.view.MultiView;
import com.selnelor.view.PlayScreen;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * PARAStreamParser.java
 * ClassDesc: For Manage PARA Stream Socket and parsing stream data.
 **/
public class PARAStreamParser extends StreamParser implements Runnable {
	protected final String TAG = "appletPARAStreamParser";
	protected byte[] bAudioBuf = null;
	protected byte[] bMetaBuf = null;
	/**
	 * Packet position flags set by readHeader from header byte 0: 0x80 marks a frame start, 0x00
	 * the middle and 0x40 the end; 0xC0 is accepted but sets none of them.
	 */
	boolean bStart = false;
	boolean bEnd = false;
	boolean bMiddle = false;
	/**
	 * Byte counts of the current packet's audio, meta and video blocks; readHeader rejects counts
	 * above AUDIO_BUF_SIZE, META_BUF_SIZE or VIDEO_BUF_SIZE, so the reads in run fit the buffers.
	 */
	int nAudioLen = 0;
	int nMetaLen = 0;
	int nVideoLen = 0;
	/**
	 * Number of frame bytes assembled so far in mInputVideoBuf; reset to 0 on each start packet
	 * and compared with mFrameData.size when the end packet arrives.
	 */
	int nFrameSize = 0;
	int nTotalFrameSize = 0;
	int controlLen = 0;
	int firstPlay = 0;
	int nSkipSize = 0;

	/**
	 * Assembly buffer for one frame, allocated in readFrameHeader and set to null after delivery
	 * or whenever a packet is dropped, so the rest of that frame is skipped.
	 */
	private byte[] mInputVideoBuf = null;
	/**
	 * Built with the int constructor, so only videoBuf and titleByte are allocated; the same
	 * object is reused for every frame.
	 */
	private StreamFrameData mFrameData = new StreamFrameData(
			MAX_BUFFER);
	private AudioData mAudioData = new AudioData();
	/**
	 * While true, the next delivered frame first creates decoders on screens lacking one; every
	 * pause loop sets it again.
	 */
	private boolean isFirstFrame = true;

	/**
	 * Constructor
	 * 
	 * @param _MultiView
	 *            the instance of MultiView
	 */
	public PARAStreamParser(MultiView _MultiView) {
		super(_MultiView);
		// Sized to the same limits readHeader checks, so a header that passes never overruns these
		// buffers.
		bAudioBuf = new byte[AUDIO_BUF_SIZE];
		bMetaBuf = new byte[META_BUF_SIZE];
	}

	@Override
	public void run() {
		BufferedInputStream inStream2 = null;
		super.run();

		// Each pass handles one packet: pause, connect if needed, read the header, then the audio,
		// meta and video blocks it announces.
		while (mRun) {
			// pause
			while (mStreamPause == true) {
				// pauseBySleep returning false ends the thread instead of pausing further.
				if (NetUtils.pauseBySleep(100) == false) {
					mRun = false;
					break;
				}
				isFirstFrame = true;// 暂停后重新播放时，重新标记第一帧
			}

			// network init.
			while (inStream2 == null && mRun == true) {
				System.out.println("appletPARAStreamParser getStreamSocket INIT");
				// Without a session ID the stream is not requested; the loop retries once a
				// second.
				if (!chMgr.getNewSessionID()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				mMultiView.callbackEventMessage(32);
				// getStreamSocket returns null on any failure, which keeps this loop retrying.
				inStream2 = getStreamSocket();
				System.out.println("appletPARAStreamParser getStreamSocket done");
			}
			if (mRun == false) {
				break;
			}

			// pause
			while (mStreamPause == true) {
				if (NetUtils.pauseBySleep(100) == false) {
					mRun = false;
					break;
				}
				isFirstFrame = true;
			}

			// read header .
			if (readHeader(inStream2) == false) {
				System.out.println("appletPARAStreamParser readHeader  RETURN false");
				if (inStream2 != null) {
					try {
						System.out.println("appletPARAStreamParser inStream2  close");
						inStream2.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					inStream2 = null;
				}
				continue;
			}
			// read stream according to header .
			// audio data .
			if (mRun == false) {
				break;
			}
			if (nAudioLen > 0) {
				System.out.println("appletPARAStreamParser nAudioLen =  " + nAudioLen);
				NetUtils.readNByte(bAudioBuf, 0, nAudioLen, inStream2);
				setUpAudioBuf();
			}

			// meta data .
			if (nMetaLen > 0) {
				System.out.println("appletPARAStreamParser nMetaLen =  " + nMetaLen);
				NetUtils.readNByte(bMetaBuf, 0, nMetaLen, inStream2);
				// Only meta blocks whose first byte is 8 go to setUpMetaBuf; other meta bytes are
				// still read so the stream stays aligned.
				if (bMetaBuf[0] == 8) {// 08 为POS信息类型
					setUpMetaBuf();
				}
				System.out.println("appletPARAStreamParser bMetaBuf[0] =  " + bMetaBuf[0]);
				System.out.println("appletPARAStreamParser bMetaBuf[1] =  " + bMetaBuf[1]);
			}

			// video data.
			if (nVideoLen > 0) {
				if (mRun == false) {
					break;
				}

				if (bStart == true) {// Start
					readFrameHeader(inStream2);
				} else if (mInputVideoBuf != null
						&& nVideoLen <= mInputVideoBuf.length - nFrameSize) {
					NetUtils.readNByte(mInputVideoBuf, nFrameSize, nVideoLen,
							inStream2);
					nFrameSize += nVideoLen;
				} else {
					System.out.println("appletPARAStreamParser drop video data nVideoLen = " + nVideoLen);
					mInputVideoBuf = null;
					skipNByte(nVideoLen, inStream2);
				}
			}

			// no data
			if (nAudioLen == 0 && nMetaLen == 0 && nVideoLen == 0) {
				System.out.println("appletPARAStreamParser ALL = 0");
				NetUtils.pauseBySleep(500);
				continue;
			}

			// put video data to each display screen .
			// pause
			if (mRun == false) {
				break;
			}
			while (mStreamPause == true) {
				if (NetUtils.pauseBySleep(100) == false) {
					mRun = false;
					break;
				}
				isFirstFrame = true;
			}

			// Only an end packet with video triggers delivery; the buffer is released whether or
			// not setupVideoBuf accepts the frame.
			if (bEnd == true && nVideoLen > 0) {
				if (setupVideoBuf()) {
					if (firstRun == true) {
						firstRun = false;
					}
				}

				mInputVideoBuf = null;
			}
		}

		System.out.println("Stop the PARAStreamParser Stream");
		// On exit the stream is closed and the frame objects are released, so the parser cannot be
		// run again.
		closeStreamSocket(inStream2);
		mInputVideoBuf = null;
		mFrameData = null;
		mAudioData = null;

		System.gc();
		Runtime.getRuntime().gc();
	}

	boolean setupVideoBuf() {
		// Rejects a frame unless the appended byte count equals the size taken from the frame
		// header, which catches lost or extra packets.
		if (mInputVideoBuf == null || nFrameSize != mFrameData.size) {
			System.out.println("Frame size miss match nFrameSize = " + nFrameSize
					+ "   " + "mFrameData.size = " + mFrameData.size);
			return false;
		}

		if (mFrameData.title_len < 0 || mFrameData.title_len > mFrameData.size) {
			System.out.println("Title length miss match title_len = "
					+ mFrameData.title_len);
			return false;
		}

		// read video frame (not include Audio)
		byte[] tempTitleByte = new byte[mFrameData.title_len];
		// The title sits at the end of the frame: with size 1000 and title_len 20 it is bytes 980
		// to 999; at most 32 bytes go into titleByte.
		if (mFrameData.title_len > 0) {
			System.arraycopy(mInputVideoBuf, mFrameData.size
					- mFrameData.title_len, tempTitleByte, 0,
					mFrameData.title_len);
			System.arraycopy(tempTitleByte, 0, mFrameData.titleByte, 0,
					Math.min(mFrameData.title_len, mFrameData.titleByte.length));
			mFrameData.title = NetUtils.getTitleString(tempTitleByte);
		}

		// put video data to each display screen .
		if (mRun == false) {
			return false;
		}

		// Decoders are created lazily on the first frame after start or resume, for each of the 32
		// screens that has none.
		if (isFirstFrame == true) {
			PlayScreen tempCurScreen;
			for (int i = 0; i < 32; i++) {
				tempCurScreen = chMgr.getTargetScreen(i);
				if (tempCurScreen != null
						&& tempCurScreen.mVideoDecoder == null) {
					tempCurScreen.initVideoDecoder();
				}
				tempCurScreen = null;
			}
			isFirstFrame = false;
		}

		// The frame goes only to the first screen showing its channel that has a decoder; the copy
		// into videoBuf fits because readFrameHeader caps size at 512000.
		for (int i = 0; i < 32; i++) {
			if (chMgr.playScreen[i] != null) {
				if (chMgr.playScreen[i].curChannel == mFrameData.channel) {
					if (chMgr.playScreen[i].mVideoDecoder != null) {
						System.arraycopy(mInputVideoBuf, 0,
								mFrameData.videoBuf, 0, mFrameData.size);
						chMgr.playScreen[i]
								.bufferInOut(MAX_BUFFER,
										mFrameData);
						break;
					}
				}
			} else {
				// Each empty screen slot costs a 10 ms sleep before the next slot is checked.
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		tempTitleByte = null;

		return true;

	}

	boolean setUpAudioBuf() {
		// The whole audio block is passed on as received, with length nAudioLen.
		mAudioData.paraSetBuffer(bAudioBuf, nAudioLen);
		chMgr.audioBufferInOut(MAX_BUFFER, mAudioData);

		return true;

	}

	boolean setUpMetaBuf() {
		// Expects nMetaLen of at least 2: byte 0 is the type, byte 1 the channel, the rest is the
		// payload.
		byte[] realMetaBuf = new byte[nMetaLen - 2];
		int channel = bMetaBuf[1];

		System.arraycopy(bMetaBuf, 2, realMetaBuf, 0, nMetaLen - 2);
		for (int i = 0; i < nMetaLen - 2; i++) {//打印buf中内容
			System.out.println("realMetaBuf[" + i + "] = " + realMetaBuf[i]);
		}
		String posString = null;
		try {
			// The UTF-16LE string is built only for logging; the raw bytes are what setPosString
			// receives.
			posString = new String(realMetaBuf, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		setPosString(channel, realMetaBuf, nMetaLen - 2);// 处理pos信息

		System.out.println("posString = " + posString);
		System.out.println("channel = " + channel);
		System.out.println("posString lenhth = " + (nMetaLen - 2));
		return true;
	}

	/**
	 * read PARA Header and set flag for checking if the streaming is end.
	 * 
	 * @param _inStream2
	 *            BufferedInputStream
	 * @return true if readed, false if failed
	 */
	private boolean readHeader(BufferedInputStream _inStream2) {
		byte[] bHeader = new byte[PACKET_HEADER_SIZE];
		// sorted ascending for binary search
		final byte[] flags = { (byte) 0x80, (byte) 0xC0, 0, 0x40 };
		// Header layout: byte 0 is the packet flag, bytes 2-3 the audio length, bytes 4-5 the meta
		// length and bytes 6-9 the video length.
		NetUtils.readNByte(bHeader, 0, PACKET_HEADER_SIZE, _inStream2);
		// Three 0x21 bytes mark a server disconnect; event 33 is raised unless a playback cancel
		// was pending, in which case only that flag is cleared.
		if ((bHeader[0] == 0x21) && (bHeader[1] == 0x21) && (bHeader[2] == 0x21)) {
			if(MultiView.isPBCancel==false){
				mMultiView.callbackEventMessage(33);
			}else{
				MultiView.isPBCancel=false;
			}
			System.out.println("appletPARAStreamParserdisconnect!!!!!");
			return false;
		}
		if (Arrays.binarySearch(flags, bHeader[0]) < 0) {
			System.out.println("appletPARAStreamParser   wrong flag as "
					+ Integer.toString((bHeader[0] & 0xFF), 16));
			return false;
		}
		// check frame flag
		bStart = (bHeader[0] & 0xFF) == 0x80 ? true : false;
		bMiddle = (bHeader[0] & 0xFF) == 0x00 ? true : false;
		bEnd = (bHeader[0] & 0xFF) == 0x40 ? true : false;

		nAudioLen = NetUtils.shortBytes2int(bHeader, 2);
		nMetaLen = NetUtils.shortBytes2int(bHeader, 4);
		nVideoLen = NetUtils.longBytes2int(bHeader, 6);

		// A start packet begins a new frame, so the assembly counters restart from 0.
		if (bStart == true) {
			nFrameSize = 0;
			nSkipSize = 0;
			nTotalFrameSize = 0;
		}

		if (nAudioLen > AUDIO_BUF_SIZE || nMetaLen > META_BUF_SIZE || nVideoLen > VIDEO_BUF_SIZE) {
			System.out.println("appletPARAStreamParser nAudio :" + nAudioLen
					+ "  nMetaLen:" + nMetaLen + "  nVideoLen:" + nVideoLen);
			return false;
		}
		
		bHeader = null;
		return true;
	}

	private void readFrameHeader(BufferedInputStream _inStream2) {
		byte[] inBuf = new byte[FRAME_HEADER_SIZE];
		NetUtils.readNByte(inBuf, 0, FRAME_HEADER_SIZE, _inStream2);
		mFrameData.channel = inBuf[0];
		mFrameData.type = inBuf[1];
		// Frame header fields are read at fixed offsets of the 32-byte block: seq at 8, width at
		// 16, height at 18, size at 20, event flag at 24, title length at 28 and time at 4.
		mFrameData.seq = NetUtils.longBytes2int(inBuf, 8);
		mFrameData.size = NetUtils.longBytes2int(inBuf, 20);
		mFrameData.width = NetUtils.shortBytes2int(inBuf, 16);
		mFrameData.height = NetUtils.shortBytes2int(inBuf, 18);
		mFrameData.isDayLight = inBuf[14];
		System.out.println("mFrameData.channel = " + mFrameData.channel);
		mFrameData.codec = inBuf[15];

		mMultiView.deviceInfo.codec = mFrameData.codec;
		mMultiView.deviceInfo.width = mFrameData.width;
		mMultiView.deviceInfo.height = mFrameData.height;

		mFrameData.eventFlag = NetUtils.longBytes2int(inBuf, 24);
		mFrameData.protocol = 0;
		mFrameData.title_len = inBuf[28];
		mFrameData.time = NetUtils.longBytes2int(inBuf, 4);
		if (mFrameData.isDayLight != 0) {
			// isDayLight adds that many half hours, so a value of 1 adds 1800 seconds.
			mFrameData.time += (mFrameData.isDayLight * 30 * 60);
		}
		mFrameData.timezone = NetUtils.shortBytes2int(inBuf, 12);
		// timezone counts 15-minute steps with 48 as zero: 52 gives (780 - 720) * 60 = 3600
		// seconds added, 40 gives -7200.
		mFrameData.time += (((mFrameData.timezone * 15) - 720) * 60);
		// In playback an event log is raised only when the low four bits of the channel's event
		// flag change, or once on the screen's first playback frame.
		if(chMgr.isPlayback){
			if((MultiView.playbackChannelStatus[mFrameData.channel%32] & 0xf) != (mFrameData.eventFlag & 0xf)
					||chMgr.playScreen[mFrameData.channel%32].isFirstPlaybackStatus == true){
				MultiView.playbackChannelStatus[mFrameData.channel%32] = mFrameData.eventFlag;
				mMultiView.callbackEventLog(mFrameData.channel%32, mFrameData.eventFlag);
				chMgr.playScreen[mFrameData.channel%32].isFirstPlaybackStatus = false;
			}
		}
		nTotalFrameSize = mFrameData.size;

		int maxFrameSize = mFrameData.videoBuf.length;
		int minFrameSize = 0;
		// With more than 32 video bytes in the start packet, the accepted size range is narrowed:
		// from 0 to 512000 it becomes 62 to 511968 for a frame starting at nFrameSize 0.
		if (nVideoLen > 32) {
			maxFrameSize -= 32;
			minFrameSize = nFrameSize + 94 - 32;
		}
		// A frame size outside the range leaves mInputVideoBuf null, so the end packet of this
		// frame is rejected by setupVideoBuf.
		if (mFrameData.size < minFrameSize || mFrameData.size > maxFrameSize) {
			System.out.println("appletPARAStreamParser wrong frame size = "
					+ mFrameData.size);
			mInputVideoBuf = null;
			if (nVideoLen > 32) {
				skipNByte(94, _inStream2);
			}
		} else if (nVideoLen > 32) {
			mInputVideoBuf = new byte[mFrameData.size + 32];
			NetUtils.readNByte(mInputVideoBuf, nFrameSize, 94, _inStream2);
			nFrameSize += nVideoLen;
			mFrameData.size += 32;
		} else {
			// A start packet holding only the frame header allocates an empty buffer that the
			// following packets fill.
			mInputVideoBuf = new byte[mFrameData.size];
		}
		inBuf = null;
	}

	/**
	 * Reads and throws away len bytes so the next header starts at the right position in the
	 * stream.
	 */
	private void skipNByte(int len, BufferedInputStream _inStream2) {
		if (len > 0) {
			byte[] discard = new byte[len];
			NetUtils.readNByte(discard, 0, len, _inStream2);
		}
	}

	private BufferedInputStream getStreamSocket() {
		try {
			AccessController.doPrivileged(new PrivilegedAction() {
				@Override
				public Object run() {
					// The result is handed back through MultiView.tempInputStream, cleared first
					// so any failure below leaves null to return.
					MultiView.tempInputStream = null;
					MultiView.liveState = 0;
					String targetURL = chMgr.getTargetUrl();
					// Playback requests add the start time and a block_id of -1 to the start
					// request.
					targetURL += "&action=start";
					if (chMgr.isPlayback) {
						targetURL = targetURL + "&start_time="
								+ chMgr.playbackStartTime + "&block_id=-1";
					}

					System.out.println("getStreamSocket target URL: "
							+ targetURL);

					HttpClient httpclient = null;
					try {
						httpclient = new DefaultHttpClient();

						// Both the connection and each socket read time out after 10 seconds.
						HttpConnectionParams.setConnectionTimeout(httpclient
								.getParams(), 10 * 1000);
						HttpConnectionParams.setSoTimeout(
								httpclient.getParams(), 10 * 1000);
						((AbstractHttpClient) httpclient)
								.getCredentialsProvider().setCredentials(
										new AuthScope(null, -1),
										new UsernamePasswordCredentials(
												MultiView.username,
												MultiView.password));
						System.out.println("appletPARAStreamParser 1111111111111");
						HttpGet httpget = new HttpGet(targetURL);
						System.out.println("appletPARAStreamParser 2222222222222");
						HttpResponse response = httpclient.execute(httpget);
						int statuscode = response.getStatusLine()
								.getStatusCode();

						HttpEntity entity = response.getEntity();

						// Only a 200 response with content type video/mpeg is used as the stream;
						// anything else returns null.
						if (statuscode == 200) {
							if (!entity.getContentType().getValue().equals(
									"video/mpeg")) {
								System.out
										.println("The contentType was not video/mpeg");
								return null;
							}

							if (entity != null) {

								BufferedInputStream inDataIS = null;
								InputStream inStream = entity.getContent();
								inDataIS = new BufferedInputStream(inStream);
								MultiView.tempInputStream = inDataIS;
								return inDataIS;

							} else {
								return null;
							}
						} else {
							System.out.println("Status Code was "+ statuscode);
							return null;
						}

					} catch (ClientProtocolException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}

				}
			});

		} catch (Exception e) {
			System.out.println("download dll exception GG");
		}
		return MultiView.tempInputStream;

	}
	
	public native void setPosString(int channel,byte[] data,int dataSize);
}
