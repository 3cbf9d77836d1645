/*
 * Captures microphone audio at 8 kHz, 16-bit mono and streams it, encoded natively, as the body of
 * an HTTP POST to the device server. getAudioStreamSocket opens two sockets and runs a digest
 * handshake: the first socket fetches the challenge, and the second carries the authenticated
 * request that the audio then follows. recordAudio opens the capture line and starts a thread that
 * fills mRawdataQueue; on its first non-empty read, that thread starts one sender thread chosen by
 * the active screen's codec number. The sender takes fixed-size PCM blocks through mRawdataStream,
 * encodes each with nativeEncodeAudio into mAudioFrame, puts a 16-byte header in front and writes
 * the packet to the second socket. Both threads run while the volatile running flag holds;
 * stopRecordAudio clears it, the sender then closes the sockets, and the capture thread waits for
 * the sender before it releases the line.
 */
package com.selnelor.encoder;

import com.selnelor.net.Utility;
import com.selnelor.view.ChannelManager;
import com.selnelor.view.MultiView;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 * The work runs on helper threads built from Runnables: one capture thread from recordAudio and
 * one sender thread from a send method.
 */
public class AudioEncoder extends Thread implements Runnable {

	private static final String TAG = "appletAudioEncoder ";
	private boolean mRun = false;	
	/**
	 * recordAudio sets this, and the capture thread clears it after its first non-empty read, so
	 * each recording starts at most one sender.
	 */
	private boolean firstRun = true;
	
	private ChannelManager mChannelManager = null;

	/**
	 * recordAudio owns this line: it closes any earlier line before opening a new one, and the
	 * capture thread closes the line when it ends.
	 */
	private TargetDataLine line = null;
	private MultiView mMultiView = null;
	/**
	 * This is the shared stop flag. The capture thread sets it true before its loop, and
	 * stopRecordAudio or a capture failure clears it; both the capture loop and the sender loop
	 * poll it across threads, so it is volatile.
	 */
	protected volatile boolean running;
	boolean  first;
	volatile boolean paused = false;
	
	/**
	 * m_Socket carries the challenge request without credentials. m_Socket2 carries the
	 * authenticated request and then the audio packets; the sender closes both sockets when it
	 * stops.
	 */
	private Socket m_Socket, m_Socket2;
	/**
	 * This holds the running sender thread; the capture thread joins it before clearing the shared
	 * fields.
	 */
	private Thread sendThread = null;
	/**
	 * This is the codec number passed to nativeEncodeAudio; each sender sets it before its loop
	 * starts.
	 */
	private int codecType = 0;
	
	/**
	 * The capture thread adds raw PCM to this queue and the sender reads it back through
	 * mRawdataStream, checking length() first so that it reads only when a whole block is queued.
	 */
	private ByteArrayQueue mRawdataQueue = new ByteArrayQueue(100000);
	private InputStream mRawdataStream = mRawdataQueue.getInputStream();
	/**
	 * These are the raw PCM bytes per encoder call: 5120 for the codec-1 sender, 642 for codec 0
	 * and 640 for codec 2. At 2 bytes per sample, 640 bytes is 320 samples, which is 40 ms at 8000
	 * Hz.
	 */
	private int mRawdataEncLengthP2G711 = 5120;// for P2G711
	private int mRawdataEncLength = 642;
	private int mRawdataEncLengthG711 = 640;
	
	/**
	 * This is the byte count the latest nativeEncodeAudio call wrote into mAudioFrame; only that
	 * many bytes are copied into the packet.
	 */
	private int mOutsize = 0;
	
	/**
	 * This is the native encoder's output buffer. Any mOutsize must fit in its 6000 bytes, and
	 * must also fit the sender's packet after the 16 header bytes, or the copy into the packet
	 * throws.
	 */
	protected byte[] mAudioFrame     = new byte[6000];

	
	/**
	 * This is the value recordAudio returns; it is cleared only when the capture format is not
	 * supported.
	 */
	boolean isRecordAudio = true;
	
	static {
		System.out.println("audioEncoder load00000");
		// Loads the native library behind nativeEncodeAudio, inside doPrivileged. The inner catch
		// handles only Exception, and UnsatisfiedLinkError is an Error, so that error passes out
		// of doPrivileged to the outer catch.
		try{
			AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                  try{
                	  System.loadLibrary(MultiView.realLibraryName);
                    System.out.println("audio encode load");
                	  
                  }catch(Exception e){
                    System.out.println("Unable to load audioEncode Mydll");   
                  }  
                  return null;
                }
             });
		}catch(UnsatisfiedLinkError ex){
			System.out.println("load audioEncoder GG");
		}
	}

	/**
	 * Keeps the view and its channel manager. The manager's activeScreen later selects the sender
	 * and, for codec 2, fills amHeader[0].
	 */
	public AudioEncoder(MultiView _multiview)
	{
		System.out.println("appletAudioEncoder constructor AudioEncoder");
		
			mMultiView = _multiview;
			
			mChannelManager = mMultiView.channelManager;
	}

	/**
	 * Starts capture through recordAudio and discards its boolean result.
	 */
	public void startEncoder(){
		System.out.println("appletAudioEncoder  audio startDecoder");
		recordAudio();
	}
	

	public void stopEncoder(){
		this.mRun = false;
	}
	
	/**
	 * Clearing running ends the capture loop after its current read and ends the sender loop at
	 * its next check. The capture thread then joins the sender, which closes both sockets.
	 */
	public void stopRecordAudio(){
		this.running = false;
	}
	
	public void testPlayRecord(){
		System.out.println("appletAudioEncoder  audio playAudio");
	}
	
	/**
	 * Returns false only when no line supports 8 kHz, 16-bit, signed, mono, little-endian audio.
	 * If opening the line throws, the error is printed and true is still returned, with no capture
	 * thread started.
	 */
	public boolean recordAudio(){
	 AccessController.doPrivileged(new PrivilegedAction<Object>() {
         public Object run() {
		 
		// These flags are reset on each call so that the new capture thread starts a fresh sender.
		first = true;
		firstRun = true;
		isRecordAudio = true;
		try {
			// 8000 samples per second at 2 bytes each on one channel gives 16000 bytes per second.
			AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
			DataLine.Info info = new DataLine.Info(TargetDataLine.class, format);
			Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
			
			
			System.out.println("mixerInfos.length = " + mixerInfos.length);
			System.out.println("appletAudioEncoder AudioSystem.isLineSupported(info) = " + AudioSystem.isLineSupported(info));
			
			// Check if line is supported, if not, don't start audio capture
	        if (!AudioSystem.isLineSupported(info)) {
	        	isRecordAudio = false;
	            return null;
	        }

			
				// Any line left from an earlier call is flushed, stopped and closed before a new
				// one is taken, so only one line is open at a time.
				if(line != null){
					System.out.println("appletAudioEncoder line != nullline != nullline != null");
					line.flush();
					line.stop();
					line.close();
					line = null;
				}else{
					System.out.println("appletAudioEncoder line == nullline == nullline == null");
					System.out.println("appletAudioEncoder" + " format = " + format.toString());
				}
			line = (TargetDataLine) AudioSystem.getLine(info);
			
		
			line.open(format);
			line.start();
			
			Runnable runner = new Runnable() {
				// 3220 bytes is 1610 samples, about 0.2 s of audio per read at 16000 bytes per
				// second.
				int bufferSize = 3220;
				byte buffer[] = new byte[bufferSize];

				public void run(){
					if(firstRun){
						System.out.println("appletAudioEncoder nativeInitAudioEnc");
					}
					// This is set before the loop, and the sender is started from inside the loop,
					// so running is already true when the sender first checks it.
					running = true;
					try {
						int count;
						while (running) {
							// read blocks until the buffer is filled or the line is stopped or
							// closed, so the capture rate sets the pace of this loop.
							count = AudioEncoder.this.line.read(buffer, 0, buffer.length);
							System.out.println("appletAudioEncoder" + " buffer[0] = " + buffer[0]);
							System.out.println("appletAudioEncoder" + " count = " + count);
							if (count > 0) {
								// Only the count bytes actually read are queued, not the whole
								// buffer.
								mRawdataQueue.add(buffer, 0, count);
								System.out.println("appletAudioEncoder" + " mRawdataQueue.length() = "+ mRawdataQueue.length());
								System.out.println("firstRun = "+firstRun);
								
								try {
									// start the sender matching the active screen's codec once
									if(firstRun){
										System.out.println("MultiView.audioEncoderCodecNumber[mChannelManager.activeScreen] = "+MultiView.audioEncoderCodecNumber[mChannelManager.activeScreen]);
										
											// Codec 0 starts sendP2AudioEncData, codec 2 starts
											// sendHDIPAudioEncData and codec 1 starts
											// sendP2G711AudioEncData. Any other value starts no
											// sender, but firstRun is still cleared below, so no
											// sender is started later.
											if(MultiView.audioEncoderCodecNumber[mChannelManager.activeScreen] == 0)
												sendP2AudioEncData();
											else if(MultiView.audioEncoderCodecNumber[mChannelManager.activeScreen] == 2){
												sendHDIPAudioEncData();
											}else if(MultiView.audioEncoderCodecNumber[mChannelManager.activeScreen] == 1){
												sendP2G711AudioEncData();
											}
										
										firstRun = false;
									}
								
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						
						// The shared state is cleared only after the capture loop ends and the
						// sender has ended too, so no sender meets null fields.
						if (sendThread != null) {
							// join returns once the sender has seen running false and closed both
							// sockets.
							sendThread.join();
						}
						mRawdataQueue = null;
						mRawdataStream = null;
						mAudioFrame = null;
						
						mMultiView = null;
					
						mChannelManager = null;


						// The line is released only after the sender has stopped reading the
						// queue.
						if(line != null){
							line.flush();
							line.stop();
							line.close();
							line = null;
						}
						
						System.out.println("appletAudioEncoder "+ " nativeDestroyAudioEnc 222 ");
						System.gc();
						Runtime.getRuntime().gc();
						System.out.println("appletAudioEncoder "+ " nativeDestroyAudioEnc done ");
					}
					catch (Exception e) {
						// a failed capture ends the sender too, and releases the line
						e.printStackTrace();
						// The join above is skipped on this path, so the capture thread does not
						// wait for the sender to finish.
						running = false;
						if (line != null) {
							line.close();
						}
					}
				}
			};
			Thread recordThread = new Thread(runner);
			recordThread.start();
		} catch (LineUnavailableException e) {
			System.err.println("Line Unavailable:" + e);
			e.printStackTrace();
		} catch (Exception e) {
		    System.out.println("Direct Upload Error");
			e.printStackTrace();
		}
		return true;
			}});
		System.out.println("appletAudioEncoder " + " isRecordAudio === " + isRecordAudio );
	 	return isRecordAudio;
	}
	private boolean setupEncodeData() {

		return true;
	}
	
	 private AudioFormat getFormat() {
		    float sampleRate = 8000;
		    int sampleSizeInBits = 16;
		    int channels;
		    int frameSize;
		    float frameRate = 8000;

		    boolean bigEndian = false;
		    if(MultiView.audioEncoderCodecNumber[mChannelManager.activeScreen] == 0){
		    	channels = 1;
		    	frameSize = 2;
		    	
		    	return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
					    sampleRate, sampleSizeInBits, channels, frameSize, frameRate,
					    bigEndian);
		    }else if(MultiView.audioEncoderCodecNumber[mChannelManager.activeScreen] == 2){
		    	channels = 1;
		    	frameSize = 2;
		    	
		    	return new AudioFormat(sampleRate,
					    sampleSizeInBits, channels, true, false);
		    }else if(MultiView.audioEncoderCodecNumber[mChannelManager.activeScreen] == 1){
		    	channels = 1;
		    	frameSize = 2;
		    	
		    	 
		    	return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
					    sampleRate, sampleSizeInBits, channels, frameSize, frameRate,
					    bigEndian);
		    }else {
		    	channels = 1;
		    	frameSize = 2;
		    	
		    	 return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
					    sampleRate, sampleSizeInBits, channels, frameSize, frameRate,
					    bigEndian);
		    }
		   
		  }	
	
	/**
	 * Returns true once the authenticated request has been sent on m_Socket2; the server's reply
	 * to that request is not read here. On any exception both sockets are closed and false is
	 * returned. A sender writes to m_Socket2, so this must succeed before recordAudio delivers its
	 * first audio.
	 */
	public boolean getAudioStreamSocket() {
		try {
			System.out.println("appletAudioEncoder " + " getAudioStreamSocket");
			// Both sockets go to the same host and port. serverPort is parsed here, so a
			// non-numeric port ends up in the catch.
			m_Socket = new Socket(mMultiView.deviceInfo.serverIP, Integer.parseInt(mMultiView.deviceInfo.serverPort));
			
			m_Socket2 = new Socket(mMultiView.deviceInfo.serverIP, Integer.parseInt(mMultiView.deviceInfo.serverPort));


			PrintWriter w = new PrintWriter(m_Socket.getOutputStream(), true);
			PrintWriter w2 = new PrintWriter(m_Socket2.getOutputStream(), true);

			StringBuffer header = new StringBuffer("POST /cgi-bin/Audio.cgi HTTP/1.1\r\n");
			String cnonce = "0f1ed110bbfc627214c29d2046bcb83d";
			String nc = "00000001";
			
			// On m_Socket2, the body that follows these headers is the encoded audio stream
			// written by the sender.
			header.append("Content-Type: application/octet-stream\r\n");
			header.append("Content-Length: 15436800\r\n");
			header.append("User-Agent: AudioBroadcast\r\n");
			header.append("Host: " + mMultiView.deviceInfo.serverIP + "\r\n");
			header.append("Cache-Control: no-cache\r\n");

			// first request without credentials, to obtain the digest nonce
			w.println(header.toString() + "\r\n");
			System.out.println("appletAudioEncoder " + " getAudioStreamSocket done");


			InputStream is = m_Socket.getInputStream();
			System.out.println("appletAudioEncoder " + " getAudioStreamSocket done222");
			String lineResponse = null, nonce = null;
			int contentLength = 0;
			// Reads header lines up to the blank line. Each returned line keeps its CRLF, which is
			// why the end test compares against "\r\n".
			do {
				lineResponse = readLine(is, 0);
				// This is an identity check. It holds because readLine returns the literal "Fail",
				// which is interned; an equal string built at run time would not match.
				if(lineResponse == "Fail"){
					System.out.println("appletAudioEncoder " + " FailFailFailFail done444");
					m_Socket.close();
					m_Socket2.close();
					return false;
				}
				// "nonce=" is 6 characters, so +7 also skips the opening quote, and the end index
				// +39 takes exactly the next 32 characters as the nonce.
				if (lineResponse.indexOf("nonce=") != -1)
					nonce = lineResponse.substring(lineResponse.indexOf("nonce=") + 7, lineResponse.indexOf("nonce=") + 39);

				System.out.print("GG " + lineResponse);

			} while (!lineResponse.equals("\r\n"));

			// This is HTTP Digest with qop=auth: HA1 is the MD5 of username:realm:password, HA2 is
			// the MD5 of method:uri, and the response is the MD5 of HA1:nonce:nc:cnonce:qop:HA2,
			// each written as lowercase hex.
			String md5_1 = MultiView.username + ":everfocus:" + MultiView.password;
			byte[] md5_1Byte = md5_1.getBytes();
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(md5_1Byte);
			byte[] messageDigest = md5.digest();
			StringBuffer hexString = new StringBuffer();

			// calculate md5_1 value
			for (int i = 0; i < messageDigest.length; i++) {
				// toHexString gives one digit for bytes 0 to 15, so a leading 0 is added. Negative
				// bytes are masked to 128..255 and give two digits; for example, byte 10 gives
				// "0a" and byte -1 gives "ff".
				if (messageDigest[i] < 16 && messageDigest[i] >= 0)
					hexString.append(0);

				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			}

			System.out.println("md5_1 calculated");

			// calculate md5_2 value
			String md5_2 = "POST:/cgi-bin/Audio.cgi";

			byte[] md5_2Byte = md5_2.getBytes();
			md5.reset();
			md5.update(md5_2Byte);
			byte[] messageDigestb = md5.digest();
			StringBuffer hexStringb = new StringBuffer();

			System.out.println("messageDigestb.length = " + messageDigestb.length);
			for (int i = 0; i < messageDigestb.length; i++) {
				if (messageDigestb[i] < 16 && messageDigestb[i] >= 0)
					hexStringb.append(0);
				System.out.println("messageDigestb[" + i + "] = " + messageDigestb[i]);
				System.out.println("Integer.toHexString(0xFF & messageDigestb[" + i + "]) = " + Integer.toHexString(0xFF & messageDigestb[i]));
				hexStringb.append(Integer.toHexString(0xFF & messageDigestb[i]));
			}

			System.out.println("md5_2 " + md5_2 + " md5 version is " + hexStringb.toString());

			// calculate md5_3 value
			String md5_3 = hexString.toString() + ":" + nonce + ":" + nc + ":" + cnonce + ":" + "auth" + ":" + hexStringb.toString();

			byte[] md5_3Byte = md5_3.getBytes();
			md5.reset();
			md5.update(md5_3Byte);
			byte[] messageDigestc = md5.digest();
			StringBuffer hexStringc = new StringBuffer();

			// calculate response value (md5_3)
			for (int i = 0; i < messageDigestc.length; i++) {
				if (messageDigestc[i] < 16 && messageDigestc[i] >= 0)
					hexStringc.append(0);
				hexStringc.append(Integer.toHexString(0xFF & messageDigestc[i]));
			}

			System.out.println("md5_3 md5 version is " + hexStringc.toString());

			// The nonce, nc, cnonce, uri and realm here must match the values hashed above, or the
			// server's recomputed response will differ.
			String authDigest = "Authorization: Digest username=\"" + MultiView.username + "\"" +
					", realm=\"everfocus\"" +
					", nonce=\"" + nonce + "\"" +
					", uri=\"/cgi-bin/Audio.cgi\"" +
					", response=\"" + hexStringc.toString() + "\"" +
					", qop=auth" +
					", nc=" + nc +
					", cnonce=\"" + cnonce + "\"" +
					"\r\n";

			// Only m_Socket2 carries the authenticated request. m_Socket, whose challenge reply
			// has been read, stays open until the sender closes it together with m_Socket2.
			w2.println(header.toString() + authDigest);

			// These timeouts affect later reads only; the challenge read above had no timeout and
			// could block without limit.
			m_Socket.setSoTimeout(3000);
			m_Socket2.setSoTimeout(3000);
			return true;
		} catch (Exception e) {
			try {
				// The null checks cover a failure that happens before a socket was assigned.
				if (m_Socket != null) {
					m_Socket.close();
				}
				if (m_Socket2 != null) {
					m_Socket2.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return false;
		}
	}
	
	/**
	 * With contentLe 0, this reads one byte at a time up to and including the LF (0x0a) and
	 * returns those bytes, CR included, as a string in the platform charset. End of stream or a
	 * read exception returns "Fail". A nonzero contentLe reads exactly that many bytes instead.
	 */
	private static String readLine(InputStream is, int contentLe) throws IOException {
		ArrayList<Byte> lineByteList = new ArrayList<Byte>();

		byte readByte = 0x00;
		int total = 0;
		System.out.println("appletAudioEncoder " + " readLine");
		if (contentLe != 0) {
			do {
				readByte = (byte) is.read();
				lineByteList.add(readByte);
				total += 1;
			} while (total < contentLe);
		} else {
			do {
				int value;
				try {
					value = is.read();
				} catch (Exception e) {
					System.out.println("appletAudioEncoder " + " catchcatchcatchcatchcatch  ");
					return "Fail";
				}
				if (value == -1) {
					return "Fail";
				}
				readByte = (byte) value;
				lineByteList.add(readByte);
			} while (readByte != 0x0a);
		}

		System.out.println("appletAudioEncoder " + " lineByteList.size() = " + lineByteList.size());

		byte[] tmpByteArr = new byte[lineByteList.size()];

		for (int i = 0; i < lineByteList.size(); ++i)
			tmpByteArr[i] = lineByteList.get(i).byteValue();

		lineByteList.clear();

		return new String(tmpByteArr);
}
	
	
	/**
	 * Encodes rawdataSize bytes of PCM from pcmAudioData into encodeData using the codec numbered
	 * codecType. The senders use the returned value as the number of bytes in encodeData.
	 */
	private native int nativeEncodeAudio(byte[] pcmAudioData, int rawdataSize,
			byte[] encodeData, int codecType); 
	
	/**
	 * Starts the codec-1 sender and returns true at once. Its thread, every 10 ms, encodes a block
	 * once 5120 raw bytes are queued and writes a 2576-byte packet, until running is cleared; it
	 * then closes both sockets.
	 */
	public boolean sendP2G711AudioEncData() throws Exception{
		Runnable runner = new Runnable() {
			public void run() {
				// 2576 bytes is the 16 header bytes plus room for 2560 encoded bytes. The whole
				// buffer is written for every packet, whatever mOutsize is.
				byte[] EncDataTemp = new byte[2576];
				byte[] packetHeader = new byte[10];
				byte[] amHeader = new byte[2];
				byte[] hisiHeader = new byte[4];
				
				for (int i = 0; i < packetHeader.length; i++) packetHeader[i] = 0x00;
				for (int j = 0; j < amHeader.length; j++) amHeader[j] = 0x00;
				for (int k = 0; k < hisiHeader.length; k++) hisiHeader[k] = 0x00;

				// 0x0A06 is 2566, which equals the packet length minus the 10-byte packetHeader;
				// it is byte-swapped and stored at offset 2.
				short audio_len = 0x0A06;
				audio_len = Utility.swapEndian(audio_len);
				Utility.putShort(audio_len, packetHeader, 2);
				
				Utility.putByte((byte)0x04, amHeader, 1);
				
				Utility.putByte((byte)0x01, hisiHeader, 1);
				Utility.putByte((byte)0x00, hisiHeader, 2);
			
				byte[] mAudioFrameRaw = new byte[mRawdataEncLengthP2G711];
				BufferedOutputStream out = null;
				
	            	// This is set before the loop so that nativeEncodeAudio gets codec 1 for every
	            	// block.
	            	codecType = 1;
	            	
	        		try {
	        		out = new BufferedOutputStream(m_Socket2.getOutputStream());
	        		} catch (IOException e1) {
	        			e1.printStackTrace();
	        		}
	        		
				System.out.println("appletAudioEncoder" + " running = " + running);
				while (running) {
					if (mRawdataQueue.length() >= mRawdataEncLengthP2G711) {
						try {
							mRawdataStream.read(mAudioFrameRaw, 0, mRawdataEncLengthP2G711);
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						
						mOutsize = nativeEncodeAudio(mAudioFrameRaw, mRawdataEncLengthP2G711, mAudioFrame, codecType);
						
						System.out.println("appletAudioEncoder" + " mOutsize = " + mOutsize);
						
						// The packet layout is packetHeader at offset 0, amHeader at 10,
						// hisiHeader at 12 and the encoded data at 16.
						System.arraycopy(packetHeader, 0, EncDataTemp, 0, packetHeader.length);
						System.arraycopy(amHeader, 0, EncDataTemp, packetHeader.length, amHeader.length);
						System.arraycopy(hisiHeader, 0, EncDataTemp, packetHeader.length + amHeader.length, hisiHeader.length);
						System.arraycopy(mAudioFrame, 0, EncDataTemp, packetHeader.length + amHeader.length + hisiHeader.length, mOutsize);

						try {
							out.write(EncDataTemp);
							out.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						// The 10 ms sleep keeps the poll from spinning while fewer than 5120 bytes
						// are queued; each capture read adds at most 3220 bytes.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				mAudioFrameRaw = null;
				EncDataTemp = null;
				packetHeader = null;
				amHeader = null;
				hisiHeader = null;
				
				
				System.out.println("appletAudioEncoder "+ " nativeDestroyAudioEnc 555 ");
				try {
					// Closing both sockets ends the stream, and the capture thread's join returns
					// once this run ends.
					m_Socket.close();
					m_Socket2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.gc();
				Runtime.getRuntime().gc();
				System.out.println("appletAudioEncoder "+ " nativeDestroyAudioEnc 666 ");
			}
		};

		sendThread = new Thread(runner);
		sendThread.start();
		return true;
	}
	
	/**
	 * Runs the same loop as sendP2G711AudioEncData, but with codec 0, 642-byte raw blocks and
	 * 180-byte packets.
	 */
	public boolean sendP2AudioEncData() throws Exception{
		Runnable runner = new Runnable() {
			public void run() {
				// 180 bytes leaves 164 for encoded data after the 16 header bytes, so mOutsize
				// must not exceed 164.
				byte[] EncDataTemp = new byte[180];
				byte[] packetHeader = new byte[10];
				byte[] amHeader = new byte[2];
				byte[] hisiHeader = new byte[4];
				
				for (int i = 0; i < packetHeader.length; i++) packetHeader[i] = 0x00;
				for (int j = 0; j < amHeader.length; j++) amHeader[j] = 0x00;
				for (int k = 0; k < hisiHeader.length; k++) hisiHeader[k] = 0x00;
				
				// 0x0AA is 170, which again equals the packet length minus the 10-byte
				// packetHeader.
				short audio_len = 0x0AA;
				audio_len = Utility.swapEndian(audio_len);
				Utility.putShort(audio_len, packetHeader, 2);
				
				Utility.putByte((byte)0x02, amHeader, 1);
				
				Utility.putByte((byte)0x01, hisiHeader, 1);
				Utility.putByte((byte)0x52, hisiHeader, 2);
				
				byte[] mAudioFrameRaw = new byte[mRawdataEncLength];
				BufferedOutputStream out = null;
				
	            	codecType = 0;
	            	
	        		try {
	        		out = new BufferedOutputStream(m_Socket2.getOutputStream());
	        		} catch (IOException e1) {
	        			e1.printStackTrace();
	        		}
	        		
				while (running) {
					if (mRawdataQueue.length() >= mRawdataEncLength) {
						try {
							mRawdataStream.read(mAudioFrameRaw, 0, mRawdataEncLength);
						} catch (IOException e2) {
							e2.printStackTrace();
						}
						
						mOutsize = nativeEncodeAudio(mAudioFrameRaw, mRawdataEncLength, mAudioFrame, codecType);
						
						System.out.println("appletAudioEncoder" + " mOutsize = " + mOutsize);
						
						System.arraycopy(packetHeader, 0, EncDataTemp, 0, packetHeader.length);
						System.arraycopy(amHeader, 0, EncDataTemp, packetHeader.length, amHeader.length);
						System.arraycopy(hisiHeader, 0, EncDataTemp, packetHeader.length + amHeader.length, hisiHeader.length);
						System.arraycopy(mAudioFrame, 0, EncDataTemp, packetHeader.length + amHeader.length + hisiHeader.length, mOutsize);
						try {
							out.write(EncDataTemp);
							out.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				mAudioFrameRaw = null;
				EncDataTemp = null;
				packetHeader = null;
				amHeader = null;
				hisiHeader = null;
				
				
				System.out.println("appletAudioEncoder "+ " nativeDestroyAudioEnc 555 ");
				try {
					m_Socket.close();
	        		// Here the socket fields are set to null after closing, unlike in the other
	        		// two senders.
	        		m_Socket = null;
	        		m_Socket2.close();
	        		m_Socket2 = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.gc();
				Runtime.getRuntime().gc();
				System.out.println("appletAudioEncoder "+ " nativeDestroyAudioEnc 666 ");
			}
		};

		sendThread = new Thread(runner);
		sendThread.start();
		return true;
	}
	
	//HDIP
	public boolean sendHDIPAudioEncData() throws Exception{
		System.out.println("sendHDIPAudioEncData");
		Runnable runner = new Runnable() {
			public void run() {
				// 336 bytes leaves 320 for encoded data after the 16 header bytes.
				byte[] EncDataTemp = new byte[336];
				byte[] packetHeader = new byte[10];
				byte[] amHeader = new byte[2];
				byte[] hisiHeader = new byte[4];
				
				for (int i = 0; i < packetHeader.length; i++) packetHeader[i] = 0x00;
				for (int j = 0; j < amHeader.length; j++) amHeader[j] = 0x00;
				for (int k = 0; k < hisiHeader.length; k++) hisiHeader[k] = 0x00;
				
				// 0x0146 is 326, which equals the packet length minus the 10-byte packetHeader.
				short audio_len = 0x0146;
				audio_len = Utility.swapEndian(audio_len);
				Utility.putShort(audio_len, packetHeader, 2);
				
				Utility.putByte((byte)mChannelManager.activeScreen, amHeader, 0);
				Utility.putByte((byte)0x05, amHeader, 1);
				
				
				Utility.putByte((byte)0x01, hisiHeader, 1);
				Utility.putByte((byte)0xA0, hisiHeader, 2);
				byte[] mAudioFrameRaw = new byte[mRawdataEncLengthG711];
				BufferedOutputStream out = null;
				
	        		try {
	        		out = new BufferedOutputStream(m_Socket2.getOutputStream());
	        		} catch (IOException e1) {
	        			e1.printStackTrace();
	        		}
	            	codecType = 2;
	        		
				System.out.println("mChannelManager.activeScreen = " + mChannelManager.activeScreen);
				System.out.println("amHeader[0] = " + amHeader[0]);
				while (running) {
					// Unlike the other senders, this loop does not sleep while the queue is short;
					// it checks again at once.
					if (mRawdataQueue.length() < mRawdataEncLengthG711) {
						continue;
					} else {
						System.out.println("mRawdataQueue.length() = " + mRawdataQueue.length());
						System.out.println("mAudioFrameRaw.length = " + mAudioFrameRaw.length);
						try {
							// readSize is only logged; the block is encoded as 640 bytes
							// regardless.
							int readSize = mRawdataStream.read(mAudioFrameRaw, 0, mRawdataEncLengthG711);
							System.out.println("readSize = " + readSize);
						} catch (IOException e2) {
							e2.printStackTrace();
						} catch (ArrayIndexOutOfBoundsException e2){
							System.out.println("ArrayIndexOutOfBoundsExceptionArrayIndexOutOfBoundsExceptionArrayIndexOutOfBoundsException " + e2.toString());
							e2.printStackTrace();
						}
						
						mOutsize = nativeEncodeAudio(mAudioFrameRaw, mRawdataEncLengthG711, mAudioFrame, codecType);
						
						System.out.println("appletAudioEncoder" + " mOutsize = " + mOutsize);
						// A fresh, zero-filled raw buffer is used for each block, so a short read
						// leaves zeros instead of bytes from the last block.
						mAudioFrameRaw = new byte[mRawdataEncLengthG711];
						// activeScreen is read again for each packet, so a change of screen
						// appears in the next packet.
						Utility.putByte((byte)mChannelManager.activeScreen, amHeader, 0);
						System.out.println("amHeader[0] = " + amHeader[0]);
						
						System.arraycopy(packetHeader, 0, EncDataTemp, 0, packetHeader.length);
						System.arraycopy(amHeader, 0, EncDataTemp, packetHeader.length, amHeader.length);
						System.arraycopy(hisiHeader, 0, EncDataTemp, packetHeader.length + amHeader.length, hisiHeader.length);
						System.arraycopy(mAudioFrame, 0, EncDataTemp, packetHeader.length + amHeader.length + hisiHeader.length, mOutsize);
						try {
							out.write(EncDataTemp);
							out.flush();
						} catch (Exception e) {
							e.printStackTrace();
						}	
					}
				}

				mAudioFrameRaw = null;
				EncDataTemp = null;
				packetHeader = null;
				amHeader = null;
				hisiHeader = null;
				
				
				System.out.println("appletAudioEncoder "+ " nativeDestroyAudioEnc 555 ");
				try {
					m_Socket.close();
					m_Socket2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.gc();
				Runtime.getRuntime().gc();
				System.out.println("appletAudioEncoder "+ " nativeDestroyAudioEnc 666 ");
			}
		};

		sendThread = new Thread(runner);
		sendThread.start();
		return true;
	}
}
