/*
 * Holds a channel byte, a spare byte, flags and an offset.
 */
package com.selnelor.net;

class P_FRAME_INFO
{
	byte channel;
	byte spare;	
	short flags;
	
	int offset;
}
