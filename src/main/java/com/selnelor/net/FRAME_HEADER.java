/*
 * Field-only frame header record: time as seconds plus milliseconds, sizes and offsets as shorts,
 * and one trailing data byte.
 */
package com.selnelor.net;

class FRAME_HEADER {
    int marker;
    int time_sec;
    short time_ms;
    byte tz_offset;
    byte tz_ds;

    short flags;
    byte width;
    byte height;
    int seq;
    short total_size;
    short audio_offset;
    short meta_offset;
    short title_offset;

    byte channel;
    byte av_format;
    short if_index;
    byte data;
}
