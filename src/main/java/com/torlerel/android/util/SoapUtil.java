/*
 * Converts an FvData request list into a SOAP 1.1 call and converts the reply back into FvData.
 * soapCall reads Namespace, Method and URL, builds the request element from the optional Body item
 * through FvDataToSoapBody and addFvDataList, sends it through HttpTransportWorkaround, and passes
 * the envelope's response to convertSoapResponse. Both conversions recurse, so nested lists become
 * nested SOAP objects and nested SOAP objects become nested lists. Each method is static, and no
 * state is kept between calls.
 */
package com.torlerel.android.util;

import com.torlerel.android.comp.comm.RecoverableException;
import com.torlerel.rt.core.fvdata.FvDataBase;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import java.io.IOException;
import java.util.Iterator;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Manages conversion between SOAP and FvData.
 * <p>
 * Features of FvData storage:
 * <ul>
 * <li>The request holds 'Namespace', 'Method' and 'URL' as FvDataString items
 * and the request body as 'Body' list.
 * <li>Nested lists are converted to nested SOAP objects, other items to properties.
 * <li>The response is returned as FvDataList 'SoapRes' (or FvDataString for a
 * primitive response).
 * </ul></p>
 */

public class SoapUtil {
	public static final String TAG = "SoapUtil";

	/**
	 * A null reply gives an empty list named item. A SoapObject gives a list with one entry per
	 * primitive or nested-object property, and properties of any other kind are dropped. Any other
	 * object becomes a string item built from its toString.
	 */
	private static IFvData convertSoapResponse(String item, Object obj) {
		if(obj == null) return new FvDataList(item);
		if(obj instanceof SoapObject) {
			SoapObject soapObj = (SoapObject) obj;
			FvDataList rootList = new FvDataList(item);
			PropertyInfo pi = new PropertyInfo();
			for(int idx = 0; idx < soapObj.getPropertyCount(); ++idx) {
				soapObj.getPropertyInfo(idx, pi);
				String propName = pi.getName();
				// Unnamed properties get a fixed placeholder name so that the item still has a
				// feature.
				if(propName == null) propName = "wtf";
				Object propValue = pi.getValue();
				if(propValue instanceof SoapPrimitive) {
					IFvData data = new FvDataString(propName, propValue.toString());
					rootList.insertItem(data);
				}
				else if(propValue instanceof SoapObject) {
					IFvData data = convertSoapResponse(propName, propValue);
					rootList.insertItem(data);
				}
			}
			return rootList;
		}
		else {
			return new FvDataString(item, obj.toString());
		}
	}

	/**
	 * Data that is not a list, including null when the request has no Body item, gives a request
	 * element with no children.
	 */
	private static SoapObject FvDataToSoapBody(String namespace, String function, IFvData data)
	{
		SoapObject request = new SoapObject(namespace, function);
		if(data instanceof FvDataList) {
			addFvDataList(request, namespace, (FvDataList) data);
		}
		return request;
	}
	
	/**
	 * Items are added in iteration order. Each nested list becomes a child SOAP object in the same
	 * namespace, named by its feature, and every other item becomes a property holding its raw
	 * value.
	 */
	private static void addFvDataList(SoapObject soapBody, String namespace, FvDataList dataList)
	{
		Iterator<IFvData> elements = dataList.iterator();
		while(elements.hasNext()) {
			IFvData data = elements.next();
			if(data instanceof FvDataList) {
				SoapObject soapObj = new SoapObject(namespace, data.getFeature());
				addFvDataList(soapObj, namespace, (FvDataList) data);
				soapBody.addSoapObject(soapObj);
			}
			else {
				soapBody.addProperty(data.getFeature(), data.getValue());
			}
		}
	}

	public static IFvData soapCall(FvDataList request) throws FvDataException, XmlPullParserException, IOException, RecoverableException
	{
		// A missing Namespace, Method or URL throws FvDataException before any request is sent.
		String namespace = request.getItemOrThrow("Namespace", FvDataString.class).mValue;
		String function = request.getItemOrThrow("Method", FvDataString.class).mValue;
		String url = request.getItemOrThrow("URL", FvDataString.class).mValue;
		// The SOAP action is plain concatenation: namespace "ns/" and method "Get" give "ns/Get",
		// so any separator must already end the namespace.
		String namefunction = namespace + function;
		
		// SOAP call:
		SoapObject chosenSoapBody = FvDataToSoapBody(namespace, function, request.getItem("Body"));
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		// Envelope set up for a .NET-style service: no id or type adornments, and implicit types
		// instead of explicit type attributes.
		envelope.setAddAdornments(false);
		envelope.implicitTypes = true;
		envelope.dotNet = true;
		envelope.setOutputSoapObject(chosenSoapBody);

		HttpTransportWorkaround androidHttpTransport = new HttpTransportWorkaround(url);
		try {
			androidHttpTransport.call(namefunction, envelope);
		}
		catch (XmlPullParserException e) {
			throw e;
		}
		catch (NullPointerException e) {
			throw new RecoverableException(e);
		}
		
        // The reply is always rooted under the name SoapRes.
        return convertSoapResponse("SoapRes", envelope.getResponse());
	}


}
