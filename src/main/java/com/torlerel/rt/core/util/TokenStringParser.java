/*
 * Converts between a byte string of marker-delimited fields and an FvDataList. parse splits the
 * bytes at every byte whose value is a listed token and stores each field as an FvDataString keyed
 * by the token number. generate writes the keys back as bytes, each followed by its value in
 * ISO-8859-1. Token 0x1B introduces an extended token whose next byte is a sub-number, keyed as
 * "27_" plus that number.
 */
package com.torlerel.rt.core.util;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TokenStringParser {

	 private final static int TOKENS[] = {    160,162,164,165,166,168,169,170,171,172,174,175,177,178,179,181,182,183,185,186,187,188,189,190, 0x1B, 0xF0, 0xFE  };

	private static final String TAG = "TokenStringParser";

	
	
	/**
	 * Example: bytes A0 'a' 'b' A2 'c' give markers at 0 and 3, so key "160" gets "ab" (length
	 * 3-0-1) and "162" gets "c" (length 5-3-1). Bytes before the first marker are dropped.
	 */
	public static FvDataList parse(final byte data[])
	{
		List<Integer> idxList = new ArrayList<Integer>();
		
		for(int i=0; i<data.length;i++){
			int t = getTokenNumber(data, i);
			
			if(isToken(t)) {
				idxList.add(i);
			}
		}
		FvDataList tokens = new FvDataList("Tokens");
		
		int nodes = idxList.size();
		
		for (int i = 0; i < nodes; i++) {
			try {
				int idx = idxList.get(i);
				int len = ((i < nodes - 1) ? idxList.get(i+1) : data.length) - idx - 1;
				
				int token = getTokenNumber(data, idx);
				
				String key, value;
				
				// A 0x1B at the very end, or directly before another marker, leaves no room for a
				// sub-number and is stored as "27" with an empty value.
				if (token == 0x1B) { // extended token
					if (len == 0) {
						Trace.e(TAG,"Extended token with zero length");
						key = "27";
						value = "";
					} else {
						token = getTokenNumber(data, idx + 1);
						idx ++; 
						len --;

						key = "27" + "_" + String.valueOf(token);
						value = new String(data, idx+1, len, "ISO-8859-1");
					}
				} else {
					key =  String.valueOf(token);
					value = new String(data, idx+1, len, "ISO-8859-1");
				}
				tokens.insertItem(new FvDataString(key, value));
				
			} catch (Exception e) {
				Trace.e(TAG,"Unable to parse token string",e);
			}
		}

		return tokens;
	}

	private static boolean isToken(final int token) {
		for(int i=0;i<TOKENS.length;i++){
			if(TOKENS[i] == token) return true;
		}
		return false;
	}

	private static int getTokenNumber(final byte []data, final int i) {
		return data[i]&0xFF;
	}


	/**
	 * Each key is written as one byte per underscore-separated number, e.g. "27_5" becomes 1B 05
	 * and "160" becomes A0. Long and float values are written as decimal text, and other data
	 * types add only their key bytes. An exception stops generation and returns the bytes written
	 * so far.
	 */
	public static byte[] generate(FvDataList tokens) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();

		try {
			for(IFvData token : tokens){
				// numeric tokens become corresponding strings
				final String tokenKeys[];
				if(token.getFeature().startsWith("27_")){
					tokenKeys = token.getFeature().split("_");
				} else {
					tokenKeys = new String[]{ token.getFeature() };
				}
				
				for(String key : tokenKeys){
					b.write(Integer.valueOf(key) & 0xFF);
				}
				
				if(token instanceof FvDataString){
					b.write(token.getValue().getBytes("ISO-8859-1"));
				}
				else if(token instanceof FvDataLong) {
					b.write(String.valueOf(((FvDataLong) token).mValue).getBytes("ISO-8859-1"));
				}
				else if(token instanceof FvDataFloat) {
					b.write(String.valueOf(((FvDataFloat) token).mValue).getBytes("ISO-8859-1"));
				}
			}
		} catch (Exception e) {
			Trace.e(TAG,"Unable to generate token string",e);
		}

		return b.toByteArray();
	}
	
}
