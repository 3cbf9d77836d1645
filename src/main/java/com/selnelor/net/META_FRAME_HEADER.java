/*
 * Field-only record; resv starts as two zeroed ints and data holds one byte.
 */
package com.selnelor.net;

class META_FRAME_HEADER {
    int marker;
    byte channel;
    byte type;
    short total_size;
    short flag;
    int time_sec;
    short time_ms;
    byte tz_offset;
    byte tz_ds;
    byte lock;
    byte spare;
    int seq;
    int[] resv = new int[2];
    byte data;
}
