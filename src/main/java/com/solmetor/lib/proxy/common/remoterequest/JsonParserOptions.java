/*
 * Converts the EBS section of a JSON reply into an "int_latestdata_options" list under an "output"
 * root, with one sublist per error-list key. Each sublist maps error codes to the descriptions
 * parsed out of that key's "range" text. In the isSlApp layout the payload is first unwrapped from
 * R[0].D. getWhitelistEntries reports the keys this parser reads: "EBS" in the isSlApp layout, or
 * one "EBS_"-prefixed entry per error list otherwise. A signal_state item gives the outcome: "0"
 * after parsing, "2" for null input or any exception.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParserOptions implements IJsonToSignalParser {
    public static final String TAG = "JsonParserOptions";

    /**
     * Pairs a key found inside the EBS object with the name of the FvDataList built from it.
     */
    private static class OptionsKeys {
        final String tccKey;
        final String fvKey;

        private OptionsKeys(String tccKey, String fvKey) {
            this.tccKey = tccKey;
            this.fvKey = fvKey;
        }
    }

    /**
     * The array order fixes both the order of the inserted sublists and the entries produced for
     * the whitelist.
     */
    private static final OptionsKeys[] EBS_ERROR_LISTS_OPTIONS_KEYS = {
            new OptionsKeys("BD_DTC_MAJOR_ERROR_LIST", "transl_major"), //
            new OptionsKeys("BD_DTC_CRITICAL_ERROR_LIST", "transl_critical"), //
            new OptionsKeys("BD_DTC_TRIVIAL_ERROR_LIST", "transl_trivial")}; //

    @Override
    public Set<String> getWhitelistEntries(boolean isSlApp) {
        return getWhitelistEntriesStatic(isSlApp);
    }

    /**
     * Builds a new HashSet on every call; for example, with isSlApp false it holds
     * EBS_BD_DTC_MAJOR_ERROR_LIST, EBS_BD_DTC_CRITICAL_ERROR_LIST and
     * EBS_BD_DTC_TRIVIAL_ERROR_LIST.
     */
    public static Set<String> getWhitelistEntriesStatic(boolean isSlApp) {
        Set<String> whitelistEntries = new HashSet<>();
        if(isSlApp) {
            whitelistEntries.add("EBS");
        } else {
            for (OptionsKeys key : EBS_ERROR_LISTS_OPTIONS_KEYS) {
                whitelistEntries.add("EBS_" + key.tccKey);
            }
        }
        return whitelistEntries;
    }

    @Override
    public FvDataList parseJsonToFvSignals(JSONObject restData, boolean isSlApp) {
        FvDataList fvOutput = new FvDataList("output");
        FvDataList fvOptionsSignal = new FvDataList("int_latestdata_options");
        // The options list is attached before it is filled, so the returned tree always contains
        // it, even when parsing fails, and later inserts still show up in it.
        fvOutput.insertItem(fvOptionsSignal);
        FvDataString fvSignalState = null;

        try {
            if(restData != null) {
                // isSlApp replies wrap the payload as {"R":[{"D":{...}}]}; a missing R, an empty R
                // array or a missing D throws and ends with signal_state "2".
                if (isSlApp) {
                    JSONArray jsonRContent = restData.getJSONArray("R");
                    JSONObject jsonR0Content = jsonRContent.getJSONObject(0);
                    JSONObject jsonDContent = jsonR0Content.getJSONObject("D");
                    restData = jsonDContent;
                }
                JSONObject jsonEBSContent = null;
                if(restData != null) {
                    if(restData.has("EBS")) {
                        jsonEBSContent = restData.getJSONObject("EBS");
                    }
                }
                // A reply without an EBS object still reports signal_state "0", just without an
                // EBS list.
                if(jsonEBSContent != null) {
                    FvDataList fvEbsList = new FvDataList("EBS");
                    fvOptionsSignal.insertItem(fvEbsList);
                    for (OptionsKeys key : EBS_ERROR_LISTS_OPTIONS_KEYS) {
                        parseSingleOptionsKey(key, jsonEBSContent, fvEbsList);
                    }
                }
                fvSignalState = new FvDataString("signal_state", "0");
                fvOptionsSignal.insertItem(fvSignalState);
            } else {
                fvSignalState = new FvDataString("signal_state", "2");
                fvOptionsSignal.insertItem(fvSignalState);
            }
        } catch (Exception e) {
            Trace.e(TAG, "parseJsonToFv: exception trying to parse restData", e);
            // Overwrites an already inserted state instead of adding a second signal_state item.
            if(fvSignalState == null) {
                fvOptionsSignal.insertItem(new FvDataString("signal_state", "2"));
            } else {
                fvSignalState.mValue = "2";
            }
        }

        return fvOutput;
    }

    /**
     * Adds the fvKey sublist only if at least one range entry yields a code; an absent key, a
     * missing range or no valid entry adds nothing to the parent.
     */
    private void parseSingleOptionsKey(OptionsKeys key, JSONObject jsonEBSContent, FvDataList fvParentList) throws Exception {
        JSONObject jsonKeyContent = null;
        if(jsonEBSContent.has(key.tccKey)) {
            jsonKeyContent = jsonEBSContent.getJSONObject(key.tccKey);
        }

        FvDataList fvKeyList = new FvDataList(key.fvKey);
        boolean validSublistFound = false;
        if(jsonKeyContent != null) {
            /* {
             *     "description": "Error Codes for yellow ABS error (EC_ABS_LAMP)",
             *     "hex": "0x10",
             *     "range": "EC 8004 : EBS Warning lamp for EBS yellow - state of the ABS, 8015 : EBS Warning lamp for EBS yellow - state of the ABS , 8034 : EBS Warning lamp for EBS yellow - diagnostic information from MAIN-ECU, 8113 : EBS Warning lamp for EBS yellow - state of the ABS , 8123 : EBS Warning lamp for EBS yellow - state of the ABS from TRL-ECU"
             * }
             */
            String key_range = jsonKeyContent.has("range") ? jsonKeyContent.getString("range") : null;
            if(key_range != null) {
                // Splitting on commas also swallows the spaces around them; for the sample range,
                // the first entry is "EC 8004 : EBS Warning lamp for EBS yellow - state of the
                // ABS".
                String[] column_entries = key_range.split("\\s*,\\s*");
                if (column_entries != null && column_entries.length > 0) {
                    for (String entry_string : column_entries) {
                        String[] entry_descr = entry_string.split(":");
                        // Entries without exactly one colon are skipped. Because split drops
                        // trailing empty strings, "8004 :" gives length 1 and is skipped too. The
                        // code part is kept untrimmed, so the sample yields the key "EC 8004 ".
                        if (entry_descr != null && entry_descr.length == 2 && !StringUtils.isEmpty(entry_descr[0])) {
                            validSublistFound = true;
                            int pos;
                            String cleanedEntry;
                            // For the sample, the text after the first " - " gives "state of the
                            // ABS"; the +3 skips the separator itself, and text without " - " is
                            // kept whole, leading space included.
                            if((pos=entry_descr[1].indexOf(" - "))>=0) {
                                cleanedEntry = entry_descr[1].substring(pos+3);
                            } else {
                                cleanedEntry = entry_descr[1];
                            }
                            fvKeyList.insertItem(new FvDataString(entry_descr[0], cleanedEntry));
                        }
                    }
                }
            }
        }
        if(validSublistFound) {
            fvParentList.insertItem(fvKeyList);
        }
    }

    /**
     * Joins the elements as prefix plus element, separated by commas, with "BADFORMAT" for any
     * element getString rejects. For example, ["A","B"] with prefix "x" gives "xA,xB". It returns
     * null for a null argument or an empty array.
     */
    private String parseJsonArrayToString(JSONArray jsonArray, String prefix) {
        String retval = null;
        if(jsonArray != null && prefix != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
                try {
                    String entry = jsonArray.getString(i);
                    retval = (retval !=null ? retval + "," : "") + prefix+entry;
                } catch(Exception e) {
                    retval = (retval !=null ? retval + "," : "") + "BADFORMAT";
                }
            }
        }
        return retval;
    }
}
