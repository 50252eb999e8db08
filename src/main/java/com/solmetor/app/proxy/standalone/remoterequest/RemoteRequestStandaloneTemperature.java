/*
 * Requests temperature data for one trailer as macro 120 and publishes every list answer under one
 * fixed data-manager signal. Other answers, and a missing DataMgr, are ignored.
 */
package com.solmetor.app.proxy.standalone.remoterequest;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestBase;

public class RemoteRequestStandaloneTemperature extends RemoteRequestBase
{
	public static class TemperatureData
	{
		public String mTrailerId = null;
        public String mTrailerName = null;

        public TemperatureData(String trailerId, String trailerName)
		{
			mTrailerId = trailerId;
            mTrailerName = trailerName;
		}
    }

	@Override
	public void requestAtServer(Object additionalData)
	{
        // The cast fails for any other argument type, and a null trailer name throws at the equals
        // check below.
        TemperatureData temperData = (TemperatureData) additionalData;

		String trailerName = temperData.mTrailerName;

        // "automatic" is sent as an empty trailer name
        if (trailerName.equals("automatic"))
        {
            trailerName = "";
        }

        // With mInterval 60 the time-to-live is now plus 50,000 ms.
        long ttl = System.currentTimeMillis() + (mInterval - 10) * 1000;

        GatsMacroSender.sendDataRequestAsMacro120(trailerName, ttl);
	}


	@Override
	public void saveServerAnswerToDataMgr(IFvData fvData)
	{
		if (null != fvData && fvData instanceof FvDataList)
		{
			IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
			
			if (null != dataMgr)
			{
				// The signal name does not depend on the trailer, so each answer overwrites the
				// one stored before it.
				FvDataList fvSignal = new FvDataList("int_RTMP_DataT1");
				fvSignal.insertAll((FvDataList) fvData);
				
				dataMgr.setSignal("int_RTMP_DataT1", fvSignal, null);
			}
		}
	}
}
