/*
 * Converts an entire JSON reply generically with JsonUtils.JsonToFvGeneric, passes the result to
 * FvDataXmlStreamer.streamLight, and returns all parsed items under a "CompleteReply" list. It
 * asks for no whitelist entries and ignores isSlApp.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.android.util.JsonUtils;
import com.torlerel.rt.core.fvdata.FvDataList;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class JsonToSignalParserComplete implements IJsonToSignalParser {
    @Override
    public Set<String> getWhitelistEntries(boolean isSlApp) {
        return new HashSet<>();
    }

    @Override
    public FvDataList parseJsonToFvSignals(JSONObject jsonObject, boolean isSlApp) {
        FvDataList fvDataParsed = JsonUtils.JsonToFvGeneric(jsonObject);
        FvDataXmlStreamer.streamLight (fvDataParsed);
        jsonObject.length();
        FvDataList fvOutput = new FvDataList("CompleteReply");
        fvOutput.insertAll(fvDataParsed);
        return fvOutput;
    }

}
