/*
 * MH_TYPE_DATA_MASK (7) covers the low three bits that hold 0, 1 and 2; the values 8 through 128
 * are each a single higher bit.
 */
package com.selnelor.net;

	class BLOCK_TYPE {
		public static int MH_TYPE_EMPTY = 0;
		public static int MH_TYPE_VIDEO = 1;
		public static int MH_TYPE_META = 2;
		public static int MH_TYPE_CACHED = 8;
		public static int MH_TYPE_PRE = 16;
		public static int MH_TYPE_OTHER = 32;
		public static int MH_TYPE_WRITING = 64;
		public static int MH_TYPE_PROTECTED = 128;
		public static int MH_TYPE_DATA_MASK = 7;
	}
