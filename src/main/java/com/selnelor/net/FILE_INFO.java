/*
 * Plain holder of header values with one field each and no methods, so other code must fill and
 * read it. Multi-byte blocks are byte arrays created at construction with fixed lengths.
 */
package com.selnelor.net;

class FILE_INFO {
    int marker;
    int version;
    int brand;
    int product;
    int model;
    short local_channels;
    short ip_channels;
    int fw_version;
    int camera_map;
    byte date_format;
    byte time_format;
    byte archive_type;
    byte meta;
    byte unicode;
    /**
     * The array lengths set here (3, 6, 32, 40, 284) are the only sizing; code that fills them
     * must stay within these bounds.
     */
    byte[] spare = new byte[3];
    byte[] mac_addr = new byte[6];
    byte little_endian;
    byte av_format;
    byte[] serial_number = new byte[32];
    byte[] title = new byte[32];

    int block_number;
    long start_of_mhs;
    long start_of_mhs_spare;
    int miniheader_sectors;
    int miniheader_size;

    int block_size;
    long start_of_log;
    int log_size;
    long start_of_data;
    long start_of_userdata;
    int userdata_size;
    int start_time;
    int end_time;
    /**
     * tz_offset is a char, an unsigned 16-bit type, unlike the byte tz_offset in the frame header
     * classes.
     */
    char tz_offset;
    byte tz_ds;
    short spare1;
    byte[] name = new byte[40];

    byte[] resv = new byte[284];
}
