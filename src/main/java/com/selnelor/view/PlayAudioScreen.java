package com.selnelor.view;

import com.selnelor.net.AudioData;

import java.util.concurrent.atomic.AtomicInteger;

public class PlayAudioScreen {

	private static final int AUDIO_BUF_SIZE = 100;
	
	int inBufIndex = 0;
	int outBufIndex = 0;
	boolean waitFull = true;
	private AtomicInteger audioBufferCount = new AtomicInteger(0);
	
	private AudioData[] mAudioData = new AudioData[AUDIO_BUF_SIZE];
	
	/**
	 * Both arguments are ignored.
	 */
	public PlayAudioScreen(int _viewNumber, ChannelManager _channelManager){
		
	}
	
	public boolean audioBufferInOut(int action, AudioData _aData){
		if(action == 1){
			// A writer waits in 10 ms steps while the count is at AUDIO_BUF_SIZE (100).
			while (audioBufferCount.get() >= AUDIO_BUF_SIZE){
				try {
					
					Thread.sleep(10);
				} catch (InterruptedException e) {
					
					Thread.currentThread().interrupt();
					return false;
				}
			}
			
			// Each AudioData slot is made on its first use and copied into after that.
			if (mAudioData[inBufIndex] == null) {
				mAudioData[inBufIndex] = new AudioData();
			}
			AudioData.dataCopy(_aData, mAudioData[inBufIndex]);
			inBufIndex++;
			audioBufferCount.incrementAndGet();

			// The write index wraps at 100; the count still holds the frames not yet read.
			if(inBufIndex >= AUDIO_BUF_SIZE) {
				inBufIndex = 0;
			}
			
			return true;
		}else{
			if(audioBufferCount.get() <= 0)
				return false;

			System.out.println("outBufIndex = " + outBufIndex );
			System.out.println("inBufIndex = " + inBufIndex );
			AudioData.dataCopy(mAudioData[outBufIndex], _aData);
			outBufIndex++;
			// The read index goes back to 0 when it reaches 100.
			if(outBufIndex >= AUDIO_BUF_SIZE){
				outBufIndex = 0;
			}

			audioBufferCount.decrementAndGet();
			
			return true;
		}
	}

}
