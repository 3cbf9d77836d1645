/*
 * Field-only record with no methods; all fields default to zero.
 */
package com.selnelor.net;

class MINI_HEADER {
    byte type;
    byte group;
    short camera_map;
    int start;
    int end;
    int round;
}
