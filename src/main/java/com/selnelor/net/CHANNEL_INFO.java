/*
 * Two short fields, data_num and data_size, stored for one channel.
 */
package com.selnelor.net;

	class CHANNEL_INFO {
		short data_num;
		short data_size;
	}
