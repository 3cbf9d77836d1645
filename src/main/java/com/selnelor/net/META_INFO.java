/*
 * Same layout as I_FRAME_INFO, but with type where that has spare.
 */
package com.selnelor.net;

class META_INFO {
    short sec;
    short msec;
    int offset;
    int size;
    byte channel;
    byte type;
    short flags;
}
