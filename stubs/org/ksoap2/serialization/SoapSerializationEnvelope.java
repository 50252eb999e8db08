// Stand-in for ksoap2's SoapSerializationEnvelope (ksoap2 is not served by Maven Central): writes
// a SOAP 1.1 envelope around the output SoapObject and reads the response body back into
// SoapObject/SoapPrimitive values. Only the members the app calls.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope {
    /** SOAP 1.1, the only version this stand-in writes. */
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** false: every primitive value gets an xsi:type attribute. */
    public boolean implicitTypes;
    /** true: properties are qualified with their object's namespace (.NET style), else unqualified. */
    public boolean dotNet;
    /** Kept for the callers; this writer never adds id/root adornments. */
    private boolean addAdornments = true;

    public Object bodyOut;
    public Object bodyIn;
    private SoapObject fault;

    public SoapSerializationEnvelope(int version) {
    }

    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The result of the call: null for an empty response element, its only part, or all its parts
     * in a Vector. A SOAP fault is thrown as IOException.
     */
    public Object getResponse() throws IOException {
        if (fault != null) {
            throw new IOException("SOAP fault: " + find(fault, "faultcode") + " " + find(fault, "faultstring"));
        }
        if (!(bodyIn instanceof SoapObject)) return bodyIn;
        SoapObject response = (SoapObject) bodyIn;
        if (response.getPropertyCount() == 0) return null;
        if (response.getPropertyCount() == 1) return response.getProperty(0);
        Vector<Object> parts = new Vector<>();
        for (int i = 0; i < response.getPropertyCount(); i++) parts.add(response.getProperty(i));
        return parts;
    }

    private static Object find(SoapObject obj, String name) {
        PropertyInfo info = new PropertyInfo();
        for (int i = 0; i < obj.getPropertyCount(); i++) {
            obj.getPropertyInfo(i, info);
            if (name.equals(info.name)) return info.value;
        }
        return null;
    }

    public void write(XmlSerializer xw) throws IOException {
        xw.setPrefix("i", XSI);
        xw.setPrefix("d", XSD);
        xw.setPrefix("v", ENV);
        xw.startTag(ENV, "Envelope");
        xw.startTag(ENV, "Body");
        writeObject(xw, (SoapObject) bodyOut, "");
        xw.endTag(ENV, "Body");
        xw.endTag(ENV, "Envelope");
    }

    private void writeObject(XmlSerializer xw, SoapObject obj, String defaultNs) throws IOException {
        String ns = obj.getNamespace() == null ? "" : obj.getNamespace();
        if (dotNet && !ns.equals(defaultNs)) xw.setPrefix("", ns);
        xw.startTag(ns, obj.getName());
        PropertyInfo info = new PropertyInfo();
        for (int i = 0; i < obj.getPropertyCount(); i++) {
            obj.getPropertyInfo(i, info);
            if (info.value instanceof SoapObject) {
                writeObject(xw, (SoapObject) info.value, dotNet ? ns : defaultNs);
                continue;
            }
            String propNs = dotNet ? ns : "";
            xw.startTag(propNs, info.name);
            if (info.value == null) {
                xw.attribute(XSI, "nil", "true");
            } else {
                if (!implicitTypes) xw.attribute(XSI, "type", "d:" + xsdType(info.value));
                xw.text(info.value.toString());
            }
            xw.endTag(propNs, info.name);
        }
        xw.endTag(ns, obj.getName());
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Double) return "double";
        if (value instanceof Float) return "float";
        return "string";
    }

    public void parse(XmlPullParser xp) throws IOException, XmlPullParserException {
        bodyIn = null;
        fault = null;
        xp.nextTag();
        xp.require(XmlPullParser.START_TAG, ENV, "Envelope");
        xp.nextTag();
        if (ENV.equals(xp.getNamespace()) && "Header".equals(xp.getName())) {
            readValue(xp, false);
            xp.nextTag();
        }
        xp.require(XmlPullParser.START_TAG, ENV, "Body");
        if (xp.nextTag() == XmlPullParser.END_TAG) return;
        boolean isFault = ENV.equals(xp.getNamespace()) && "Fault".equals(xp.getName());
        SoapObject body = (SoapObject) readValue(xp, true);
        if (isFault) fault = body;
        else bodyIn = body;
    }

    /**
     * Reads the element at the parser: a SoapObject if it has child elements (or asObject is set),
     * null if xsi:nil, else a SoapPrimitive with its text. Leaves the parser on its end tag.
     */
    private Object readValue(XmlPullParser xp, boolean asObject) throws IOException, XmlPullParserException {
        String ns = xp.getNamespace();
        String name = xp.getName();
        boolean nil = "true".equals(xp.getAttributeValue(XSI, "nil"));
        SoapObject obj = asObject ? new SoapObject(ns, name) : null;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = xp.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (obj == null) obj = new SoapObject(ns, name);
                String childNs = xp.getNamespace();
                String childName = xp.getName();
                obj.addProperty(childNs, childName, readValue(xp, false));
            } else if (event == XmlPullParser.TEXT) {
                text.append(xp.getText());
            }
        }
        if (obj != null) return obj;
        if (nil) return null;
        return new SoapPrimitive(ns, name, text.toString());
    }
}
