/*
 * Holds one asset's temperature and cool-unit readings as a serializable transfer object, along
 * with display and alarm flags that travel with it. Most members are plain getters and setters
 * that store and return the caller's own references, arrays and lists included, so a caller that
 * keeps an array shares it with the asset. A few queries derive answers from the stored state:
 * getDisplayName builds a label from the name and reader index, two methods scan the sensor array,
 * and getCoolUnitDataAvailable checks every cool-unit field. Per-channel alarm ranges live in a
 * six-slot list that is created on first use.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Transfer Object containing a container/reefer temperature view of a transport asset.
 */
public class TemperatureAsset implements Serializable {

	/**
	 * connType below starts as null rather than NONE, so a fresh asset reports null until
	 * setConnType is called.
	 */
	public enum AssetConnectionType {
		NONE,
		LATEST_DATA,
		BLE_DATA,
		BOTH
	}

	public static final int COOLUNIT_LOW_FUEL_WARNING_LEVEL = 20;

	private static final long serialVersionUID = Constants.serialVersionUID;

    /**
     * Evaluates to 600 and is used only as the starting value of temperaturesTimeout, which
     * setTemperaturesTimeout may replace, null included.
     */
    private static final int DEFAULT_TEMP_TIMEOUT = 10*60;


    private Date              timestamp;
    private Date              timestamp_coolunit;
    private AssetConnectionType connType = null;
    private String btAddress = null;
    private Integer           temperaturesTimeout = DEFAULT_TEMP_TIMEOUT;
    /**
     * Slots may be null; the scanning methods below skip null entries, and createDummy leaves the
     * last two of its six slots empty.
     */
    private TemperatureSensor[] temperatureSensors;
    private boolean           isTemperatureLocalData = false;
    
    private Double[]          temperatures;
    private Double[]          setPoints;
    private Double[]          supplyAirTemperatures;
    private Double[]          returnAirTemperatures;
    private Double[]          evaporatorTemperatures;
    private Boolean[]          doorStatusOpen;
    private Integer[]  operatingModes;
    private Double            mdFuelLevel;
    private Double            mdFuelAbsolute;
    private Integer           miHoursDiesel = null;
    private Integer           miHoursTotal = null;
    private Integer           miHoursStandby = null;
    private Double            mdAmbientTemperature = null;

    private int mIdxTemperature = 1;
    private Boolean bCoolUnitActive = null;
    private Boolean bPowerElectric = null;
    private Boolean bRuncont = null;
    private String            mAssetName;
    private String            mAssetId;
    private String            mAssetType;
    private String            mObuSerialNumber;
    private String            mObuType;
    /**
     * Zero-based; getDisplayName shows it one-based, and only when it is above zero.
     */
    private int mAssetReaderIdx;
    
    
    /**
     * Boxed, but only ever assigned from boolean values, so the unboxing in getIsLocalAsset never
     * meets null.
     */
    private Boolean bIsLocalAsset = false;
    
    private boolean mUiIsExpanded = true;
    private boolean mCoolUnitDataUiIsExpanded = false;
    
    private boolean mAssetHasPossibleAlarms = false;
    private boolean mAssetHasFavoriteAlarms = false;
    private boolean mAssetHasAlarmStateInfo = false;
    /**
     * Stays null until the first setPossibleTccAlarmRanges call, which creates six null slots
     * indexed by channel.
     */
    private ArrayList<ArrayList<TemperatureRange>> mRangesAvailableTccAlarms = null;
    
	/**
	 * Builds a populated sample asset: four sensors, two of them with a dummy range, plus
	 * cool-unit arrays, durations, fuel level and message lists, so getTemperatureDataAvailable
	 * and getCoolUnitDataAvailable both return true for it.
	 */
	public static TemperatureAsset createDummy()
	{
		TemperatureAsset asset = new TemperatureAsset();
		asset.setTemperatureIndex(1);
		asset.setTimestamp(new Date());
		
		TemperatureSensor[] temperatureSensors = new TemperatureSensor[6];
		temperatureSensors[0] = new TemperatureSensor(1);
		temperatureSensors[0].setTemperature(22.3);
		temperatureSensors[0].setTemperatureRange(TemperatureRange.createDummy());
		temperatureSensors[1] = new TemperatureSensor(2);
        temperatureSensors[1].setTemperature(22.0);
		temperatureSensors[2] = new TemperatureSensor(3);
        temperatureSensors[2].setTemperature(-5.2);
		temperatureSensors[3] = new TemperatureSensor(4);
        temperatureSensors[3].setTemperature(-10.3);
        temperatureSensors[3].setTemperatureRange(TemperatureRange.createDummy());
		temperatureSensors[4] = null;
		temperatureSensors[5] = null;
        asset.setTemperatureSensors(temperatureSensors);
		
		// The arrays differ in length, with four set points but three supply, return and
		// evaporator values, so code reading them has to check each array's own length.
		asset.setSetPoints(new Double[]{20.0, 20.0, -5.0, -10.0});
		asset.setSupplyAirTemperatures(new Double[]{21.0, -7.0, -12.0});
		asset.setReturnAirTemperatures(new Double[]{23.0, -5.0, -11.0});
		asset.setEvaporatorTemperatures(new Double[]{22.0, -5.0, -10.0});
		asset.setCoolUnitActive(false);
	    asset.setPowerElectric(false);
	    asset.setRunContinuous(false);
		asset.setOperatingModes(new Integer[]{0,1,2});
		asset.setAmbientTemperature(12.3);
		
		// Argument order is diesel, total, standby, so this stores 9001 diesel hours, 42 total
		// hours and 11 standby hours.
		asset.setDurations(9001, 42, 11);
		
		asset.setFuelLevel(42.0);
        
		asset.setAssetName("dummyAsset");
        asset.setAssetType("Trailer");
		asset.setAssetReaderIdx(0); 
		asset.setTemperatureIndex(1);

		ArrayList<String> alarmsDummy = new ArrayList<String>();
		alarmsDummy.add("c16");
		ArrayList<String> warningsDummy = new ArrayList<String>();
		warningsDummy.add("c11");
		warningsDummy.add("c12");
		ArrayList<String> infosDummy = new ArrayList<String>();
		infosDummy.add("c3");
		// Non-null lists here are enough on their own to make getCoolUnitDataAvailable return
		// true, whatever else is set.
		asset.setErrorMsgs(alarmsDummy, warningsDummy, infosDummy);
		asset.setTimestampCoolUnit(new Date());
		
		return asset;
	}

	public Boolean[] getDoorStatusOpen() {
		return doorStatusOpen;
	}

	public void setDoorStatusOpen(Boolean[] doorStatusOpen) {
		this.doorStatusOpen = doorStatusOpen;
	}

	public ArrayList<String> getAlarmMsgs() {
		return mAlarmMsgs;
	}
	public ArrayList<String> getWarningMsgs() {
		return mWarningMsgs;
	}
	public ArrayList<String> getInfoMsgs() {
		return mInfoMsgs;
	}
	/**
	 * Stores the three list references as given. Passing null clears a category, and any non-null
	 * list counts as cool-unit data in getCoolUnitDataAvailable, even an empty one.
	 */
	public void setErrorMsgs(ArrayList<String> alarms, ArrayList<String> warnings, ArrayList<String> infos) {
		mAlarmMsgs = alarms;
		mWarningMsgs = warnings;
		mInfoMsgs = infos;
	}
	
	/**
	 * The getters return these lists directly, so callers can change the asset's messages in
	 * place.
	 */
	private ArrayList<String> mAlarmMsgs = null;
	private ArrayList<String> mWarningMsgs = null;
	private ArrayList<String> mInfoMsgs = null;

	public int getTemperatureIndex() { return mIdxTemperature; }
	public void setTemperatureIndex(int idx) { mIdxTemperature = idx; }

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Integer getTemperaturesTimeout() {
		return temperaturesTimeout;
	}

	public void setTemperaturesTimeout(Integer temperaturesTimeout) {
		this.temperaturesTimeout = temperaturesTimeout;
	}


	/**
	 * Returns the stored array itself, so changes made through it show up in every query that
	 * scans the sensors.
	 */
	public TemperatureSensor[] getTemperatureSensors() { return temperatureSensors; }

	public void setTemperatureSensors(TemperatureSensor[] temperatureSensors) {
		this.temperatureSensors = temperatureSensors;
	}

	public boolean getIsLocalAsset() { return bIsLocalAsset; }
	public void setIsLocalAsset(boolean isLocalAsset) { bIsLocalAsset = isLocalAsset; }
	
	public boolean getUiIsExpanded() { return mUiIsExpanded;  }
	public void setUiIsExpanded(boolean isExpanded) { mUiIsExpanded = isExpanded; }
	
	public boolean getCoolUnitDataUiIsExpanded() { return mCoolUnitDataUiIsExpanded; }
	public void setCoolUnitDataUiIsExpanded(boolean isExpanded) { mCoolUnitDataUiIsExpanded = isExpanded; }

	public Double[] getSetPoints() {
		return setPoints;
	}

	public void setSetPoints(Double[] setPoints) {
		this.setPoints = setPoints;
	}

	public Boolean getCoolUnitActive() {
		return bCoolUnitActive;
	}

	public void setCoolUnitActive(Boolean coolUnitActive) {
		this.bCoolUnitActive = coolUnitActive;
	}

	public Double[] getSupplyAirTemperatures() {
		return supplyAirTemperatures;
	}

	public void setSupplyAirTemperatures(Double[] supplyAirTemperatures) {
		this.supplyAirTemperatures = supplyAirTemperatures;
	}

	public Double[] getReturnAirTemperatures() {
		return returnAirTemperatures;
	}

	public void setReturnAirTemperatures(Double[] returnAirTemperatures) {
		this.returnAirTemperatures = returnAirTemperatures;
	}

	public Double[] getEvaporatorTemperatures() {
		return evaporatorTemperatures;
	}

	public void setEvaporatorTemperatures(Double[] evaporatorTemperatures) {
		this.evaporatorTemperatures = evaporatorTemperatures;
	}

	public Integer[]  getOperatingModes() {
		return operatingModes;
	}

	public void setOperatingModes(Integer[]  operatingModes) {
		this.operatingModes = operatingModes;
	}

	public Double getFuelLevel() { return mdFuelLevel; }
	public void setFuelLevel(Double levelPercent) { mdFuelLevel = levelPercent; }
	
	public Double getFuelAbsolute() { return mdFuelAbsolute; }
    public void setFuelAbsolute(Double absoluteLevel) { mdFuelAbsolute = absoluteLevel; }
    
    public void setDurations(Integer dieselHours, Integer totalHours, Integer standbyHours) {
      miHoursDiesel = dieselHours;
      miHoursTotal = totalHours;
      miHoursStandby = standbyHours;
    }
    
    public Integer getDurationDiesel() { return miHoursDiesel; }
    public Integer getDurationTotal() { return miHoursTotal; }
    public Integer getDurationStandby() { return miHoursStandby; }

    public void setAmbientTemperature(Double temperature) { mdAmbientTemperature = temperature; }
    public Double getAmbientTemperature() { return mdAmbientTemperature; }
    
    public Boolean getPowerElectric() {
    	return bPowerElectric;
    }

    public void setPowerElectric(Boolean powerElectric) {
    	bPowerElectric = powerElectric;
    }

    public Boolean getRunContinuous() {
    	return bRuncont;
    }

    public void setRunContinuous(Boolean runContinuous) {
    	bRuncont = runContinuous;
    }

    public String getAssetType() {
    	return mAssetType;
    }

    public void setAssetType(String val) {
    	mAssetType = val;
    }

	public String getAssetName() {
		return mAssetName;
	}

	public void setAssetName(String assetName) {
		this.mAssetName = assetName;
	}
	
	public String getObuSerialNumber() {
		return mObuSerialNumber;
	}

	public void setObuSerialNumber(String obuSerialNumber) {
		this.mObuSerialNumber = obuSerialNumber;
	}
	
	public String getObuType() {
		return mObuType;
	}

	public void setObuType(String obuType) {
		this.mObuType = obuType;
	}

	public String getAssetId() {
		return mAssetId;
	}

	public void setAssetId(String assetId) {
		this.mAssetId = assetId;
	}


	/**
	 * Example: name Reefer with reader index 0 gives "Reefer", and with index 2 gives "Reefer
	 * (3)". A null name with index 1 gives " (2)" with a leading space, because the null is first
	 * replaced by an empty string.
	 */
	public String getDisplayName() {
		// Append the number behind the asset name (for readers 1, 2, 3, ...), if there are more than one reader.
		String lsAssetname = getAssetName();
		if (lsAssetname ==null)
			lsAssetname="";
		if (getAssetReaderIdx() > 0) {
			lsAssetname += " ("+String.valueOf(getAssetReaderIdx()+1)+")";
		}
		return lsAssetname;
	}

	public int getAssetReaderIdx() {
		return mAssetReaderIdx;
	}

	public void setAssetReaderIdx(int idxReader) {
		this.mAssetReaderIdx = idxReader;
	}

	/**
	 * Returns true as soon as one non-null sensor has a range with a minimum or a maximum set. A
	 * null array, only null slots, or ranges with both bounds null all give false.
	 */
	public boolean isTemperatureSurveillanceActive() {
		if (temperatureSensors!=null) {
            for (TemperatureSensor temperatureSensor : temperatureSensors) {
                if (temperatureSensor != null) {
                    TemperatureRange temperatureRange = temperatureSensor.getTemperatureRange();
                    if (temperatureRange != null && (temperatureRange.getMinTemperature() != null || temperatureRange.getMaxTemperature() != null)) {
                        return true;
                    }
                }
            }
		}
		return false;
	}
	
	public boolean getIsTemperatureLocalData() { return isTemperatureLocalData; }
	public void setIsTemperatureLocalData(boolean val) { isTemperatureLocalData = val; }

	
	// Cool unit: Timestamp of data.
	public Date   getTimestampCoolUnit() { return timestamp_coolunit; }
	public void   setTimestampCoolUnit(Date timestamp) { timestamp_coolunit = timestamp; }
	
	
	/**
	 * True when the sensor array holds at least one non-null slot. A null array, an empty one, or
	 * one with only null slots gives false; the loop stops at the first hit or at the end of the
	 * array.
	 */
	public boolean getTemperatureDataAvailable() {
		boolean bAvailable = false;
        if (temperatureSensors !=null) {
          for (int i = 0;; i++) {
            if (i >= temperatureSensors.length) {
              break;
            }
            if (temperatureSensors[i] != null) {
              bAvailable = true;
              break;
            }
          }
        }
		return bAvailable;
	}
	
	/**
	 * Any single non-null scalar field or message list answers true at once. Only when all of
	 * those are null does it scan the six arrays for a non-null element. timestamp_coolunit and
	 * the sensor array are not part of this test, so setting only those leaves the result false.
	 */
	public boolean getCoolUnitDataAvailable() {
		if (bCoolUnitActive!=null || mdFuelLevel!=null || mdFuelAbsolute!=null ||
			bPowerElectric!=null || bRuncont!=null ||
			miHoursDiesel!=null || miHoursTotal!=null || miHoursStandby!=null ||
			mdAmbientTemperature!=null ||
			mAlarmMsgs!=null || mWarningMsgs!=null || mInfoMsgs!=null
			)
		{
			return true;
		} else {
			// Has one of the respective arrays a non-null value?
			if (setPoints!=null) {
				// An array whose elements are all null counts as no data, the same as a null
				// array.
				for (Double value : setPoints) {
					if (value!=null)
						return true;
				}
			}
			if (supplyAirTemperatures!=null) {
				for (Double value : supplyAirTemperatures) {
					if (value!=null)
						return true;
				}
			}
			if (returnAirTemperatures!=null) {
				for (Double value : returnAirTemperatures) {
					if (value!=null)
						return true;
				}
			}
			if (evaporatorTemperatures!=null) {
				for (Double value : evaporatorTemperatures) {
					if (value!=null)
						return true;
				}
			}
			if (operatingModes!=null) {
				for (Integer value : operatingModes) {
					if (value!=null)
						return true;
				}
			}
			if (doorStatusOpen != null && doorStatusOpen.length > 0) {
				for (Boolean value : doorStatusOpen) {
					if (value!=null)
						return true;
				}
			}
			
			return false;
		}
	}


	public void setAssetHasPossibleAlarms(boolean val) { mAssetHasPossibleAlarms = val; }
	public boolean hasPossibleAlarms() { return mAssetHasPossibleAlarms; }

	public void setAssetHasFavoriteAlarms(boolean val) { mAssetHasFavoriteAlarms = val; }
	public boolean hasFavoriteAlarms() { return mAssetHasFavoriteAlarms; }

	public void setAssetHasAlarmStateInfo(boolean val) { mAssetHasAlarmStateInfo = val; }
	public boolean hasAlarmStateInfo() { return mAssetHasAlarmStateInfo; }

	/**
	 * Creates six null slots on first use, so only channels 0 to 5 can be stored. A higher index
	 * is silently ignored, and a negative one makes ArrayList.set throw. Example: calling this
	 * with channel 2 and list r on a fresh asset leaves slots 0, 1, 3, 4 and 5 null and slot 2
	 * holding r.
	 */
	public void setPossibleTccAlarmRanges(int idxChannel, ArrayList<TemperatureRange> ranges) {
		if (mRangesAvailableTccAlarms==null) {
			mRangesAvailableTccAlarms = new ArrayList<ArrayList<TemperatureRange>>();
			mRangesAvailableTccAlarms.add(null);
			mRangesAvailableTccAlarms.add(null);
			mRangesAvailableTccAlarms.add(null);
			mRangesAvailableTccAlarms.add(null);
			mRangesAvailableTccAlarms.add(null);
			mRangesAvailableTccAlarms.add(null);
		}
		if (mRangesAvailableTccAlarms != null && mRangesAvailableTccAlarms.size() > idxChannel)
			mRangesAvailableTccAlarms.set(idxChannel, ranges);
	}
	/**
	 * Returns null before any ranges are set, for an empty slot, and for an index of 6 or above,
	 * so callers cannot tell these cases apart. A negative index throws.
	 */
	public ArrayList<TemperatureRange> getPossibleTccAlarmRanges(int idxChannel) {
		return (mRangesAvailableTccAlarms != null && mRangesAvailableTccAlarms.size() > idxChannel) ? mRangesAvailableTccAlarms.get(idxChannel) : null;
	}

	public AssetConnectionType getConnType() {
		return connType;
	}

	public void setConnType(AssetConnectionType connType) {
		this.connType = connType;
	}

	public String getBtAddress() {
		return btAddress;
	}

	public void setBtAddress(String btAddress) {
		this.btAddress = btAddress;
	}
}
