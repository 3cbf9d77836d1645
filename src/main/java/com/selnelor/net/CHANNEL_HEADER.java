/*
 * Holds one CHANNEL_INFO slot per channel, 16 in all; the slots start null.
 */
package com.selnelor.net;

	class CHANNEL_HEADER {
		private static final int MH_MAX_CHANNEL = 16;
		CHANNEL_INFO ch_info[] = new CHANNEL_INFO[MH_MAX_CHANNEL];
	}
