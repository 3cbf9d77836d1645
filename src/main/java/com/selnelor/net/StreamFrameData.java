/*
 * Describes one video or audio frame: decoded header fields such as size, channel, codec,
 * resolution, time and title, plus the byte buffers that carry the frame data. The no-argument
 * constructor also allocates outVideoBuf, while the int constructor allocates only videoBuf and
 * titleByte and ignores its argument. FrameCopy copies the header fields and the bytes of one
 * frame into another.
 */
package com.selnelor.net;

/**
 * 影像串流的資料結構
 **/
public class StreamFrameData
{
	// ====================================================================
	// IPCAME FRAME TYPE
	// ====================================================================
	public static final int MPEG_TYPE_A = 0x10;
	public static final int H264_TYPE_A = 0x20;
	public static final int H264_TYPE_B = 0x30;
	public static final int MJPEG_TYPE_A = 0x40;
	public static final int MPEG4_I_FRAME = 0x81;
	public static final int MPEG4_P_FRAME = 0x82;
	public static final int H264_I_FRAME = 0x85;
	public static final int H264_P_FRAME = 0x86;
	public static final int MJPEG_FRAME = 0x88;
	public static final int HISI_H264_I_FRAME=0x8c;
	public static final int HISI_H264_P_FRAME=0x8d;
	public static final int ADPCAM_FRAME = 0x91;
	public static final int HISI_AUDIO_FRAME = 0x93;

	/**
	 * Length of outVideoBuf, allocated only by the no-argument constructor.
	 */
	final public static int VIDEO_BUF_SIZE = 811008;
	/**
	 * Numeric header fields start at -1 until a frame header is parsed into them.
	 */
	public int size = -1;
	public int width = -1;
	public int height = -1;
	public int protocol = -1;
	public int type = -1;
	public int seq = -1;
	public int codec = H264_TYPE_A;
	public int channel = -1;
	public int title_len = -1;
	public long time = 0;
	public int timezone = 0;
	public String title = "";
	public int eventFlag = 0;
	public int isDayLight = 0;
	public int netMagic = -1;
	public int fps = -1;
	public int ch = -1;
	public int streamID = -1;
	public int idType = -1;
	public long usec = 0;
	public String tag = "";
	// for index and frame number
	public int iSn = 0;
	public int fSn = 0;

	public int streamStatus = 0;

	public byte[] videoBuf = null;
	public byte[] outVideoBuf = null;
	public byte[] titleByte = null;

	public StreamFrameData() {
		// An OutOfMemoryError is only printed, so the buffers may stay null after construction.
		try
		{
			videoBuf = new byte[512000];
			outVideoBuf = new byte[VIDEO_BUF_SIZE];
			titleByte = new byte[32];
		}catch (OutOfMemoryError e){
			e.printStackTrace();
		}
	}
	
	public StreamFrameData(int ifReceiveBuffer) {
		try
		{
			videoBuf = new byte[512000];
			titleByte = new byte[32];
		}catch (OutOfMemoryError e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies only the listed fields; dest needs a videoBuf of at least src.size bytes and a
	 * titleByte of 32 bytes, and fields such as isDayLight, fps and usec are left untouched.
	 */
	static public void FrameCopy(StreamFrameData src, StreamFrameData dest)
	{
		dest.seq = src.seq;
		dest.type = src.type;
		dest.size = src.size;
		dest.codec = src.codec;
		dest.width = src.width;
		dest.height = src.height;
		
		dest.channel = src.channel;
		dest.protocol = src.protocol;
		dest.title_len = src.title_len;
		dest.time = src.time;
		dest.timezone = src.timezone;
		dest.title = src.title;
		dest.tag = src.tag;
		dest.eventFlag = src.eventFlag;

		System.arraycopy(src.videoBuf, 0, dest.videoBuf, 0, src.size);
		System.arraycopy(src.titleByte, 0, dest.titleByte, 0, 32);
	}
}
