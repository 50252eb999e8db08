/*
 * Holds one REST request (id, path, method, body) in public fields and turns it into a JSON
 * object, whose text is also what toString returns.
 */
package com.torlerel.android.util;

import com.torlerel.rt.core.Trace;

import org.json.JSONObject;

public class RestRequest {
	public String mId;
	public String mPath;
	public String mMethod;
	public String mContent;

	public RestRequest(String id, String path) {
		super();
		setValues(id, path, null, null);
	}
	
	public RestRequest(String id, String path, String meth, String cnt) {
		super();
		setValues(id, path, meth, cnt);
	}
	
	public void setValues(String id, String path, String meth, String cnt) {
		mId = id;
		mPath = path;
		mMethod = meth;
		mContent = cnt;
	}
	
	@Override
	public String toString() {
		return getJson().toString();
	}

	public JSONObject getJson() {
		try {
			JSONObject rootObj = new JSONObject();
			rootObj.put("Id", mId);
			rootObj.put("Path", mPath);
			// Method and Content are written only for a non-empty method other than GET, in any
			// case; e.g. "post" with content "x" yields Id, Path, Method and Content, while "get"
			// with content "x" yields only Id and Path.
			if(mMethod != null && !mMethod.isEmpty() && !mMethod.equalsIgnoreCase("GET")) {
				rootObj.put("Method", mMethod);
				if(mContent != null && !mContent.isEmpty()) {
					rootObj.put("Content", mContent);
				}
			}
			return rootObj;
		}
		catch(Exception ex) {
			Trace.e("GatsMacroSender", "RestRequest.getJson", ex);
		}
		// Reached only when building the JSON throws, after the error is traced.
		return null;
	}

}
