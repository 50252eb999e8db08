/*
 * Serves temperature ranges kept in a local SQLite database and remembers which range is assigned
 * to each asset and sensor index. On construction it compares the stored ranges with the supplied
 * defaults. When the table is empty or the two sets differ, it rebuilds the tables with a "none"
 * row plus every default. Reads go through TemperaturesDatabaseHelper and become TemperatureRange
 * objects whose names are resolved with the Android context. Lookups fall back to the "none" range
 * when nothing matches.
 */
package com.solmetor.lib.proxy.common.temperatureranges;

import android.content.Context;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.temperatureranges.model.RealmSensorRangeCache;
import com.solmetor.lib.proxy.common.temperatureranges.model.RealmTemperRange;

import eu.ralvara.common.model.TemperatureRange;

import java.util.ArrayList;
import java.util.List;

public class CompTemperatureRanges extends Component implements ITemperatureRanges {

	private Context context;
	/**
	 * Created in the constructor and closed in onShutdown; every read and write of this component
	 * goes through it.
	 */
	private TemperaturesDatabaseHelper databaseHelper;
	/**
	 * Never null after construction. A null argument becomes an empty list, so the update check
	 * then fires only for an empty table or for stored rows other than "none".
	 */
	private final ArrayList<RealmTemperRange> defaultTemperatureRanges;

	// no temperature range (default) and its alternative text for the list
	private static final String TEMPRANGE_NONE = "temprange_none";
    private static final String TEMPRANGE_NONE_ALTTEXT = "temprange_none_alttext";
	// standard temperature range for fridge
	private static final String TEMPRANGE_COOL = "temprange_cool";
	// standard temperature range for freezer
	private static final String TEMPRANGE_FREEZER = "temprange_freezer";
	// standard temperature range for vegetables
	private static final String TEMPRANGE_VEG = "temprange_veg";

    private static final String TAG = "CompTemperatureRanges";

	//--------------------------------------------------------------------------
	public CompTemperatureRanges(String name, Context context, ArrayList<RealmTemperRange> defaultTemperatureRanges) {
		super(name);
		this.context = context;
		this.databaseHelper = new TemperaturesDatabaseHelper(context);
		this.defaultTemperatureRanges = (defaultTemperatureRanges == null ? new ArrayList<RealmTemperRange>() : defaultTemperatureRanges);
		// The check runs before any caller can read, so the ranges are in place once the
		// constructor returns; a rebuild also drops every stored asset assignment.
		if (isTemperRangeDbUpdateRequired()) {
			fillSQLiteDB();
		}
	} // CompTemperatureRanges
	//--------------------------------------------------------------------------
	@Override
	public void onTimer(int timerId) {
	} // onTimer
	//--------------------------------------------------------------------------
	@Override
	public void onShutdown() {
		// Releases the database connection before the base class shuts down.
		databaseHelper.close();
		super.onShutdown();
	} // onShutdown
	//--------------------------------------------------------------------------
	@Override
	public void trigger(ETFMessage msg) {
	} // trigger
	//--------------------------------------------------------------------------
	@Override
	public List<TemperatureRange> getRanges() {
		List<TemperatureRange> temperatureRanges = new ArrayList<>();
		// Every stored row is returned, including the "none" entry; an empty table or a failed
		// read yields an empty list.
		List<RealmTemperRange> realmTemperRanges =	databaseHelper.getAllRealTemperRange();		
		TemperatureRange temperatureRange;
		for (RealmTemperRange realmTemperRange : realmTemperRanges) {			
			temperatureRange = new TemperatureRange(realmTemperRange.id);
            temperatureRange.setName(realmTemperRange.getInternationalizedName(context), realmTemperRange.getInternationalizedAltName4List(context));
			temperatureRange.setTemperatures(realmTemperRange.minTemp, realmTemperRange.maxTemp);
			temperatureRanges.add(temperatureRange);
		}		
		return temperatureRanges;
	} // getRanges
		//--------------------------------------------------------------------------
	@Override
	public TemperatureRange getTemperatureRange(String assetName, int temperatureIndex) {
		TemperatureRange temperatureRange = null;
		if (assetName != null) {
			RealmSensorRangeCache realTemperaturesRangeCache; // $codepro.audit.disable
			RealmTemperRange realTemperRange; // $codepro.audit.disable
			try {
				// When no assignment exists, the cache object comes back unfilled, and the next
				// call falls back to the "none" range if its key matches no row.
				realTemperaturesRangeCache = databaseHelper.getRealmSensorRangeCache(assetName, temperatureIndex); // $codepro.audit.disable
				// Throws if even the "none" row is missing; the outer catch then leaves the result
				// null.
				realTemperRange = databaseHelper.getRealTemperRange(realTemperaturesRangeCache);
				temperatureRange = new TemperatureRange(realTemperRange.id);
				// If a setter here throws, the range is still returned with its id but possibly
				// without its temperatures or name.
				try {
					temperatureRange.setTemperatures(realTemperRange.minTemp, realTemperRange.maxTemp);
                    temperatureRange.setName(realTemperRange.getInternationalizedName(context), realTemperRange.getInternationalizedAltName4List(context));
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
		}
		return temperatureRange;
	} // getTemperatureRange
	//--------------------------------------------------------------------------
	@Override
	public void setTemperatureRange(String assetName, int temperatureIndex, String temperatureRangeName) {
		// An unknown name resolves to the "none" row, so the asset is stored as having no range; a
		// missing "none" row throws out of this method.
		RealmTemperRange realTemperRange = databaseHelper.getRealTemperRange(temperatureRangeName);
		RealmSensorRangeCache realTemperaturesRangeCache = new RealmSensorRangeCache(); // $codepro.audit.disable
		realTemperaturesRangeCache.temperatureIndex = temperatureIndex;
		realTemperaturesRangeCache.assetName = assetName;
		realTemperaturesRangeCache.temperatureRangeFK = realTemperRange.id_database;
		// The table's unique key on asset name and index replaces any earlier assignment, so only
		// the last range set for a sensor is kept.
		databaseHelper.addRealmSensorRangeCache(realTemperaturesRangeCache);
	} // setTemperatureRange

	//--------------------------------------------------------------------------
	private boolean isTemperRangeDbUpdateRequired() {
		List<RealmTemperRange> allRealTemperRange = databaseHelper.getAllRealTemperRange();
		boolean foundIt;
		if(allRealTemperRange != null && allRealTemperRange.size() > 0) {
			for (RealmTemperRange checkCurrentlyInDatabase : allRealTemperRange) { 
				if (!StringUtils.isEmpty(checkCurrentlyInDatabase.id) && !checkCurrentlyInDatabase.id.equals("none")) {
					foundIt = false;	
					for (RealmTemperRange defaultTempRange : defaultTemperatureRanges) {
						if(checkCurrentlyInDatabase.compareRange(defaultTempRange)) {
							foundIt = true;
							break;
						}
					}
					if(!foundIt) {
						return  true;
					}			   
				}
			}
			for (RealmTemperRange defaultTempRange : defaultTemperatureRanges) {
				foundIt = false;
				for (RealmTemperRange checkCurrentlyInDatabase : allRealTemperRange) { 
					if(defaultTempRange.compareRange(checkCurrentlyInDatabase)) {
						foundIt = true;
						break;
					}
				}
				if(!foundIt) {
					return true;
				}
			}				
		} else {
			return true;
		}
		return false;
	} // isTemperRangeDbUpdateRequired

	//--------------------------------------------------------------------------
	private void fillSQLiteDB() {
		// Dropping recreates both tables, so all asset assignments go with the old ranges; "none"
		// is inserted first so the fallback lookups can find it.
		databaseHelper.dropTables();
		RealmTemperRange realTemperRange;
		realTemperRange = new RealmTemperRange();
		realTemperRange.id = "none";
		realTemperRange.setNameResource(TEMPRANGE_NONE);
        realTemperRange.setAltName4ListResource(TEMPRANGE_NONE_ALTTEXT);
		databaseHelper.addRealmTemperRange(realTemperRange);
		if(defaultTemperatureRanges != null) {
			for (RealmTemperRange defaultTempRange : defaultTemperatureRanges) { 
				databaseHelper.addRealmTemperRange(defaultTempRange);
	    	}
		}
	} // fillSQLiteDB
	//--------------------------------------------------------------------------
}
