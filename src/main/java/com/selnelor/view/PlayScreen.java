/*
 * Buffers the compressed frames of one view and hands them to that view's VideoDecoder, then draws
 * the results through the parent MultiView's renderers. The network side calls bufferInOut with
 * action 1 to store frames, which also creates and starts the decoder when needed; the decoder
 * side calls it with any other action to take frames out in arrival order. A type 0 frame opens a
 * new group and type 1 frames follow it, with up to gop slots tracked in streamStatus. The pause,
 * resume and stop methods gate the write path and control the decoder.
 */
package com.selnelor.view;

import com.selnelor.decoder.VideoDecoder;
import com.selnelor.net.StreamFrameData;

import java.util.ArrayList;

public class PlayScreen {

    private static final String TAG = "appletPlayScreen";

    public int viewNum = -1;

    private ChannelManager mChannelManager = null;

    private boolean isPause = false;
 
    private MultiView mMultiView = null;

    protected ArrayList<StreamFrameData> myList = new ArrayList<StreamFrameData>();
    private static final Object myListLock = new Object();
    private int myListCount = 0;
    
    public  int curChannel = -1;
    public String currentTitle = null;
    public long currentTime = 0;
    public int currentTimeZone = 0;

    public boolean isActive = false;

    public int viewChannel = -1;

    public VideoDecoder mVideoDecoder = null;

    public byte[] mVideoDecodedData = null;

    /**
     * Capacity of one group: the keyframe plus at most 199 following frames; streamStatus marks
     * which of these slots hold an unread frame.
     */
    private final int gop = 200;
    private int streamInIndex = 0;
    private int streamOutIndex = 0;
    private int[] streamStatus = null;

    public int drawChannelCount = 0;

    public byte[] titleByte = new byte[32];

    public boolean isFirstPlaybackStatus = true;

    /**
     * Expects a manager whose MultiView already has imagerender and motionrender, since both are
     * dereferenced here.
     */
    public PlayScreen(int _viewNumber, ChannelManager _channelManager) {
        if(streamStatus == null){
            streamStatus = new int[gop];
            for(int i = 0; i < gop; i++){
                streamStatus[i] = 0;
            }
        }
        viewNum = _viewNumber;
        curChannel = viewNum;
        mChannelManager = _channelManager;
        mMultiView = _channelManager.getMultiView();
        mVideoDecodedData = new byte[811074];
        mMultiView.imagerender.setPlayScreen(this, viewNum);
        mMultiView.motionrender.setPlayScreen(this, viewNum);
    }

    public MultiView getMultiView() {
        return mChannelManager.getMultiView();
    }

    public void startChannel() {
        isActive = true;
    }

    public void pauseChannel() {
        isPause = true;
        if (mVideoDecoder != null) {
            mVideoDecoder.pauseDecoder();
        }
    }

    /**
     * Same as pauseChannel; the difference is on the resume side, where mainSubResumeChannel
     * reopens writes without resuming the decoder.
     */
    public void mainSubPauseChannel() {
        isPause = true;
        if (mVideoDecoder != null) {
            mVideoDecoder.pauseDecoder();
        }
    }

    public void mainSubResumeChannel() {
        isPause = false;
    }

    public void resumeChannel() {
        isPause = false;
        if (mVideoDecoder != null) {
            mVideoDecoder.resumeDecoder();
        }
    }

    public void stopChannel() {
        // a stopped view takes no more frames, so none can restart its decoder
        isPause = true;
        if (mVideoDecoder != null) {
            mVideoDecoder.stopDecoder();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                
                e.printStackTrace();
            }
            mVideoDecoder = null;
            // After this the manager is null, and changeSingleChannel skips it.
            mChannelManager = null;
            mVideoDecodedData = null;
            System.gc();
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Unlike stopChannel this keeps the manager and the decoded buffer and leaves isPause as it
     * is, but resets both indexes and every slot status so the next type 0 frame starts a clean
     * group.
     */
    public void mainSubStopChannel() {
        if (mVideoDecoder != null) {
            System.out.println("viewNum = " + viewNum + "   VIDEO = NULL");
            mVideoDecoder.stopDecoder();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            mVideoDecoder = null;
            streamOutIndex = 0;
            streamInIndex = 0;
            for(int i = 0; i < gop; i++){
                streamStatus[i] = 0;
            }
            System.gc();
            Runtime.getRuntime().gc();
        }

    }
    
    /**
     * Reuses an existing decoder and only starts it when it is not already running, repainting the
     * image view first.
     */
    public void initVideoDecoder() {
        if (mVideoDecoder == null) {
            mVideoDecoder = new VideoDecoder(this);
            
        }
        
        if (!mVideoDecoder.isRun()) {
            if (mVideoDecoder != null) {
                System.out.println("initVideoDecoder mVideoDecoder.startDecoder");
                mMultiView.imagerender.repaint();
                mVideoDecoder.startDecoder();
            }
        }
    }

    /**
     * Synchronized on this instance so the writer and the decoder never touch myList and the
     * indexes at the same time. Trace: keyframe K then D1, D2 gives list [K, D1, D2] and
     * streamInIndex 3; reads return K (kept at index 0), then D1 and D2, each taken from index 1
     * and removed, leaving [K] and streamOutIndex 3.
     */
    public synchronized boolean bufferInOut(int action, StreamFrameData inOut) {
        
        if (action == 1) {
            // While paused, incoming frames are dropped but the call still reports true.
            if (isPause == false) {
                // A new keyframe resets the group only once the previous keyframe was read; while
                // slot 0 is still unread, a second type 0 frame is discarded.
                if(inOut.type == 0 && streamStatus[0] == 0){
                    StreamFrameData myListTempBuf = new StreamFrameData(0);
                    StreamFrameData.FrameCopy(inOut, myListTempBuf);
                    myList.removeAll(myList);
                    myList.add(myListTempBuf);
                    streamInIndex = 1;
                    streamStatus[0] = 1;
                    for(int i = 1; i < gop; i++){ // init
                        streamStatus[i] = 0;
                    }
                    myListCount = 1;
                    myListTempBuf = null;
                }else if(inOut.type == 1 && streamInIndex < gop){
                    StreamFrameData myListTempBuf = new StreamFrameData(0);
                    StreamFrameData.FrameCopy(inOut, myListTempBuf);
                    myList.add(myListTempBuf);
                    myListCount++;
                    streamStatus[streamInIndex] = 1;
                    streamInIndex++;
                    myListTempBuf = null;
                }
                
                if (mVideoDecoder == null) {
                    mVideoDecoder = new VideoDecoder(this);
                }
                if (!mVideoDecoder.isRun()) {
                    if (mVideoDecoder != null) {
                        System.out.println("mVideoDecoder.startDecoder");
                        mMultiView.imagerender.repaint();
                        mVideoDecoder.startDecoder();
                    }
                }
            }
            return true;
        } else {
            // The keyframe is copied but left at index 0, so later reads take index 1 and the list
            // keeps the keyframe at its head.
            if(streamStatus[0] == 1){
                StreamFrameData.FrameCopy(myList.get(0), inOut);
                System.out.println("viewNum = " + viewNum + " this.curChannel = " + curChannel + "  FPS = "
                         + streamOutIndex + "fps"  +"  myListCount = " + myListCount 
                        + "  streamInIndex = " + streamInIndex);
                streamOutIndex = 1;
                streamStatus[0] = 0;
                return true;
            }else if(streamOutIndex < gop && streamStatus[streamOutIndex] == 1){
                if (streamInIndex > 1) {
                    StreamFrameData.FrameCopy(myList.get(1), inOut);
                    myList.remove(1);
                }
                streamStatus[streamOutIndex] = 0;
                streamOutIndex++;
                return true;
            }else{
                // False tells the decoder no unread frame is available yet.
                return false;
            }
        }
    }

    public ChannelManager getChannelManager() {
        return mChannelManager;
    }

    /**
     * In view type 0 the first 30 calls also force a repaint; the 30th call clears the layout page
     * once after drawing, and the counter then sits at 31 so neither happens again. View type 1
     * sends the title and time to the motion renderer instead.
     */
    public void drawCurrentScreen(int id, boolean isPlay) {
        if (MultiView.viewType == 0) {
            if (drawChannelCount < 30) {
                mMultiView.imagerender.repaint();
                drawChannelCount++;
            }
            mMultiView.imagerender.drawScreen(id, titleByte, DeviceInfo.systemTimeSecToString(currentTime), isPlay);
            if (drawChannelCount == 30){
                mMultiView.imagerender.cleanView(MultiView.liveLayout, MultiView.livePage);
                drawChannelCount++;
            }
        } else if (MultiView.viewType == 1) {
            mMultiView.motionrender.setVideoData(currentTitle, DeviceInfo.systemTimeSecToString(currentTime), id);
            mMultiView.motionrender.repaint();
        }
    }

    /**
     * Only acts when a decoder exists: a running decoder has channels and parsers paused and its
     * sequence restarted before the manager updates and resumes the channels.
     */
    public void changeSingleChannel(int _newChannel) {
        System.out.println("appletPlayScreen changeSingleChannel");
        if (mVideoDecoder != null) {
            if (mVideoDecoder.isRun()) {
                if (mChannelManager != null) {
                    mChannelManager.pauseChannels();
                    mChannelManager.pauseParsers();
                }
                mVideoDecoder.restartSeq();
            }
            if (mChannelManager != null) {
                mChannelManager.channelUpdate();
                mChannelManager.resumeChannels();
            }
        }
    }
    public void restartSeq() {
        if (mVideoDecoder != null) {
            mVideoDecoder.restartSeq();
        }
    }

    public void setCurChannel(int channelNumber) {
        curChannel = channelNumber;
    }

}
