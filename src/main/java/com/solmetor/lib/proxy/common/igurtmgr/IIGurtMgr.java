/*
 * Shared manager constants: a 300000 ms data timeout, a tension-change step of 5, a 30000 ms
 * update gap and the 0.5 alarm ratio.
 */
package com.solmetor.lib.proxy.common.igurtmgr;

public interface IIGurtMgr {
    public static final String SHORT_NAME = "CompIGurtMgr";
    public static final long IGURT_DATA_TIMEOUT = 300000L; //ms=5minutes
    public static final int IGURT_TENSION_CHANGE_THRESHOLD = 5;
    public static final long IGURT_TIMESTAMP_CHANGE_THRESHOLD = 30000L; //systemTime ms=30seconds
    public static final double IGURT_ALARM_THRESHOLD = 0.5;
}
