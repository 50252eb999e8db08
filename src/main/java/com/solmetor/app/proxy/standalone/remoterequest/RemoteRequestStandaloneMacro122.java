/*
 * Sends a macro-122 data request for one trailer, tagged with the token id given at construction,
 * and stores the server's answer in the data manager. requestAtServer expects a Macro122Data
 * argument. saveServerAnswerToDataMgr publishes the answer under a signal name chosen by the query
 * id found in the answer.
 */
package com.solmetor.app.proxy.standalone.remoterequest;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.ConstantValues;
import com.solmetor.lib.proxy.common.remoterequest.MacroAndTokenData;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestBase;

public class RemoteRequestStandaloneMacro122 extends RemoteRequestBase
{
	public static class Macro122Data
	{
		public String mTrailerId = null;
        public String mTrailerName = null;

        public Macro122Data(String trailerId, String trailerName)
		{
			mTrailerId = trailerId;
            mTrailerName = trailerName;
		}
    }

	private long mToken171_ID = 0;

	public RemoteRequestStandaloneMacro122(long token171_ID)
	{
		mToken171_ID = token171_ID;
	}
	
	@Override
	public void requestAtServer(Object additionalData)
	{
		// A null or differently typed argument fails here with a ClassCastException or at the
		// field reads below, since nothing is checked.
		Macro122Data m122Data = (Macro122Data) additionalData;

		// The time-to-live is in milliseconds, ten seconds short of the interval: with mInterval
		// 60 it lies 50,000 ms ahead of now.
		long ttl = System.currentTimeMillis() + (mInterval - 10) * 1000;
		
		GatsMacroSender.sendDataRequestAsMacro122(m122Data.mTrailerId, m122Data.mTrailerName, mToken171_ID, ttl);
	}


	@Override
	public void saveServerAnswerToDataMgr(IFvData fvData)
	{
		if (null != fvData && fvData instanceof FvDataList)
		{
			IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
			
			if (null != dataMgr)
			{
				// Answers with a query id below 1 are dropped, so no signal is written for them.
				int macro122Type = MacroAndTokenData.getQueryId((FvDataList)fvData);
				
				if (macro122Type >= 1)
				{
					String signalName = ConstantValues.getMacro122SignalName(macro122Type);
					
					// The new list takes the signal's own name, and every item of the answer is
					// inserted into it.
					FvDataList fvSignal = new FvDataList(signalName);
					fvSignal.insertAll((FvDataList) fvData);
					
					dataMgr.setSignal(signalName, fvSignal, null);
				}
			}
		}
	}
}
