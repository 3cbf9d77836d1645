/*
 * Two int constants naming byte orders: Big = 0 and Little = 1.
 */
package com.selnelor.net;

	class Endian {
		public static int Big = 0, Little = 1;
	}
