/*
 * Field-only record nesting other header objects, which start null; only resv is pre-allocated, at
 * 294 bytes.
 */
package com.selnelor.net;

class META_BLOCK_HEADER {
    MINI_HEADER mh;

    int marker;
    int meta_num;
    int watermark;
    byte tz_offset;
    byte tz_ds;
    short index_sectors;
    int camera_map;
    int meta_map;
    int actual_size;
    CHANNEL_HEADER ch;
    EVENT_HEADER eh;

    int meta_ver;
    short flags;
    byte[] resv = new byte[294];
    UNIT_INFO uinfo;
}
