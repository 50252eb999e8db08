/*
 * Converts org.json values into an IFvData tree: objects and arrays become FvDataList nodes filled
 * by recursive calls to JsonElementToFv, and every other value becomes an FvDataString of its
 * toString text, so a number 3.5 turns into the string "3.5".
 */
package com.torlerel.android.util;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static FvDataList JsonToFvGeneric(JSONObject jo)
    {
        // The root list gets an empty feature; a null argument yields null.
        return (FvDataList)JsonElementToFv(jo, "");
    }

    public static IFvData JsonElementToFv(Object jo, String name)
    {
        //
        // NULL
        //
        if (jo == null) return null;

        //
        // JsonObject
        //
        if (jo instanceof JSONObject)
        {
            FvDataList fvObject = new FvDataList(name);
            JSONObject jObject = (JSONObject)jo;
            // Members follow JSONObject's key iteration order, which need not match the source
            // text.
            Iterator<String> iter = jObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    // JSONObject.NULL is not a Java null, so a JSON null becomes the string
                    // "null".
                    IFvData fv = JsonElementToFv(jObject.get(key), key);
                    if (fv!=null)
                        fvObject.insertItem(fv);
                } catch (JSONException e) {
                    // A key that fails is printed and skipped while the remaining keys are still
                    // converted.
                    e.printStackTrace();
                }
            }
            return fvObject;
        }
        //
        // JsonArray
        //
        if (jo instanceof JSONArray)
        {
            FvDataList fvList = new FvDataList(name);
            JSONArray jArray = (JSONArray)jo;
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    // Array elements get an empty feature, so only their insertion order keeps
                    // their positions.
                    IFvData fvElement = JsonElementToFv(jArray.get(i), "");
                    if (fvElement == null) continue;
                    fvList.insertItem(fvElement);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return fvList;
        }
        //
        // String
        //
        return new FvDataString(name, jo.toString());
    }


}
