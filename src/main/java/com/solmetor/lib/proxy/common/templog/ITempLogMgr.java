/*
 * Contract of the temperature-log manager: every query and command returns a TempLog snapshot, and
 * SHORT_NAME names the source of the "Update" events that CompTempLogMgr sends.
 */
package com.solmetor.lib.proxy.common.templog;

import eu.ralvara.common.model.templog.TempLog;

public interface
ITempLogMgr
{
    // --------------------------------------
    // ---  predicates ---
    public static final String SHORT_NAME = "TempLogMgr";

    TempLog getTempLog();

    // --------------------------------------
    // ---  commands ---

    TempLog abortActiveRequest();
    TempLog resetData();
    TempLog requestTempLogCloud(final String assetId, final String startTime, final String endTime);
    TempLog requestTempLogBle(final String btAddress, final String startTime, final String endTime);
}
