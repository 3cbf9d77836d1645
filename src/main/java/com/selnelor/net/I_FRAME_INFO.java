/*
 * Field-only record of a time, offset, size, channel and flags.
 */
package com.selnelor.net;

class I_FRAME_INFO {
    short sec;
    short msec;
    int offset;
    int size;
    byte channel;
    byte spare;
    short flags;
}
