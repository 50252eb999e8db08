/*
 * Converts FvData trees to and from a compact one-line text form following the grammar below.
 * stream dispatches on the runtime type to a per-type writer, and streamList recurses into its
 * elements. unstream reads the type letter and passes one StringReader through per-type readers.
 * Each reader consumes its own text, including the ';' or ']' that ends it, so the reader's
 * position is the only state shared between calls. Attribute maps are written and read by their
 * own pair of methods, in parentheses right after the type letter.
 */
package com.torlerel.rt.core.fvdata;

import com.torlerel.rt.core.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

/**
 * ABNF
 * <p><pre>
 *  &lt;ident&gt;        ::= continous sequence of printable, unspaced characters
 *  &lt;attrib&gt;       ::= '(' {&lt;ident&gt; '=' '"' &lt;value&gt; '"' [&lt;ws&gt;]}* ')'
 *  &lt;value&gt;        ::= sequence of printable, unquoted or escaped by '\' characters 
 *  &lt;data&gt;         ::= &lt;list&gt; | &lt;string&gt; | &lt;long&gt; | &lt;float&gt; | &lt;blob&gt;
 *  &lt;list&gt;         ::= 'L' [&lt;attrib&gt;] ':' &lt;ident&gt; ':' '[' {&lt;data&gt; [&lt;ws&gt;] (';' | ']')}
 *  &lt;string&gt;       ::= 'S' [&lt;attrib&gt;] ':' &lt;ident&gt; ':' &lt;value&gt;
 *  &lt;long&gt;         ::= 'I' [&lt;attrib&gt;] ':' &lt;ident&gt; ':' ['+'|'-'] &lt;int64&gt;
 *  &lt;float&gt;        ::= 'F' [&lt;attrib&gt;] ':' &lt;ident&gt; ':' &lt;float32&gt;
 *  &lt;blob&gt;         ::= 'A' [&lt;attrib&gt;] ':' &lt;ident&gt; ':' &lt;hex-sequ&gt;
 *  &lt;ws&gt;           ::= 'space' | 'tab' | &lt;newline&gt;
 * </pre></p>
 *
 */
public    class FvDataCompactStreamer {

	/**
	 * Convert data into a string
	 * @param data data to convert, must not be null
	 * @return string representation of passed data object.
	 */
	public    static String stream(IFvData data)
	{
		// A type not matched below, null included, leaves the buffer empty and yields "".
		StringBuffer tmp = new StringBuffer();
		if (data instanceof FvDataList){
			streamList((FvDataList)data, tmp);
		} else if (data instanceof FvDataString){
			streamString((FvDataString)data, tmp);
		} else if (data instanceof FvDataLong){
			streamLong((FvDataLong)data, tmp);
		} else if (data instanceof FvDataFloat){
			streamFloat((FvDataFloat)data, tmp);
		} else if (data instanceof FvDataArray){
			streamArray((FvDataArray)data, tmp);
		}

		return tmp.toString();
	}


	private	    static void streamList(FvDataList list, StringBuffer out)
	{
		out.append("L");
		streamAttributes(list.getAttributes(), out);
		out.append(":" + list.mFeature + ":[");
		ListIterator<IFvData> it = list.listIterator();
		while(it.hasNext()){
			IFvData elem = it.next();
			if (elem instanceof FvDataList){
				streamList((FvDataList)elem, out);
			} else if (elem instanceof FvDataString){
				streamString((FvDataString)elem, out);
			} else if (elem instanceof FvDataLong){
				streamLong((FvDataLong)elem, out);
			} else if (elem instanceof FvDataFloat){
				streamFloat((FvDataFloat)elem, out);
			} else if (elem instanceof FvDataArray){
				streamArray((FvDataArray)elem, out);
			}
			// ';' goes only between elements, so L:x:[S:a:b;I:n:5] has none before ']' and an
			// empty list is L:x:[].
			if (it.hasNext()){
				out.append(';');
			}	
		}
		out.append("]");		
	}

	private	    static void streamString(FvDataString item, StringBuffer out)
	{
		out.append("S");
		streamAttributes(item.getAttributes(), out);
		out.append(":");
		// Feature names are written without escaping; readers take the feature as everything up to
		// the next ':' (lists also stop at '[').
		out.append(item.mFeature);
		out.append(':');
		// Each backslash, ':', ';', '[' and ']' gets a backslash in front, e.g. a;b[c] becomes
		// a\;b\[c\]; unstreamString drops the backslash and keeps the char.
		out.append(item.mValue.replaceAll("[\\\\:;\\[\\]]", "\\\\$0"));
	}

	private	    static void streamLong(FvDataLong data, StringBuffer out)
	{
		out.append("I");
		streamAttributes(data.getAttributes(), out);
		out.append(":");
		out.append(data.mFeature);
		out.append(':');
		out.append(data.mValue);
	}

	private     static void streamFloat(FvDataFloat data, StringBuffer out)
	{
		out.append("F");
		streamAttributes(data.getAttributes(), out);
		out.append(":");
		out.append(data.mFeature);
		out.append(':');
		// String.valueOf gives forms such as 1.5, NaN or 1.0E10, all of which Float.valueOf reads
		// back.
		out.append(String.valueOf(data.mValue));
	}

	private     static void streamArray(FvDataArray data, StringBuffer out)
	{
		out.append("A");
		streamAttributes(data.getAttributes(), out);
		out.append(":");
		out.append(data.mFeature);
		out.append(':');
		// Hex text here is decoded on read by StringUtils.hexStringToByteArray.
		out.append(StringUtils.bytesToHex(data.mValue));
	}

	private     static void streamAttributes(Map<String, String> attribs, StringBuffer out)
	{
		if (attribs != null)
		{
			out.append('(');
			// Entries come out in HashMap iteration order, which is not fixed, so equal maps may
			// stream to different text.
			for (Map.Entry<String, String> entry : attribs.entrySet())
			{
				out.append(entry.getKey());
				out.append("=\"");
				// Backslashes and double quotes are escaped; every entry, the last included, ends with a
				// space before ')'.
				out.append(entry.getValue().replace("\\", "\\\\").replace("\"", "\\\""));
				out.append("\" ");
			}
			out.append(')');			
		}
	}

	/**
	 * Convert passed string into a data object
	 * @param str string to convert
	 * @return data object represented by the passed string
	 * @throws IOException 
	 * @throws IllegalStateException 
	 */
	public static IFvData unstream(String str) throws IOException, IllegalStateException
	{
		StringReader sr = new StringReader(str);
		IFvData ret = null;
		
		int ch = sr.read();
		// Leading whitespace is skipped; whitespace-only input throws "Premature end of stream",
		// while empty input falls to the default case as "Unknown type".
		while (Character.isWhitespace(ch))
		{
			ch = sr.read();
			if (ch == -1)
				throw new IllegalStateException("Premature end of stream");
		}

		switch(ch)
		{
		case 'S':	ret = unstreamString(sr);	break;
		case 'I':	ret = unstreamLong(sr);		break;
		case 'F':	ret = unstreamFloat(sr);	break;
		case 'A':	ret = unstreamArray(sr);	break;
		case 'L':	ret = unstreamList(sr);		break;
		default:	
			throw new IllegalStateException("Unknown type: " + (char)ch);
		}
		// Only the first item is parsed; any text after its ending ';' or ']' is left unread.
		return ret;
	}
	
	private static FvDataString unstreamString(StringReader sr) throws IOException
	{
		Map<String,String> attrs = null;
		int ch = sr.read();
		// A '(' right after the type letter opens an attribute block that must be followed by ':';
		// otherwise ':' must come at once. Every reader repeats this step.
		if (ch == '(')
		{
			attrs = unstreamAttributes(sr);
			if (sr.read() != ':')
				throw new IllegalStateException("Missing ':' after type");
		}
		else if (ch != ':')
		{
			throw new IllegalStateException("Missing ':' after type");
		}
		StringBuffer feature = new StringBuffer();
		StringBuffer value = new StringBuffer();
		// The feature runs to the first ':' with no escape handling; running out of input first
		// throws.
		while ((ch = sr.read()) != ':' && ch > -1)
			feature.append((char)ch);
		if (ch == -1)
			throw new IllegalStateException("Premature end of stream");
				
		while ((ch = sr.read()) > -1)
		{
			// A backslash keeps the next char literally, so \; and \] stay in the value; a
			// backslash at end of input is dropped.
			if (ch == '\\')
			{
				ch = sr.read();
				if (ch > -1)
					value.append((char)ch);
				continue;
			}
			// End of input also ends the value, which is how a top-level item terminates.
			if (ch == ';' || ch == ']')
				break;
			value.append((char)ch);
		}
		
		FvDataString fvDataString = new FvDataString(feature.toString(), value.toString());
		if (attrs != null)
			fvDataString.setAttributes(attrs);

		return fvDataString;
	}

	private static FvDataLong unstreamLong(StringReader sr) throws IOException
	{
		Map<String,String> attrs = null;
		int ch = sr.read();
		if (ch == '(')
		{
			attrs = unstreamAttributes(sr);
			if (sr.read() != ':')
				throw new IllegalStateException("Missing ':' after type");
		}
		else if (ch != ':')
		{
			throw new IllegalStateException("Missing ':' after type");
		}
		StringBuffer feature = new StringBuffer();
		StringBuffer value = new StringBuffer();
		while ((ch = sr.read()) != ':' && ch > -1)
			feature.append((char)ch);
		if (ch == -1)
			throw new IllegalStateException("Premature end of stream");
				
		while ((ch = sr.read()) > -1)
		{
			if (ch == ';' || ch == ']')
				break;
			value.append((char)ch);
		}

		// Long.valueOf throws NumberFormatException for text that is not a valid long, such as
		// empty text or an out-of-range number.
		FvDataLong fvDataLong = new FvDataLong(feature.toString(), Long.valueOf(value.toString()));
		if (attrs != null)
			fvDataLong.setAttributes(attrs);

		return fvDataLong;
	}


	private static IFvData unstreamFloat(StringReader sr) throws IOException
	{
		Map<String,String> attrs = null;
		int ch = sr.read();
		if (ch == '(')
		{
			attrs = unstreamAttributes(sr);
			if (sr.read() != ':')
				throw new IllegalStateException("Missing ':' after type");
		}
		else if (ch != ':')
		{
			throw new IllegalStateException("Missing ':' after type");
		}

		StringBuffer feature = new StringBuffer();
		StringBuffer value = new StringBuffer();
		while ((ch = sr.read()) != ':' && ch > -1)
			feature.append((char)ch);
		if (ch == -1)
			throw new IllegalStateException("Premature end of stream");
				
		while ((ch = sr.read()) > -1)
		{
			if (ch == ';' || ch == ']')
				break;
			value.append((char)ch);
		}

		// Float.valueOf throws NumberFormatException on empty or malformed text; the result is
		// unboxed for the constructor.
		FvDataFloat data = new FvDataFloat(feature.toString(), Float.valueOf(value.toString()));
		if (attrs != null)
			data.setAttributes(attrs);

		return data;
	}

	private static IFvData unstreamArray(StringReader sr) throws IOException
	{
		Map<String,String> attrs = null;
		int ch = sr.read();
		if (ch == '(')
		{
			attrs = unstreamAttributes(sr);
			if (sr.read() != ':')
				throw new IllegalStateException("Missing ':' after type");
		}
		else if (ch != ':')
		{
			throw new IllegalStateException("Missing ':' after type");
		}

		StringBuffer feature = new StringBuffer();
		StringBuffer value = new StringBuffer();
		while ((ch = sr.read()) != ':' && ch > -1)
			feature.append((char)ch);
		if (ch == -1)
			throw new IllegalStateException("Premature end of stream");
				
		// Hex has no escapes, so the value ends at the first ';' or ']'.
		while ((ch = sr.read()) > -1)
		{
			if (ch == ';' || ch == ']')
				break;
			value.append((char)ch);
		}

		FvDataArray data = new FvDataArray(feature.toString(), StringUtils.hexStringToByteArray(value.toString()));
		if (attrs != null)
			data.setAttributes(attrs);

		return data;
	}

	private static FvDataList unstreamList(StringReader sr) throws IOException
	{
		Map<String,String> attrs = null;
		int ch = sr.read();
		if (ch == '(')
		{
			attrs = unstreamAttributes(sr);
			if (sr.read() != ':')
				throw new IllegalStateException("Missing ':' after type");
		}
		else if (ch != ':')
		{
			throw new IllegalStateException("Missing ':' after type");
		}

		StringBuffer feature = new StringBuffer();
		while ((ch = sr.read()) != ':' && ch != '[' && ch > -1)
			feature.append((char)ch);
		if (ch == -1)
			throw new IllegalStateException("Premature end of stream");
		
		// When the feature stopped at ':', the next char must be '['; when it stopped at '[', as
		// in L:x[S:a:b], the bracket is already consumed.
		if ( ch != '[')
			if (sr.read() != '[')
				throw new IllegalStateException("Missing '['");
		
		FvDataList list = new FvDataList(feature.toString());
		if (attrs != null)
			list.setAttributes(attrs);

		// Each element consumes its own ';' or ']', so a ';' or ']' seen here closes this list. In
		// L:x:[S:a:b;S:c:d] the second string takes the ']' and the loop ends at end of input;
		// L:x:[] ends at once and also consumes the ';' or ']' that follows it.
		while ((ch = sr.read()) > -1)
		{
			if (ch == ';' || ch == ']')
			{
				if (ch == ']' && !list.listIterator().hasNext())
					sr.read();
				break;
			}
			// Whitespace between elements is skipped; whitespace after a scalar value stays in
			// that value, since readers stop only at ';' or ']'.
			if (Character.isWhitespace(ch))
				continue;
			
			switch(ch)
			{
			case 'S': list.insertItem(unstreamString(sr));	break;
			case 'I': list.insertItem(unstreamLong(sr));	break;
			case 'F': list.insertItem(unstreamFloat(sr));	break;
			case 'A': list.insertItem(unstreamArray(sr));	break;
			case 'L': list.insertItem(unstreamList(sr));	break;
			default:	
				throw new IllegalStateException("Unknown type: " + (char)ch + " in " + sr.toString());
			}
		}
		return list;
	}

	private static Map<String,String> unstreamAttributes(StringReader sr) throws IOException
	{
		// Three-state parser: 0 skips whitespace and starts a name, 1 collects the name up to '=',
		// 2 collects the quoted value with backslash escapes. Trace: a="x\"y" b="z") gives a to
		// x"y and b to z.
		Map<String,String> ret = new HashMap<String, String>();
		StringBuffer name = new StringBuffer();
		StringBuffer value = new StringBuffer();
		
		int ch = sr.read();
		int state = 0;
		// Reading stops at ')', which is consumed so the caller reads ':' next; end of input
		// returns the pairs collected so far without error.
		while (ch != ')' && ch > -1)
		{
			if (state == 0)			// Initial state, skip whitespace
			{
				if ( ! Character.isWhitespace(ch))
				{
					name.setLength(0);
					name.append((char)ch);
					state = 1;
				}				
			}
			else if (state == 1)	// Parsing attribute identifier
			{
				if (ch == '=')
				{
					value.setLength(0);
					ch = sr.read();
					// '=' must be followed directly by '"'; whitespace before '=' becomes part of
					// the name.
					if (ch == '"')
						state = 2;
					else 
						throw new IllegalStateException("Missing '\"' in attribute value");
				}
				else
				{
					name.append((char)ch);
				}
			}
			else if (state == 2)	// Parsing attribute value
			{
				if (ch == '"')
				{
					// A repeated name keeps its last value, since put replaces it; a value never
					// closed by '"' is not stored.
					ret.put(name.toString(), value.toString());
					state = 0;
				}
				else if (ch == '\\')
				{
					ch = sr.read();
					if (ch > -1)
						value.append((char)ch);
				}
				else
				{
					value.append((char)ch);
				}
			}
			ch = sr.read();
		}
		return ret;
	}
}
