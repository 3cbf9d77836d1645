/*
 * Eight int maps: alarm, event, motion and vloss, each with an end counterpart.
 */
package com.selnelor.net;

	class EVENT_HEADER {
		int alarm_map;
		int event_map;
		int motion_map;
		int vloss_map;

		int alarm_end_map;
		int event_end_map;
		int motion_end_map;
		int vloss_end_map;
	}
