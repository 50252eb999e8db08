/*
 * Converts an IFvData tree to and from JSON text. Each node becomes a single-key object whose key
 * is a type prefix plus the node's feature: "l:" for a list holding an array of child objects,
 * "s:" for a string, "u:" for a long, "fp:" for a float. stream walks lists recursively into one
 * shared JSONStringer, and unstream dispatches on the first key's prefix, recursing through
 * unstreamList for arrays. Writing failures yield "" and reading failures yield null.
 */
package com.torlerel.android.util;

import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class FvDataJsonStreamer {

    public static String stream(IFvData data) {
        if (data == null)
            return "";
        JSONStringer ser = new JSONStringer();
        try {
            // Node types other than these four write nothing; inside a list they are simply left
            // out of the array.
            if (data instanceof FvDataList)
                streamList( (FvDataList)data, ser);
            else if (data instanceof FvDataString)
                streamString( (FvDataString)data, ser);
            else if (data instanceof FvDataLong)
                streamLong( (FvDataLong)data, ser);
            else if (data instanceof FvDataFloat)
                streamFloat( (FvDataFloat)data, ser);
            
        } catch (JSONException e) {
            return "";
        }
        return ser.toString();
    }

    static void streamList(FvDataList data, JSONStringer ser) throws JSONException {
        // Example: a list "root" holding a string "name" with value "x" becomes
        // {"l:root":[{"s:name":"x"}]}.
        ser.object().key("l:" + data.getFeature() ).array();
        for (IFvData item : data) {
            if (item instanceof FvDataList)
                streamList( (FvDataList)item, ser);
            else if (item instanceof FvDataString)
                streamString( (FvDataString)item, ser);
            else if (item instanceof FvDataLong)
                streamLong( (FvDataLong)item, ser);
            else if (item instanceof FvDataFloat)
                streamFloat( (FvDataFloat)item, ser);
        }
        ser.endArray().endObject();
    }

    static void streamString(FvDataString data, JSONStringer ser) throws JSONException {
        ser.object().key("s:" + data.getFeature() ).value(data.mValue).endObject();
    }

    static void streamLong(FvDataLong data, JSONStringer ser) throws JSONException {
        ser.object().key("u:" + data.getFeature() ).value(data.mValue).endObject();
    }

    private static void streamFloat(FvDataFloat data, JSONStringer ser) throws JSONException {
        ser.object().key("fp:" + data.getFeature() ).value(data.mValue).endObject();        
    }

    public static IFvData unstream(String jsonString) {
        JSONObject jsonEntry;
        try {
            // Any exception, from malformed text to a bad nested element, is swallowed and the
            // whole result is null.
            jsonEntry = new JSONObject(jsonString);
            return unstream(jsonEntry);
        } catch (Exception e) {
        }
        return null;
    }

    private static IFvData unstream(JSONObject fvjsobj) throws JSONException {
        // Only the first key of each object is read and any others are ignored; an empty object
        // makes next() throw, which the public unstream turns into null for the whole input.
        String feature = fvjsobj.keys().next();

        IFvData result = null;

        // Keys with no known prefix fall through to a string node whose feature is the entire key.
        if (feature.startsWith("l:")) {
            result = new FvDataList(feature.substring(2));
            unstreamList((FvDataList)result, fvjsobj.optJSONArray(feature));
        } else if (feature.startsWith("s:")) {
            result = new FvDataString(feature.substring(2), fvjsobj.optString(feature, ""));
        } else if (feature.startsWith("u:")) {
            // optLong gives 0 when the value cannot be read as a number.
            result = new FvDataLong(feature.substring(2), fvjsobj.optLong(feature));
        } else if (feature.startsWith("fp:")) {
            // The "fp:" prefix is three characters, hence substring(3), and the stored double is
            // narrowed back to float.
            result = new FvDataFloat(feature.substring(3), (float)fvjsobj.optDouble(feature));
        } else
            result = new FvDataString(feature, fvjsobj.optString(feature, ""));

        return result;
    }

    private static void unstreamList(FvDataList dataList, JSONArray jsarr) throws JSONException {

        // A missing or non-array value leaves the list empty instead of failing.
        if (jsarr == null)
            return;

        for (int i=0; i < jsarr.length(); i++) {
            // getJSONObject throws for an element that is not an object, which aborts the whole
            // unstream to null.
            dataList.insertItem( unstream(jsarr.getJSONObject(i)) );
        }
    }

}
