/*
 * Serializes an IFvData tree to XML and parses it back, using one of two tag vocabularies held in
 * TagNames: standard long names or light short ones. Output is always wrapped in a data element;
 * lists recurse through writeList, and each leaf becomes an element with the feature as an
 * attribute and the value as text, byte arrays as hex. Parsing runs the other way: readFvData
 * reads the data element's children, readList recurses into list elements, readText pulls a leaf's
 * text, and skip steps over unknown elements. Exceptions named in each catch are logged and become
 * null.
 */
package com.torlerel.android.util;

import android.util.Log;
import android.util.Xml;

import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class FvDataXmlStreamer {
    private static final String TAG = "FvDataXmlStreamer";

    /**
     * A null namespace writes and matches tags and attributes without any namespace.
     */
    private static final String ns = null;

    public static String stream(IFvData data) {
        return stream(data, TagNames.getStandardTagNames());
    }

    public static String streamLight(IFvData data) {
        return stream(data, TagNames.getLightTagNames());
    }

    /**
     * Example with light names: a long "n" with value 5 yields <d><u f="n">5</u></d> after the XML
     * declaration.
     */
    private static String stream(IFvData data, TagNames tn) {
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(ns, tn.dataTag);

            // These top-level branches repeat the per-item output in writeList, so a change to a
            // leaf format must be made in both places or a single streamed value and a list member
            // will differ.
            if (data instanceof FvDataList) {
                writeList( (FvDataList)data, serializer, tn);
            } else if (data instanceof FvDataString) {
                serializer.startTag(ns, tn.stringTag);
                serializer.attribute(ns, tn.featureTag, data.getFeature());
                serializer.text( ((FvDataString)data).mValue );
                serializer.endTag(ns, tn.stringTag);
            } else if (data instanceof FvDataLong) {
                serializer.startTag(ns, tn.intTag);
                serializer.attribute(ns, tn.featureTag, data.getFeature());
                serializer.text( String.valueOf(((FvDataLong)data).mValue) );
                serializer.endTag(ns, tn.intTag);
            } else if (data instanceof FvDataFloat) {
                serializer.startTag(ns, tn.floatTag);
                serializer.attribute(ns, tn.featureTag, data.getFeature());
                serializer.text( String.valueOf(((FvDataFloat)data).mValue) );
                serializer.endTag(ns, tn.floatTag);
            } else if (data instanceof FvDataArray) {
                serializer.startTag(ns, tn.arrayTag);
                serializer.attribute(ns, tn.featureTag, data.getFeature());
                // Bytes are written as hex text, which the readers turn back with
                // hexStringToByteArray.
                serializer.text( StringUtils.bytesToHex(((FvDataArray)data).mValue) );
                serializer.endTag(ns, tn.arrayTag);
            }

            serializer.endTag(ns, tn.dataTag);
            serializer.flush();
            return writer.toString();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "stream", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "stream", e);
        } catch (IOException e) {
            Log.e(TAG, "stream", e);
        }
        return null;
    }

    private static void writeList(FvDataList dataList, XmlSerializer serializer, TagNames tn)
            throws IllegalArgumentException, IllegalStateException, IOException {

        // A list named "_root_" writes no element of its own, so its children sit directly under
        // the data element; readFvData wraps several top-level elements in a "_root_" list, so
        // such a list reads back as one, except that a single child comes back alone.
        if (!dataList.getFeature().equals("_root_")) {
            serializer.startTag(ns, tn.listTag);
            serializer.attribute(ns, tn.featureTag, dataList.getFeature());
        }

        for (IFvData data : dataList) {
            if (data instanceof FvDataList) {
                writeList( (FvDataList)data, serializer, tn);
            } else if (data instanceof FvDataString) {
                serializer.startTag(ns, tn.stringTag);
                serializer.attribute(ns, tn.featureTag, data.getFeature());
                serializer.text( ((FvDataString)data).mValue );
                serializer.endTag(ns, tn.stringTag);
            } else if (data instanceof FvDataLong) {
                serializer.startTag(ns, tn.intTag);
                serializer.attribute(ns, tn.featureTag, data.getFeature());
                serializer.text( String.valueOf(((FvDataLong)data).mValue) );
                serializer.endTag(ns, tn.intTag);
            } else if (data instanceof FvDataFloat) {
                serializer.startTag(ns, tn.floatTag);
                serializer.attribute(ns, tn.featureTag, data.getFeature());
                serializer.text( String.valueOf(((FvDataFloat)data).mValue) );
                serializer.endTag(ns, tn.floatTag);
            } else if (data instanceof FvDataArray) {
                serializer.startTag(ns, tn.arrayTag);
                serializer.attribute(ns, tn.featureTag, data.getFeature());
                serializer.text( StringUtils.bytesToHex(((FvDataArray)data).mValue) );
                serializer.endTag(ns, tn.arrayTag);
            }
        }

        // This check must mirror the one above so start and end tags stay balanced.
        if (!dataList.getFeature().equals("_root_")) {
            serializer.endTag(ns, tn.listTag);
        }
    }

    public static IFvData unstream(Reader reader) {
        return unstream(reader, TagNames.getStandardTagNames());
    }

    public static IFvData unstreamLight(Reader reader) {
        return unstream(reader, TagNames.getLightTagNames());
    }

    private static IFvData unstream(Reader reader, TagNames tn) {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw tag text that the TagNames
            // fields are compared against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            // nextTag moves onto the first start tag, which readFvData requires to be the data
            // element.
            parser.nextTag();

            return readFvData(parser, tn);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "unstream", e);
        } catch (IOException e) {
            Log.e(TAG, "unstream", e);
        } finally {
            // The reader is closed on every outcome, so callers must not use it afterwards.
            try {
                reader.close();
            } catch (IOException e) { }
        }

        return null;
    }

    private static IFvData readFvData(XmlPullParser parser, TagNames tn) throws XmlPullParserException, IOException {
        // Throws when the outer element is not this vocabulary's data tag, for example light XML
        // read with standard names, which unstream turns into null.
        parser.require(XmlPullParser.START_TAG, ns, tn.dataTag);

        IFvData data = null;
        FvDataList dataList = null;

        // Each branch consumes its whole child element, so the first END_TAG reached here is the
        // data element's own end.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // more than one top-level element: collect them in a root list
            if (data != null && dataList == null) {
                // The first element moves into the list only when a second one appears, so a lone
                // element is returned unwrapped.
                dataList = new FvDataList("_root_");
                dataList.insertItem(data);
            }
            String name = parser.getName();
            if (name.equals(tn.listTag)) {
                data = new FvDataList( parser.getAttributeValue(ns, tn.featureTag) );
                readList(parser, (FvDataList)data, tn);
            } else if (name.equals(tn.stringTag) || name.equals("fvwcs")) {
                String feature = parser.getAttributeValue(ns, tn.featureTag);
                String str = readText(parser);
                data = new FvDataString(feature, str);
            } else if (name.equals(tn.intTag)) {
                String feature = parser.getAttributeValue(ns, tn.featureTag);
                String str = readText(parser);
                // Long.valueOf throws NumberFormatException for non-numeric text; unstream catches
                // neither it nor the parser failures of Float.valueOf, so they reach the caller.
                long value = Long.valueOf(str);
                data = new FvDataLong(feature, value);
            } else if (name.equals(tn.floatTag)) {
                String feature = parser.getAttributeValue(ns, tn.featureTag);
                String str = readText(parser);
                float value = Float.valueOf(str);
                data = new FvDataFloat(feature, value);
            } else if (name.equals(tn.arrayTag)) {
                String feature = parser.getAttributeValue(ns, tn.featureTag);
                String str = readText(parser);
                byte[] value = StringUtils.hexStringToByteArray(str);
                data = new FvDataArray(feature, value);
            } else {
                // Unknown elements are skipped and leave data null, so nothing is added for them.
                skip(parser);
                data = null;
            }
            if (data != null && dataList != null) {
                dataList.insertItem(data);
            }
        }
        // An empty data element yields null.
        return dataList != null ? dataList : data;
    }

    /**
     * Fills parent with its children in document order; nested lists are read completely before
     * being inserted, so parent receives finished children.
     */
    private static void readList(XmlPullParser parser, FvDataList parent, TagNames tn) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, tn.listTag);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals(tn.listTag)) {
                FvDataList child = new FvDataList( parser.getAttributeValue(ns, tn.featureTag) );
                readList(parser, child, tn);
                parent.insertItem(child);
            } else if (name.equals(tn.stringTag) || name.equals("fvwcs")) {
                String feature = parser.getAttributeValue(ns, tn.featureTag);
                String str = readText(parser);
                parent.insertItem(new FvDataString(feature, str));
            } else if (name.equals(tn.intTag)) {
                String feature = parser.getAttributeValue(ns, tn.featureTag);
                String str = readText(parser);
                long value = Long.valueOf(str);
                parent.insertItem(new FvDataLong(feature, value));
            } else if (name.equals(tn.floatTag)) {
                String feature = parser.getAttributeValue(ns, tn.featureTag);
                String str = readText(parser);
                // Unlike the top level, float text that fails to parse becomes NaN rather than an
                // exception.
                float value = Float.NaN;
                try {
                    value = Float.valueOf(str);
                } catch (NumberFormatException e) { }
                parent.insertItem(new FvDataFloat(feature, value));
            } else if (name.equals(tn.arrayTag)) {
                String feature = parser.getAttributeValue(ns, tn.featureTag);
                String str = readText(parser);
                try {
                    byte[] value = StringUtils.hexStringToByteArray(str);
                    parent.insertItem(new FvDataArray(feature, value));
                } catch (Exception e) {
                    // Unparseable hex keeps the raw text as a string node, e.g. feature "key"
                    // becomes "key_array_error", so the rest of the list still loads.
                    parent.insertItem(new FvDataString(feature + "_array_error", str));
                    Log.e(TAG, "Exception parsing Array: " + feature);
                }
            } else {
                Log.w(TAG, "readList: skipping tag: " + name);
                skip(parser);
            }
        }
    }

    /**
     * For an empty element the next event is its END_TAG and "" is returned; otherwise the text is
     * read and nextTag advances to the END_TAG. Either way the parser ends on the element's end
     * tag, so the caller's next() continues with the sibling.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Counts nesting from the current start tag to its matching end; for <x><y/></x>, start y
     * gives 2, end y gives 1, end x gives 0.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // The caller must be positioned on a start tag; this exception is not among those
            // unstream catches.
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
     }

    /**
     * Element names for each node kind plus the attribute name that carries the feature; a
     * document must be read with the same set it was written with.
     */
    static class TagNames {
        String dataTag;
        String featureTag;
        String stringTag;
        String intTag;
        String floatTag;
        String arrayTag;
        String listTag;

        public TagNames(String data, String feature, String string,
                String integer, String floating, String array, String list) {
            dataTag = data;
            featureTag = feature;
            stringTag = string;
            intTag = integer;
            floatTag = floating;
            arrayTag = array;
            listTag = list;
        }

        static TagNames getStandardTagNames() {
            return new TagNames("fvdata", "feat", "fvsz", "fvu32", "fvfp", "fvba", "fvls");
        }

        static TagNames getLightTagNames() {
            return new TagNames("d", "f", "s", "u", "fp", "a", "l");
        }
    }
    
}
