/*
 * Field holder for a block header: nested header references, null until set, with counts, flags,
 * index sectors and a 278-byte reserve.
 */
package com.selnelor.net;

	class BLOCK_HEADER {
		MINI_HEADER mh;

		int marker;
		int iframe_num;
		int pframe_num;
		int flags;
		short index_sectors[] = new short[4];
		int watermark;
		byte tz_offset;
		byte tz_ds;
		int actual_size;
		int version;
		CHANNEL_HEADER ch;
		EVENT_HEADER eh;
		int first_pre_alarm;
		int first_pre_motion;
		int first_pre_vloss;
		byte resv[] = new byte[278];
		UNIT_INFO uinfo;
	}
