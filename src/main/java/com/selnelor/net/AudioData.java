/*
 * Holds one audio frame: a codec id, its sample rate, bits per sample and block sizes, and a
 * 20000-byte payload buffer. paraSetBuffer, psiaSetBuffer and rtspSetBuffer each fix the codec
 * through setCodec, which assigns the field and then sets the format values in setCodecParam. The
 * private setBuffer then copies the payload in the codec's layout and, for most codecs, sets
 * realSize. dataCopy copies the header fields and the first realSize payload bytes to another
 * instance.
 */
package com.selnelor.net;

public class AudioData{
	
	protected final String TAG = "plusAudioData";
	
	public static final int  AUDIO_G723		=	0x10;
	public static final int  AUDIO_ADPCM		=	0x20;
	public static final int  AUDIO_ADPCM2		=	0x21;
	public static final int  AUDIO_G711		=	0x30;
	public static final int  AUDIO_G711ALAW	=	0x31;
	public static final int  AUDIO_G711RTSP	=	0x34;
	public final static int  AUDIO_NVRG711		=	0x35;	
	public final static int  AUDIO_NEVIOG711	=	0x91;
	public final static int  AUDIO_HISI			=	0x93;
	public static final int  AUDIO_g726_16		=	0x40;
	public static final int  AUDIO_g726_24		=	0x41;
	public static final int  AUDIO_g726_32		=	0x42;
	public static final int  AUDIO_g726_40		=	0x43;
	
	public static final int  AUDIO_P3_G723		=   1;
	public static final int  AUDIO_P3_ADPCM	    =	2;
	public static final int  AUDIO_P3_ADPCM2	=	3;
	public static final int  AUDIO_P3_G711		=	4;
	public static final int  AUDIO_P3_NVRG711		=5;
	
	public int codec; //G723 G711 ADPCM
	public int channel;
	public int protocol;
	public int size;
	public int srate;//8000 16000
	public int bps;  //4bit 8bit
	public int balign;
	public int realSize;
	
	public byte audioBuf[];
	
	/**
	 * -1 marks every header field as unset; dataCopy of such a frame copies no payload, since
	 * copyLength turns -1 into 0.
	 */
	public AudioData() {
		channel =  -1;
		codec = -1;
		protocol = -1;
		size = -1;
		srate = -1;
		bps = -1;
		balign = -1;
		realSize = -1;
		audioBuf = new byte[20000];
	}
	
	
	/**
	 * Copies header fields only; the destination's payload buffer is left as it was.
	 */
	public static void FrameHeaderCopy(AudioData src,AudioData dest){
		dest.codec = src.codec;
		dest.channel = src.channel;
		dest.protocol = src.protocol;
		dest.size = src.size;
		dest.srate = src.srate;
		dest.bps = src.bps;
		dest.balign = src.balign;
		dest.realSize = src.realSize;
	
	}
	
	public static void dataCopy(AudioData src,AudioData dst){
		FrameHeaderCopy(src,dst);
		System.arraycopy(src.audioBuf, 0, dst.audioBuf, 0, copyLength(src.audioBuf, src.realSize, dst.audioBuf));
	}
	
	public void setCodec(int _codec)
	{
		codec=_codec;
		setCodecParam(_codec);
	}
	/**
	 * Switches on the field codec, not on _codec, so the field must already hold the new value, as
	 * setCodec ensures. The g726 cases copy realSize into balign and size, so realSize must be set
	 * first. For example, rtspSetBuffer with 480 bytes and AUDIO_g726_32 gives size 480 and bps 4.
	 * AUDIO_g726_16 and unknown codecs leave every field unchanged.
	 */
	public void setCodecParam(int _codec)
	{
	
		switch (codec) {
			case AUDIO_ADPCM:
			case AUDIO_P3_ADPCM:
			case AUDIO_ADPCM2:
			case AUDIO_P3_ADPCM2:
				srate = 8000;
				bps = 4;
				balign = 164;
				size = 321;
				realSize = -1;
				break;
			case AUDIO_G711RTSP:
			case AUDIO_G711ALAW:
				System.out.println("this.realSize = " +this.realSize);
				srate = 16000;
				bps = 8;
				balign = 320;
				size = 320;
				realSize = -1;
				break;
			case AUDIO_G711:
			case AUDIO_P3_G711:
				srate = 16000;
				bps = 8;
				balign = 2560;
				size = 2560;
				realSize = -1;
				break;
			case AUDIO_NEVIOG711:
			    srate = 8000;
			    bps = 4;
			    balign = 256;
			    size = 500;
			    realSize = 0;
			    break;
			case AUDIO_NVRG711:
			case AUDIO_P3_NVRG711:
				System.out.println("this.realSize = " +this.realSize);
				srate = 8000;
			    bps = 8;
			    balign = 320;
			    size = 320;
			    realSize = -1;
			    break;
			case AUDIO_G723:
				srate = 8000;
			    bps = 4;
			    balign = 164;
			    size = 321;
			    realSize = 0;
			    break;
			case AUDIO_HISI:
				srate = 8000;
			    bps = 4;
			    balign = 256;
			    size = 500;
			    realSize = -1;
			    break;
			case AUDIO_g726_24:
				srate = 8000;
			    bps = 3;
			    balign = realSize;
			    size = realSize;
			    break;
			case AUDIO_g726_32:
				srate = 8000;
			    bps = 4;
			    balign = realSize;
			    size = realSize;
				break;
			case AUDIO_g726_40:
				srate = 8000;
			    bps = 5;
			    balign = realSize;
			    size = realSize;
			    break;
			default:
			    break;
		}
		
	}
	
	public void paraSetBuffer(byte[] _buf,int bufSize)
	{
		// Layout: byte 0 is the channel, byte 1 the codec id (unsigned), payload from byte 2.
		channel = _buf[0];
		System.out.println("this.channel audio codec _buf[1] = "+_buf[1]);
		System.out.println("bufSize = " + bufSize);
		// Masking with 0xFF keeps ids above 127 positive, so 0x91 arrives as 145 and matches
		// AUDIO_NEVIOG711 instead of -111.
		setCodec(_buf[1] & 0xFF);
		// Clips to the real array length and drops the two header bytes, never going below 0. For
		// example, bufSize 322 on a 400-byte array gives 320, and bufSize 1 gives 0.
		int tempSize = Math.max(0, Math.min(bufSize, _buf.length) - 2);
		byte[] tempBuf = new byte[tempSize];
		System.arraycopy(_buf, 2, tempBuf, 0, tempSize);
		setBuffer(tempBuf,tempSize);
	}
	
	public void psiaSetBuffer(byte[] _buf,int bufSize)
	{
		setCodec(AUDIO_HISI);
		// Set after setCodec because the AUDIO_HISI case resets realSize to -1; setBuffer then
		// replaces it with the copied length.
		realSize = bufSize;
		setBuffer(_buf,bufSize);
	}
	
	public void rtspSetBuffer(byte[] _buf,int bufSize,int codec){
		// Set before setCodec so the g726 cases can take size and balign from it; for those codecs
		// it stays bufSize, since setBuffer does not change it.
		realSize = bufSize;
		setCodec(codec);
		setBuffer(_buf, bufSize);
	}
	private void setBuffer(byte[] _buf,int bufSize)
	{
		// Clipped to the lengths of both arrays, so a length over 20000 or past the end of _buf
		// copies only what fits.
		int copySize = copyLength(_buf, bufSize, audioBuf);
		switch (codec)
		{
			case AUDIO_ADPCM:
			case AUDIO_P3_ADPCM:
			case AUDIO_ADPCM2:
			case AUDIO_P3_ADPCM2:
			case AUDIO_G723:
				realSize = ADPCMBufferSet(_buf,bufSize,audioBuf);
				break;
			case AUDIO_G711RTSP:
			case AUDIO_G711ALAW:
			case AUDIO_G711:
			case AUDIO_P3_G711:
				realSize = copySize;
				System.arraycopy(_buf, 0, audioBuf, 0, copySize);
				break;
			case AUDIO_NVRG711:
			case AUDIO_P3_NVRG711:
				realSize = copySize;
			    System.arraycopy(_buf, 0, audioBuf, 0, copySize);
			    break;	
			case AUDIO_g726_16:
			case AUDIO_g726_24:
			case AUDIO_g726_32:
			case AUDIO_g726_40:
				System.arraycopy(_buf, 0, audioBuf, 0, copySize);
				break;
			case AUDIO_NEVIOG711:
			case AUDIO_HISI:
				realSize = copySize;
				System.arraycopy(_buf, 0, audioBuf, 0, copySize);
				break;
			// An unknown codec copies nothing and leaves realSize as it was.
			default:
		    	break;
		    	
		}
	}
	/**
	 * Reads 168-byte input blocks, skips the first 4 bytes of each and packs the other 164
	 * contiguously. For example, 340 input bytes give two blocks and return 328, and the last 4
	 * bytes are ignored. It stops at 121 blocks (19844 bytes), because a 122nd would pass the
	 * 20000-byte buffer.
	 */
	private int ADPCMBufferSet(byte[] _buf,int _bufSize,byte[] dstBuf) 
	{
		
		int offset=0;
		int bufSize = _bufSize;
		while (bufSize >= 168 && offset + 168 <= _buf.length
				&& (offset / 168 + 1) * 164 <= dstBuf.length) {
			System.arraycopy(_buf, offset + 4, dstBuf, offset / 168 * 164, 164);
			offset += 168;
			bufSize -= 168;
		}
		return ((offset / 168) * 164);
	}
	/**
	 * Smallest of len and both array lengths, floored at 0, so a negative length copies nothing.
	 */
	private static int copyLength(byte[] src, int len, byte[] dst)
	{
		return Math.max(0, Math.min(len, Math.min(src.length, dst.length)));
	}
	/**
	 * Copies whole 320-byte chunks to the same offsets and returns the byte count rounded down to
	 * a multiple of 320; for example, 700 gives 640.
	 */
	private int G711BufferSet(byte[] _buf,int _bufSize,byte[] dstBuf) 
	{
		int offset=0;
		int bufSize = _bufSize;
		while (bufSize >= 320) {
			System.arraycopy(_buf, offset, dstBuf, offset / 320 * 320, 320);
			offset += 320;
			bufSize -= 320;
		}
		return ((offset / 320) * 320);
	}
	
	
}
