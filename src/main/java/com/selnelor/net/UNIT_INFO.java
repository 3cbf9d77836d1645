/*
 * Groups a six-byte mac_addr, the little_endian and av_format bytes, and 32-byte serial_number and
 * title arrays.
 */
package com.selnelor.net;

class UNIT_INFO
{
	byte[] mac_addr = new byte[6];
	byte little_endian;
	byte av_format;
	
	byte[] serial_number = new byte[32];
	byte[] title = new byte[32];
};
