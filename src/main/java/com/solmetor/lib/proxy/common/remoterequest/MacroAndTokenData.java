/*
 * Reads a server reply held in an FvDataList and extracts the macro number, order id and token
 * list, and records whether the reply was usable. The constructor runs setFromGatsMsg at once;
 * hasError and getQueryId then read the stored fields. Only replies with MessageType 1 and macro
 * 49, 120, 122, 124 or 125 clear the error flag. For 124 and 125 the tokens are the reply list
 * itself; for the others they are parsed from its Binary item.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.TokenStringParser;

public class MacroAndTokenData {
    private static final String TAG = "TourHandler";

    private boolean mHasError = true;
    public long mMacroNumber = -1;
    public long mOrderId = -1;
    public FvDataList mFvTokens = null;

    public MacroAndTokenData(IFvData fvDataReply) {
        setFromGatsMsg(fvDataReply);
    }

    /** The passed GatsMsg contains the answer of the GatsServer.
     * Extracts macro number, order id and tokens; sets the error flag if the answer can not be used.
     */
    public void setFromGatsMsg(IFvData fvDataReply) {
        // Reset first, so a reused object reports an error unless this reply succeeds; fields set
        // by an earlier reply keep their values when it fails.
        mHasError = true;
        if(fvDataReply instanceof FvDataList) {
            FvDataList fvlReply = (FvDataList)fvDataReply;
            try {
                long messageType = fvlReply.getItemOrThrow("MessageType", FvDataLong.class).mValue;
                if(messageType == 1) {
                    // Stored before the number is checked, so it holds the value read even when
                    // the error flag stays set.
                    mMacroNumber = fvlReply.getItemOrThrow("Macro", FvDataLong.class).mValue;
                    // Binary is fetched for every macro number, so a reply without it fails even
                    // for 124 and 125.
                    byte[] binary = fvlReply.getItemOrThrow("Binary", FvDataArray.class).mValue;

                    if (mMacroNumber == 124 || mMacroNumber == 125) {
                        // the reply list itself holds the tokens
                        mOrderId = fvlReply.getItemOrThrow("OrderId", FvDataLong.class).mValue;
                        mFvTokens = fvlReply;
                        mHasError = false;
                    } else if (mMacroNumber == 49 || mMacroNumber == 120 || mMacroNumber == 122) {
                        // tokens are parsed from the binary token string
                        mOrderId = fvlReply.getItemOrThrow("OrderId", FvDataLong.class).mValue;
                        mFvTokens = TokenStringParser.parse(binary);
                        mHasError = false;
                    }
                }
            } catch(Exception e) {
                mHasError = true;
                Trace.e(TAG, "Failed to parse GATS answer", e);
            }
        }
    }

    public boolean hasError() {
        return mHasError;
    }

    public int getQueryId() {
        return getQueryId(mFvTokens);
    }

    /**
     * Reads token 185 as text and parses it as an int; a null list, a missing token or non-numeric
     * text all return -1.
     */
    public static int getQueryId(FvDataList fvTokens) {
        try {
            return Integer.parseInt(fvTokens.getItemOrThrow("185", FvDataString.class).mValue);
        } catch (Exception e) {
            Trace.e(TAG, "Failed to get QueryId", e);
            return -1;
        }
    }
}
