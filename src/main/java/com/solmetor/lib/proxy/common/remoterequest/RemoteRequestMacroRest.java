package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.CompressionUtils;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteRequestMacroRest extends RemoteRequestBase
{
    public String mReqId;
    /**
     * Static, so requests from every instance share one table, and any instance's
     * saveServerAnswerToDataMgr can match any of them.
     */
    protected static MacroRestReqMgr mSentRequests = new MacroRestReqMgr();
    public Collection<RestRequest> mRestRequests = null;
    protected ArrayList<IJsonToSignalParser> mParsers = new ArrayList<>();
    private boolean mUseCoupledAssetFilter = false;
    private MacroRestReqMgr.MrRequest.OnResponseFromServer mCallback;

    /**
     * @param name request id, sent to the server to identify the Macro125 reply
     * @param restRequest
     */
    public RemoteRequestMacroRest(String name, RestRequest restRequest)
    {
        mReqId = name;
        mRestRequests = new ArrayList<>();
        if (restRequest != null)
            mRestRequests.add(restRequest);
    }

    public RemoteRequestMacroRest(String name, RestRequest restRequest, MacroRestReqMgr.MrRequest.OnResponseFromServer listener) {
        mReqId = name;
        mCallback = listener;
        mRestRequests = new ArrayList<>();
        if (restRequest != null)
            mRestRequests.add(restRequest);
    }

    /**
     * @param name request id, sent to the server to identify the Macro125 reply
     * @param restRequests
     */
    public RemoteRequestMacroRest(String name, Collection<RestRequest> restRequests)
    {
        mReqId = name;
        mRestRequests = restRequests;
    }

    public void setUseCoupledAssetFilter(boolean value) {
        mUseCoupledAssetFilter = value;
    }

    public void addReplyParser(IJsonToSignalParser parser) {
        if (parser != null)
            mParsers.add(parser);
    }

    /**
     * send request to server as Macro125. As reply arrives it looks up the request, that
     * initiated this reply using the context as identifier, looks up the request parser and transforms the
     * reply to fvSignallist which is then set to the datamgr.
     */
    @Override
    public void requestAtServer(Object dataMgrObject, long timeToLiveSeconds, String ctx) {
        // Registered before sending, so a fast reply still finds it. The parser list is handed
        // over as is, so parsers added later also apply to pending requests.
        mSentRequests.add(new MacroRestReqMgr.MrRequest(ctx, mReqId, mParsers, mCallback));
        // Seconds to an absolute time in milliseconds, e.g. 600 gives now + 600000.
        long expiration = System.currentTimeMillis() + timeToLiveSeconds * 1000;
        Collection<RestRequest> restRequests = null;
        if (dataMgrObject != null) {
            // add a filter from data (coupled assets)
            if (dataMgrObject instanceof RestRequest) {
                // Works on a copy so the extra filter request is not added to mRestRequests for
                // good.
                restRequests = new ArrayList<>();
                for (RestRequest request : mRestRequests)
                    restRequests.add(request);
                restRequests.add(((RestRequest) dataMgrObject));
            } else
                restRequests = mRestRequests;
        } else
            restRequests = mRestRequests;

        // The same instant is used for both the time to live and the tan timeout.
        GatsMacroSender.sendRestRequestAsMacro125(
                ctx,         // clientCtx
                mReqId,         // appName: communicate this name to the server for identifying a Macro125 reply
                true,           // pooledTransaction
                expiration,          // timeToLiveUtcMs: milliseconds
                restRequests,
                expiration             // tanTimeoutUtcMs: milliseconds
        );
    }

    @Override
    public void requestAtServer(Object dataMgrObject, long timeToLiveSeconds)
    {
        // A fresh random context per send lets each reply be matched to its own request.
        String ctx = UUID.randomUUID().toString();
        requestAtServer(dataMgrObject, timeToLiveSeconds, ctx);
    }

    @Override
    public void requestAtServer(Object dataMgrObject)
    {
        // The 600 s lifetime is independent of the 15-minute expiry in MacroRestReqMgr.
        requestAtServer(dataMgrObject, 600);    // 10min request lifetime
    }

    /**
     * set signals to the DataMgr:
     * decompress the binary Macro125 response, decode it as ISO-8859-1 text and create a JSONObject,
     * then use the parsers of the matching request to create FvDataList to set to DataMgr.
     * If the text is no valid JSON, the context is found by simple text parsing.
     */
    @Override
    public void saveServerAnswerToDataMgr(final IFvData fvReply)
    {
        // Purge first so an expired request cannot match a late reply.
        mSentRequests.cleanupExpiredRequests();

        if (fvReply != null && fvReply instanceof FvDataList) {
            IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
            if (dataMgr == null)
                return;
            FvDataList fvlMessage = (FvDataList) fvReply;
            try {
                byte[] reply = fvlMessage.getItemOrThrow("Binary", FvDataArray.class).mValue;
                CompressionUtils.ComprData decomprData = CompressionUtils.decompressMacro125Data(reply);
                if (!decomprData.mSuccess) {
                    Trace.d(TAG, "Macro125 answer -> decompress error");
                    return;
                }
                // Skips the mDataIndex leading bytes. ISO-8859-1 maps each byte to exactly one
                // char, so no byte sequence fails to decode.
                String strReply = new String(decomprData.mUnpackedData, decomprData.mDataIndex, decomprData.mUnpackedData.length - decomprData.mDataIndex, "ISO-8859-1");
                Trace.d(TAG, "Macro125 answer: binarylen=" + reply.length + " strlen=" + strReply.length());
                Trace.d(TAG, "Macro125 answer: " + strReply);
                JSONObject jReply = null;
                try {           // check if we can create a JSONObject, else try simple text parsing
                    jReply = new JSONObject(strReply);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                String ctx;
                // A JSON reply without "Ctx" throws and the reply is dropped.
                if (jReply != null)
                    ctx = jReply.get("Ctx").toString();
                else
                    ctx = parseCtxFallback(strReply);
                if (ctx != null) {
                    MacroRestReqMgr.MrRequest mrRequest = mSentRequests.findAndTake(ctx);
                    // An unknown, expired or already answered context drops the reply.
                    if (mrRequest == null)
                        return;
                    if (mrRequest.mCallback != null)
                        mrRequest.mCallback.onResponse(jReply);
                    for (IJsonToSignalParser pHandler : mrRequest.mParsersToHandleReply) {
                        try {
                            // call IJsonToSignalParser to create FvDataList to set to datamgr
                            FvDataList fvSignals = pHandler.parseJsonToFvSignals(jReply, true);
                            Trace.d(TAG, "saveServerAnswerToDataMgr fvSignals: " + (fvSignals != null ? fvSignals.toString() : null));
                            dataMgr.setSignals(fvSignals, "set from RemoteRequestMacroRest");
                        } catch(Exception e) {
                            // try another parser, print no error
                        }
                    }
                }
            } catch (FvDataException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // allow simple parsing of constituted JSON objects like {"stat":255,"R":[],"A":"host.example"}
    private String parseCtxFallback(String json) {
        try {
            if (json != null) {
                // The +6 skips Ctx":" on the assumption that there is no whitespace, e.g.
                // {"Ctx":"abc"} finds 2, starts at 8 and returns "abc". Index 0 is rejected, which
                // valid JSON never gives.
                int iCtx = json.indexOf("Ctx", 0);
                if (iCtx > 0) {
                    iCtx += 6;
                    if (iCtx < json.length()) {
                        int iEnd = json.indexOf("\"", iCtx);
                        if (iEnd > 0)
                            return json.substring(iCtx, iEnd);
                    }
                }
            }
        }
        catch(Exception e) {
        }
        return null;
    }
}
