/*
 * Expands placeholders of the form %s{CMD(params)}, or %s:service{...} when a service name is
 * given, using an IFvData tree, string resources, a mapper or date formatting. Before each command
 * runs, its parameter text is expanded again with the inner pattern, so nested commands resolve
 * first. translateData rebuilds a data tree with every string passed through print and with
 * _Choice and _Ref lists resolved against the root data. Any placeholder that cannot be expanded
 * is logged and becomes an empty string.
 */
package com.torlerel.android.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringPrinter {
	public static final String TAG = "StringPrinter";
	
	private final Context mContext;
	private final IMapper mMapper;
	/**
	 * Group 1 holds the command letters and group 2 the parameter text, which cannot contain '}'.
	 */
	private final Pattern mPattern;
	private final Pattern mInnerPattern;
	
	/**
	 * Commands match as runs of these letters, so DT, DTR and STM are recognised; a run with no
	 * branch below, such as "S", expands to nothing.
	 */
	private static final String mMethodChars = "ADMRSTW"; 
			
	public StringPrinter(Context context, IMapper mapper, String service) {
		mContext = context;
		mMapper = mapper;
		mPattern = Pattern.compile("%s"+(service != null ? ":"+service : "")+"\\{(["+mMethodChars+"]+)\\(([^\\}]*)\\)\\}");
		// Without the %s prefix and with a greedy group, "M(map,D(Key))" yields command "M" and
		// parameter "map,D(Key)", running to the last ')'.
		mInnerPattern = Pattern.compile("(["+mMethodChars+"]+)\\((.*)\\)");
	}
	
	public String print(String s, IFvData rootData) {
		return printImpl(s, rootData, false);
	}
	
	/**
	 * Recursive calls always scan with the inner pattern, so only top-level text needs the %s
	 * prefix; a null s gives "".
	 */
	private String printImpl(String s, IFvData rootData, boolean innerPattern) {
		if (s == null)
			return "";
			
		Matcher m = (innerPattern ? mInnerPattern.matcher(s) : mPattern.matcher(s));
		
		IFvData data;
		StringBuffer result = new StringBuffer();
		// Expand embedded formatting
		
		while (m.find()) {
			String repl = null;
			String cmd = m.group(1);
			// Because parameters expand first, D(D(Ptr)) looks up the item named by Ptr's value.
			String param = printImpl(m.group(2), rootData, true);
				
			if (cmd != null) {
				if (cmd.equals("D")) {		// Data Expansion
					if (param.length() > 0) {
						if (rootData instanceof FvDataList) {
							data = ((FvDataList) rootData).findItem(param);
							if (data != null)
								repl = data.getValue();
						} else {
							if (rootData.getFeature().equals(param))
								repl = rootData.getValue();
						}
					}
				} else if (cmd.equals("T")) {	// Translation
					if (mContext != null) {
						// The first field is the string resource name and the rest are format
						// arguments; for example, "T(greeting,Bob)" calls getString(id, "Bob"). An
						// unknown name gives id 0 and no expansion.
						String[] splitParams = param.split(",");
						if (splitParams.length > 0) {
							int nameId = ResourceUtils.findStringResId(mContext, splitParams[0], 0);
							if (nameId != 0) {
								Object[] formatArgs = new Object[splitParams.length-1];
								if (splitParams.length > 1)
									System.arraycopy(splitParams, 1, formatArgs, 0, formatArgs.length);
								if (formatArgs.length > 0)
									repl = mContext.getResources().getString(nameId, formatArgs);
								else
									repl = mContext.getResources().getString(nameId);
							}
						}
					}
				} else if (cmd.equals("A")) {	// Print address
					// Limit -1 keeps trailing empty fields, so "Street,Zip,City," still gives the
					// four fields required.
					String[] splitParams = param.split(",", -1);
					if (splitParams.length == 4 && rootData instanceof FvDataList) {
						FvDataList dataList = (FvDataList) rootData;
						repl = StringUtils.formatAddress(
								dataList.findValueAsString(splitParams[0], null),
								dataList.findValueAsString(splitParams[1], null),
								dataList.findValueAsString(splitParams[2], null),
								dataList.findValueAsString(splitParams[3], null));
					}
				} else if (cmd.equals("DT")) {		// Format a DateTime
					if (param.length() > 0) {
						FvDataString dateData;
						if (rootData instanceof FvDataList)
							dateData = ((FvDataList) rootData).findItem(param, FvDataString.class);
						else if (rootData.getFeature().equals(param) && rootData instanceof FvDataString)
							dateData = (FvDataString) rootData;
						else
							dateData = null;
						// An empty value gives no expansion; a parse failure is logged and leaves
						// the placeholder empty.
						if (dateData != null && !TextUtils.isEmpty(dateData.mValue)) {
							try {
								Date date = DateTimeUtils.parseMachineReadableDateTime(dateData.mValue);
								final int flags = DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|
										DateUtils.FORMAT_NUMERIC_DATE;
								repl = DateUtils.formatDateTime(mContext, date.getTime(), flags);
							} catch (ParseException e) {
								Log.e(TAG, "Unable to format DateTime.", e);
							}
						}
					}
				} else if (cmd.equals("DTR")) {		// Format an DateTime range
					String[] splitParams = param.split(",");
					if (splitParams.length == 2 && rootData instanceof FvDataList) {
						FvDataList dataList = (FvDataList) rootData;
						FvDataString startDateData = dataList.findItem(splitParams[0], FvDataString.class);
						FvDataString endDateData = dataList.findItem(splitParams[1], FvDataString.class);
						if (startDateData != null && endDateData != null && 
								!TextUtils.isEmpty(startDateData.mValue) && !TextUtils.isEmpty(endDateData.mValue)) {
							try {
								// Both values must match this pattern exactly, including
								// milliseconds and a numeric zone offset such as +0100.
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
								Date startDate = dateFormat.parse(startDateData.mValue);
								Date endDate = dateFormat.parse(endDateData.mValue);
								if (startDate != null && endDate != null) {
									final int flags = DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|
											DateUtils.FORMAT_NUMERIC_DATE;
									repl = DateUtils.formatDateRange(mContext, startDate.getTime(), endDate.getTime(), flags);
								}
							} catch (ParseException e) {
								Log.e(TAG, "Unable to format DateTime.", e);
							}
						}
					}
				} else if (cmd.equals("M")) {	// Mapping
					// Limit 2 splits only at the first comma, so the item key after the mapping
					// name may contain commas.
					String[] splitParams = param.split(",", 2);
					if (splitParams.length == 2) {
						if (mMapper != null) {
							IFvData src = null;
							
							if (rootData instanceof FvDataList) {
								src = ((FvDataList) rootData).findItem(splitParams[1]);
							} else {
								if (rootData.getFeature().equals(splitParams[1]))
									src = rootData;
							}
							// The mapper's output is printed again, so it may hold its own
							// placeholders; src is null when the key is missing, and a null
							// mapping prints as "" without a warning.
							repl = print(mMapper.map(splitParams[0], src), rootData);
						}
					}
				} else if (cmd.equals("STM")) {		// State Machine
					String[] splitParams = param.split(",");
					if (splitParams.length > 0) {
						if (splitParams[0].equals("getNumAcks")) {
							if (splitParams.length == 3 && rootData instanceof FvDataList) {
								// Number of items in the list States/<value of param 1>/<value of param 2>/Acks
								try {
									FvDataList dataList = (FvDataList) rootData;
									// Parameters 1 and 2 name items whose values form the path;
									// with State="Open" and Step="2", "STM(getNumAcks,State,Step)"
									// counts States/Open/2/Acks. A missing State or Step item
									// throws, is logged, and leaves the placeholder empty.
									String key = "States/"+dataList.findItemOrThrow(splitParams[1]).getValue()+
											"/"+dataList.findItemOrThrow(splitParams[2]).getValue()+"/Acks";
									FvDataList acksList = dataList.findItem(key, FvDataList.class);
									if (acksList != null)
										repl = String.valueOf(acksList.getNumItems());
									else
										repl = "0";
								} catch (Exception e) {
									Log.w(TAG, "StringPrinter: STM", e);
								}
							}
						} else if (splitParams[0].equals("getNumNacks")) {
							if (splitParams.length == 3 && rootData instanceof FvDataList) {
								// Number of items in the list States/<value of param 1>/<value of param 2>/Nacks
								try {
									FvDataList dataList = (FvDataList) rootData;
									// This is the same lookup as getNumAcks, but on the Nacks
									// list; a missing list counts as "0".
									String key = "States/"+dataList.findItemOrThrow(splitParams[1]).getValue()+
											"/"+dataList.findItemOrThrow(splitParams[2]).getValue()+"/Nacks";
									FvDataList nacksList = dataList.findItem(key, FvDataList.class);
									if (nacksList != null)
										repl = String.valueOf(nacksList.getNumItems());
									else
										repl = "0";
								} catch (Exception e) {
									Log.w(TAG, "StringPrinter: STM", e);
								}
							}
						}
					}
				}
			}
			
			if (repl == null) {
				Log.w(TAG, "Unable to expand: " + m.group());
				repl = "";
			}
			// quoteReplacement stops '$' and '\' in values from being read as group references.
			m.appendReplacement(result, Matcher.quoteReplacement(repl));
		}
		m.appendTail(result);
		return result.toString();
	}
	
	/**
	 * Returns a new tree for strings and plain lists, the same object for FvDataLong, and null for
	 * other types; parent lists drop a null result.
	 */
	public IFvData translateData(IFvData data, IFvData rootData) {
		if (data instanceof FvDataString)
			return new FvDataString(data.getFeature(), print(((FvDataString) data).getValue(), rootData));
		else if (data instanceof FvDataLong)
			return data;
		else if (data instanceof FvDataList) {
			IFvData result;
			String feature = data.getFeature();
			// Directive lists are replaced by what they resolve to; _Ref needs rootData to be an
			// FvDataList because of the cast.
			if (feature.equals("_Choice"))
				result = translateChoice((FvDataList) data, rootData);
			else if (feature.equals("_Ref"))
				result = translateRef((FvDataList) data, (FvDataList) rootData);
			else {
				FvDataList dataList = new FvDataList(data.getFeature());
				for (IFvData item : ((FvDataList) data)) {
					IFvData trans = translateData(item, rootData);
					if (trans != null)
						dataList.insertItem(trans);
				}
				result = dataList;
			}
			return result;
		} else
			return null;
	}
	
	/**
	 * The expanded Path value is looked up in rootData and returned under the Name item's value,
	 * or under the target's own feature. A missing Path or target returns refData unchanged, and
	 * the target is not translated again.
	 */
	private IFvData translateRef(FvDataList refData, FvDataList rootData) {
		// Process all _Ref directives
		IFvData result;
		IFvData refPathData = refData.getItem("Path");
		if (refPathData != null) {
			String refPath = print(refPathData.getValue(), rootData);
			IFvData data = rootData.findItem(refPath);
			if (data != null) {
				String newName = refData.getValueAsString("Name", data.getFeature());
				if (data instanceof FvDataString)
					result = new FvDataString(newName, data.getValue());
				else if (data instanceof FvDataLong)
					result = new FvDataLong(newName, ((FvDataLong) data).mValue);
				else if (data instanceof FvDataList) {
					// A list already carrying the new name is returned as is; otherwise a renamed
					// list receives its items through insertAll.
					if (data.getFeature().equals(newName))
						result = data;
					else {
						result = new FvDataList(newName);
						((FvDataList) result).insertAll((FvDataList) data);
					}
				} else
					result = refData;
			} else
				result = refData;
		} else
			result = refData;
		
		return result;
	}
	
	/**
	 * Key is expanded and matched against the names of the list children of Values, falling back
	 * to the first "default"; the first item of the chosen option is translated. With
	 * Status="open", Key "%s{D(Status)}" picks the "open" option. A missing Values list, no
	 * option, or a null translation returns choiceData.
	 */
	private IFvData translateChoice(FvDataList choiceData, IFvData rootData) {
		IFvData result = null;
		// Process all _Choice directives
		try {
			String choiceKeyStr = print(choiceData.getValueAsString("Key", ""), rootData);
			// a) get all valid options for the specified case, including "default"
			// + find it in the list "Values"
			FvDataList choiceValues = choiceData.getItemOrThrow("Values", FvDataList.class);
			IFvData matchData = null;
			IFvData defaultData = null;
			// The loop stops at the first exact match; non-list children are skipped.
			for (IFvData valueData : choiceValues) {
				if (valueData instanceof FvDataList) {
					if (valueData.getFeature().equals(choiceKeyStr)) {
						matchData = valueData;
						break;
					} else if (defaultData == null && valueData.getFeature().equals("default"))
						defaultData = valueData;
				}
			}
			if (matchData == null)
				matchData = defaultData;
			if (matchData != null) {
				// b) select the first item of the matching option
				IFvData firstItem = ((FvDataList) matchData).getItemAt(0);
				// c) process item again
				result = translateData(firstItem, rootData);
			}
		} catch (FvDataException e) {
			// Ignore and return unmodified data
			return choiceData;
		}
		if (result == null)
			return choiceData;
		else 
			return result;
	}
}
