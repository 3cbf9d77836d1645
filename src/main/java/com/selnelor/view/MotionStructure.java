/*
 * Holds three public integer fields with starting values and no behavior.
 */
package com.selnelor.view;

public class MotionStructure {

    public int gridInfo = 1;
    public int changeGrid = 0;
    public int lockFlag = 0;

    public MotionStructure(){

    }

}
