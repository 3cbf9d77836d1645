/*
 * Packet header fields: two flag bytes plus audio, metadata and video lengths.
 */
package com.selnelor.net;

class PACK_HEADER {
	byte PackFlag[] = new byte[2];
	short AudioLength;
	short MetaLength;
	int VideoLength;
}
