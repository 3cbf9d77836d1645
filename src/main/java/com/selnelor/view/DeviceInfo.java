/*
 * Holds one recorder's connection settings and stream properties for a MultiView, plus static
 * helpers that turn epoch seconds into display text and calendar fields into epoch seconds. The
 * constructor fills the account and connection fields at once from the parent's parameters, and
 * retrieveParams then asks the parent's channel manager to start its channels. The static
 * dateFormat and timeFormat are shared by every instance and pick the pattern
 * systemTimeSecToString uses, which PlayScreen calls when it draws each view.
 */
package com.selnelor.view;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {

    /**
     * 取得类名
     */
    private static final String TAG = "appletDeviceInfo";

    public final static int CODEC_MJPEG = 0;
    public final static int CODEC_H264 = 1;
    public final static int CODEC_MPEG4 = 2;

    public long install = -1;
    public long covert  = -1;
    public int channelStartNum = -1;
    public int streamID = -1;

    public final static int DVR = 0;
    public final static int IPCAM = 1;

    public String serverName; // DNS Name
    public String serverUser; // User account
    public String serverPass; // User password
    public String serverIP; // IP address
    public String serverPort; // Server port
    public String serverRTSPPort = ""; // RTSP port

    public String dynaMain = null;
    public String dynaSub = null;
    public boolean dynaField = false;

    public String tempCameraTitle = "";

    public int protocol = DVR; // or IPCAM
    public int model = 1;

    public int media = 0;

    /**
     * Starts at -1, which matches none of the CODEC constants above.
     */
    public int codec = -1;
    public int width  = 0;
    public int height = 0;

    public long diskStartTime = 0;
    public long diskEndTime   = 0;

    public boolean isReady = false;

    /**
     * 日期格式: 0 = yyyy-MM-dd, 1 = dd-MM-yyyy, 其他 = MM-dd-yyyy
     */
    public static int dateFormat = 0;

    /**
     * 时间格式12小时/24小时
     */
    public static int timeFormat = 0;

    /**
     * Point to class multiView
     */
    private MultiView mMultiView;

    /**
     * DeviceInfo Construct Function
     *
     * @param _multiView get multiView
     */
    public DeviceInfo(MultiView _multiView) {
        // The parent must be stored before getGivenParams runs, since that reads applet parameters
        // through it; a null parent fails there.
        mMultiView = _multiView;
        // Initial server info
        getGivenParams();
    }

    /**
     * get given parameters except date/time format
     */
    private void getGivenParams() {
        serverName = "test"; // name
        // the recorder's account comes from the applet parameters username and password,
        // with the recorder's factory account as their default
        String user = mMultiView.getParameter("username");
        String pass = mMultiView.getParameter("password");
        // Each falls back separately, so giving only one of the two parameters keeps the default
        // for the other.
        serverUser = user != null ? user : "admin"; // user
        serverPass = pass != null ? pass : "11111111"; // passwd
        serverPort = "80"; // port
        protocol = DVR; // or IPCAM
        model = 0; 
        media = 0;
    }

    /**
     * start the channels of the multiView
     */
    public void retrieveParams() {
        // Relies on the parent's channelManager already existing when this is called.
        mMultiView.channelManager.startChannels();
        System.out.println("appletDeviceInforetrueve");
    }

    public void stopRetriveParam() {
    }

    public void updateSubStreamConfig(){
    }

    private void expandChannelMaskInfo() {
    }

    /**
     * Formats epoch seconds in GMT, never the local zone, using the static dateFormat and
     * timeFormat; for 0 with both formats at 0 it gives 1970-01-01 12:00:00 AM, and with
     * timeFormat 1 it gives 1970-01-01 00:00:00.
     */
    public static String systemTimeSecToString(long systemTimeSec) {
        SimpleDateFormat time = null;
        // set the timezone to GMT0
        TimeZone GMT0TimeZone = TimeZone.getTimeZone("GMT+00:00");

        // 根据设置选择相应的时间格式
        if (dateFormat == 0) {
            if (timeFormat == 0) {
                time = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa", Locale.US);
            } else {
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            }
        } else if (dateFormat == 1) {
            if (timeFormat == 0) {
                time = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss aa", Locale.US);
            } else {
                time = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            }
        } else {
            if (timeFormat == 0) {
                time = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss aa", Locale.US);
            } else {
                time = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);
            }
        }
        time.setTimeZone(GMT0TimeZone);
        // Seconds become milliseconds here; the multiplication is done in long, so large values do
        // not overflow int.
        return time.format(new Date(systemTimeSec * 1000));
    }

    public static long componentTimeToTimestamp(int year, int month, int day,
            int hour, int minute) {
        // Same as the six-argument form with the time zone fixed to UTC.
        return componentTimeToTimestamp(year, month, day, hour, minute,
                TimeZone.getTimeZone("UTC"));
    }

    /**
     * Month goes straight into Calendar.MONTH, so it is zero-based: (1970, 0, 2, 0, 0) in UTC
     * yields 86400. Seconds and milliseconds are zeroed so the result is a whole minute.
     */
    public static long componentTimeToTimestamp(int year, int month, int day,
            int hour, int minute, TimeZone tz) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(tz);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Integer division drops the zeroed milliseconds, leaving epoch seconds.
        return c.getTimeInMillis() / 1000;
    }

    public MultiView getParent() {
        return mMultiView;
    }

    public boolean isDVR() {
        return (protocol == DVR);
    }
}
