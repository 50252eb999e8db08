/*
 * Converts a JSON reply into an FvDataList signal tree and reports matching whitelist entries,
 * both depending on the isSlApp reply layout.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.rt.core.fvdata.FvDataList;

import java.util.Set;

import org.json.JSONObject;

public interface IJsonToSignalParser {
	public FvDataList parseJsonToFvSignals(JSONObject jsonData, boolean isSlApp);

	public Set<String> getWhitelistEntries(boolean isSlApp);
}
