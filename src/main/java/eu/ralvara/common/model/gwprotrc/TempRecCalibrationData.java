/*
 * Holds the state of a temperature recorder calibration session on top of the recorder
 * configuration it extends. That state has three parts: calibration values already stored in the
 * OBU, live sensor readings, and values a user enters for up to eight sensors and five calibration
 * points. setConfigFromObuConfig pulls stored calibration and licence plate parameters,
 * updateSignalsFromObu refreshes the firmware version and current readings, and applyUiChange
 * routes named UI fields into per-sensor data or the additional report data. startNewCalibration
 * clears the entered values and can overlay a resumed session, and isCalibrationComplete then
 * checks that every selected sensor and the additional data are filled. Copies go through init,
 * which calls getCopy on each per-sensor object and on the additional data.
 */
package eu.ralvara.common.model.gwprotrc;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.InstallConfig;
import eu.ralvara.common.model.gwproconfig.TempRecorderConfig;
import eu.ralvara.common.model.gwproconfig.TempSensor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * All per-sensor arrays in this class hold exactly eight entries, indexed 0 to 7, and the loops
 * below assume that size.
 */
public class TempRecCalibrationData extends TempRecorderConfig {

	public static final boolean			SUPPORTS_CALIBRATION_RESUME = true;
	/**
	 * 7 * 24 * 60 * 60 * 1000 = 604,800,000 milliseconds, which is seven days; the product is
	 * computed in int arithmetic, fits below Integer.MAX_VALUE and is then widened to long.
	 */
	public static final long			RESUME_CALIBATION_TIMEOUT = 7 * 24 * 60 * 60 * 1000;

	/**
	 * Field names that applyUiChange accepts, matched by exact, case-sensitive enum name through
	 * valueOf; constants that have no case in its switch are accepted but change nothing.
	 */
	public enum UiDataFields {
		NUM_POINTS,
		INCLUDED_SENSORS,
		DATA_ORDER_NR,
		DATA_CUSTOMER,
		DATA_EMAIL,
		DATA_LIC_PLATE,
		DATA_CHASSIS,
		DATA_TEMPREADER_MANUFACTURER,
		DATA_TEMPREADER_TYPE,
		DATA_TEMPREADER_FIRMWARE,
		DATA_TEMPREADER_NUM_SENSORS,
		DATA_TYP_REPORT_NUMBER,
		DATA_REF_MANUFACTURER,
		DATA_REF_TYPE,
		DATA_REF_SERIAL_NR,
		DATA_REF_CALIBRATION_NR,
		DATA_REF_CALIBRATION_DATE,
		DATA_REF_NEXT_CALIBRATION,
		DATA_SIGNATURE_AUDITOR,
		DATA_SIGNATURE_FILE_NAME,
		DATA_LOCATION,
		DATA_INSTITUTE,
		SENSOR_REF_TEMP,
		POINT_SET_TEMP,
		RESET_DATA_ENTRY_STARTED,
		DATE_NEXT_CALIBRATION,
	};

	// Calibration data found in OBU
	private TRSensorCalibrationData[] 	mSensorsObu = new TRSensorCalibrationData[8];
	private String 						mInstituteObu;
	private String 						mTimestampObu;
	private String 						mTimestampObuNext;
	private String 						mLicencePlateObu;

	/**
	 * Set through setHostName, loadResumeData or loadResumeCalibData and carried over by init when
	 * copying.
	 */
	private String						mHostName = null;

	// UI data for calibration
	private String						mObuFirmwareVersion = null;
	/**
	 * Stays null until NUM_POINTS accepts a value from 0 to 5 or a resume supplies one;
	 * isCalibrationDataComplete requires it to be above zero.
	 */
	private Integer						mNumPoints2Calibrate = null;
	/**
	 * Per-sensor inclusion flags, all included by default and reset to that by clearValues.
	 */
	private boolean[]					mCalibrateSensors = new boolean[] { true, true, true, true, true, true, true, true };
	// Calibration data entered by user
	private TRSensorCalibrationData[]	mSensorsNewCalibration = new TRSensorCalibrationData[8];
	/**
	 * Created by init on its reset path, so the text-field cases of applyUiChange have an object
	 * to write into.
	 */
	private TRCAdditionalData 			mAddData = null;
	/**
	 * Becomes true once a reference or set-point temperature is entered; cleared by clearValues or
	 * by the RESET_DATA_ENTRY_STARTED field.
	 */
	private boolean						bDataEntryStarted = false;

	// Data from signals
	private Date						signalTimestamp = null;
	/**
	 * Converted recorder readings, one per sensor; an entry is null when its signal was missing,
	 * not VALID or not parsable as an integer.
	 */
	private Float[]						currentTemperatures = new Float[] { null, null, null, null, null, null, null, null };

	/**
	 * The reset path of init gives a new instance fresh per-sensor objects and empty additional
	 * data.
	 */
	public TempRecCalibrationData() {
		init(null, null);
	}
	
	@Override
	public TempRecCalibrationData getCopy() {
		// The new instance first gets its own fresh arrays from the constructor, then init copies
		// this object's values into them and keeps the same OBU reference.
		TempRecCalibrationData myCopy = new TempRecCalibrationData();
		myCopy.init(this, mObu);
		return myCopy;
	}

	@Override
	public void clearValues(String pGroupName) {
		if  (mSensorsNewCalibration != null) {
			for (TRSensorCalibrationData calibrationData : mSensorsNewCalibration) {
				if (calibrationData != null) {
					calibrationData.clearValues();
				}
			}
		}
		
		if (mAddData != null) {
			mAddData.clearData();
		}
		//
		mNumPoints2Calibrate = null;
		mCalibrateSensors = new boolean[] { true, true, true, true, true, true, true, true };
		//
		bDataEntryStarted = false;
	}

	public void setConfigFromObuConfig(TempRecorderConfig pSensConfig, GWProParams pObuParams) {
		// Passes the current mObu so that loading a new configuration does not change which OBU
		// this session belongs to.
		super.init(pSensConfig, mObu);
		//
		if(mSensorsObu != null && mSensorsObu.length == 8) {
			for (int i = 0; i < 8; i++) {
				if (mSensorsObu[i]  == null) {
					mSensorsObu[i] = new TRSensorCalibrationData(i);
				}
				// Missing per-sensor entries are created first, then each is refreshed from the
				// configured sensor at the same index.
				mSensorsObu[i].initFromObuParams (getSensorByIndex(i));
			}
		}
		// Calibration data entered/found?
		if (pObuParams != null && pObuParams.getParamsAlt() != null && pObuParams.getParamsAlt().size() > 0) {
			OBUParam param = pObuParams.getParam("p_TempRecCalibrInst", pObuParams.getParamsAlt());
			mInstituteObu = (param != null ? param.getValue() : null);
			param = pObuParams.getParam("p_TempRecCalibrTime", pObuParams.getParamsAlt());
			mTimestampObu = (param != null ? param.getValue() : null);
			param = pObuParams.getParam("p_TempRecLicencePlate", pObuParams.getParamsAlt());
			mLicencePlateObu = (param != null ? param.getValue() : null);
		}
		// Licence plate found?
		if (pObuParams != null && (mLicencePlateObu == null || mLicencePlateObu.length() == 0)) {
			OBUParam param = pObuParams.getParam("p_LicencePlate", pObuParams.getParams());
			mLicencePlateObu = (param != null ? param.getValue() : null);
			if (mLicencePlateObu == null || mLicencePlateObu.length() == 0) {
				param = pObuParams.getParam("p_maint_vehicle", pObuParams.getParams());
				if (param != null && param.getValue() != null) {
					int pos = param.getValue().indexOf(InstallConfig.install_param.LIC_PLATE.toString());
					// Splitting on commas with surrounding whitespace trims those spaces, so "A:1
					// , K:AB 12" yields "A:1" and "K:AB 12"; spaces around the colon are not
					// trimmed.
					String[] pairs = param.getValue().split("\\s*,\\s*");
					if (pairs != null) {
						for (String pair : pairs) {
							if (pair != null && pair.length() > 0) {
								pos = pair.indexOf(":");
								// pos > 0 skips pairs that start with a colon; the value is
								// everything after the first colon, an empty value becomes null,
								// and a later matching pair overrides an earlier one.
								if (pos > 0) {
									String key = pair.substring(0, pos);
									if (InstallConfig.install_param.LIC_PLATE.toString().equals(key)) {
										mLicencePlateObu = (pos + 1 < pair.length() ? pair.substring(pos + 1, pair.length()) : null);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public void updateSignalsFromObu(GWProSignals pSignals) {
		// Nothing changes unless signals are present and getDataFailure returns Boolean.FALSE;
		// otherwise the timestamp, firmware version and all readings are replaced together.
		if (pSignals != null && pSignals.getDataFailure() == Boolean.FALSE) {
			// Timestamp of last signal read
			signalTimestamp = pSignals.getTimestamp();
			// Tempreader software version
			OBUSignal signal = pSignals.getSignal("int_SWVersion", null);
			mObuFirmwareVersion = (signal != null && signal.getState() == OBUSignal.signalState.VALID ? signal.getValue() : null);
			// Current sensor values
			currentTemperatures = new Float[] { null, null, null, null, null, null, null, null };
			for (int i=0; i<8; i++) {
				// The signal name comes from the sensor list only when the list has exactly eight
				// entries and this entry is non-null.
				signal = pSignals.getSignal((getSensorList() != null && getSensorList().size() == 8
												&& getSensorList().get(i) != null ? getSensorList().get(i).getSignalName() : null), null);
				if (signal != null && signal.getState() == OBUSignal.signalState.VALID) {
					try {
						// The raw integer is divided by ten and reduced by 60, so "850" gives 25.0
						// and "0" gives -60.0; text such as "25.3" makes parseInt throw and leaves
						// the entry null.
						currentTemperatures[i] = Float.valueOf(Integer.parseInt(signal.getValue()) / 10.0f - 60.0f);
					}
					catch (Exception e) {
						currentTemperatures[i] = null;
					}
				}
				else {
					currentTemperatures[i] = null;
				}
			}
		}
	}

	public void init(TempRecCalibrationData pTRCarlibData, OBU pObuData) {
		// The parent state is initialised first, then this class either copies from pTRCarlibData
		// or resets to empty values.
		super.init(pTRCarlibData, pObuData);
		
		// The copy path expects both source arrays to hold eight non-null entries, because getCopy
		// is called on each one.
		if (pTRCarlibData != null) {
			mSensorsObu = new TRSensorCalibrationData[8];
			mSensorsNewCalibration = new TRSensorCalibrationData[8];
			for (int i=0; i<8; i++) {
				mSensorsObu[i] = pTRCarlibData.getSensorsObu()[i].getCopy();
				mSensorsNewCalibration[i] = pTRCarlibData.getSensorsNewCalibration()[i].getCopy();
			}
			mInstituteObu = pTRCarlibData.getInstituteObu();
			mTimestampObu = pTRCarlibData.getTimestampObu();
			mTimestampObuNext = pTRCarlibData.getTimestampObuNext();
			mLicencePlateObu = pTRCarlibData.getLicencePlateObu();
			//
			if (pTRCarlibData.getAddData() != null) {
				mAddData = pTRCarlibData.getAddData().getCopy();
			}
			if (pTRCarlibData.mNumPoints2Calibrate != null) {
				mNumPoints2Calibrate = pTRCarlibData.getNumPoints2Calibrate();
			}
			mCalibrateSensors = new boolean[] { true, true, true, true, true, true, true, true };
			for (int i=0; i<8; i++) {
				mCalibrateSensors[i] = pTRCarlibData.getCalibrateSensors()[i];
				// Readings are written into this object's existing array rather than into a new
				// one.
				currentTemperatures[i] =  pTRCarlibData.getCurrentTemperatures()[i];
			}
			//
			signalTimestamp = pTRCarlibData.getSignalTimestamp();
			mObuFirmwareVersion = pTRCarlibData.getObuFirmwareVersion();
			//
			mHostName = pTRCarlibData.getHostName();
			bDataEntryStarted = pTRCarlibData.isDataEntryStarted();
		}
		else {
			mSensorsObu = new TRSensorCalibrationData[8];
			mSensorsNewCalibration = new TRSensorCalibrationData[8];
			for (int i=0; i<8; i++) {
				mSensorsObu[i] = new TRSensorCalibrationData(i);
				mSensorsNewCalibration[i] = new TRSensorCalibrationData(i);
			}
			mInstituteObu = null;
			mTimestampObu = null;
			mTimestampObuNext = null;
			mLicencePlateObu = null;
			mAddData = new TRCAdditionalData();
			//
			signalTimestamp = null;
			currentTemperatures = new Float[] { null, null, null, null, null, null, null, null };
			mObuFirmwareVersion = null;
			//
			mHostName = null;
			bDataEntryStarted = false;
		}
	}

	public void loadResumeData(TempRecCalibrationData pTRCarlibData) {
		// Takes only the user-entered part of an earlier session plus its OBU, host name and entry
		// flag; the OBU-read calibration, live readings and firmware version of this object stay
		// as they are.
		if (pTRCarlibData != null) {
			mSensorsNewCalibration = new TRSensorCalibrationData[8];
			for (int i=0; i<8; i++) {
				mSensorsNewCalibration[i] = pTRCarlibData.getSensorsNewCalibration()[i].getCopy();
			}
			//
			if (pTRCarlibData.getAddData() != null) {
				mAddData = pTRCarlibData.getAddData().getCopy();
			}
			if (pTRCarlibData.mNumPoints2Calibrate != null) {
				mNumPoints2Calibrate = pTRCarlibData.getNumPoints2Calibrate();
			}
			mCalibrateSensors = new boolean[] { true, true, true, true, true, true, true, true };
			for (int i=0; i<8; i++) {
				mCalibrateSensors[i] = pTRCarlibData.getCalibrateSensors()[i];
			}
			//
			mObu = pTRCarlibData.getObu();
			mHostName = pTRCarlibData.getHostName();
			bDataEntryStarted = pTRCarlibData.isDataEntryStarted();
		}
	}

	public boolean applyUiChange(String pDataFieldName, String pOptionalUIindex2, String pDataFieldValue) {
		// Returns true only for an accepted NUM_POINTS, INCLUDED_SENSORS, SENSOR_REF_TEMP or
		// POINT_SET_TEMP value and for DATE_NEXT_CALIBRATION; the other text fields are stored but
		// report false, and an unknown name changes nothing and returns false.
		boolean bRet = false;
		UiDataFields uiDataField = null;
		try {
			uiDataField = UiDataFields.valueOf(pDataFieldName);
		}
		catch (Exception e) {
			// Nothing to do
		}
		// Text fields store an empty string as null.
		String valueOrNull = (pDataFieldValue != null && pDataFieldValue.length() > 0 ? pDataFieldValue : null);
		if (uiDataField != null) {
			switch (uiDataField) {
				case NUM_POINTS: {
					try {
						int iNumPoints2Calib = Integer.valueOf(pDataFieldValue).intValue();
						// Values from 0 to 5 are accepted; "7" returns false with nothing changed,
						// and a null or non-numeric value throws inside the try and also returns
						// false.
						if (iNumPoints2Calib >= 0 && iNumPoints2Calib <=5) {
							// Every sensor is resized to the new count before the count itself is
							// stored.
							for (TRSensorCalibrationData trCalib : mSensorsNewCalibration) {
								if (trCalib != null) {
									trCalib.updateNumCalibrationPoints(iNumPoints2Calib);
								}
							}
							mNumPoints2Calibrate = iNumPoints2Calib;
							bRet = true;
						}
					}
					catch (Exception e) {
						return (bRet);
					}
					break;
				}
				case INCLUDED_SENSORS: {
					try {
						String[] pairs = pDataFieldValue.split(",");
						// Exactly eight comma-separated entries are required; "true" in any letter
						// case selects a sensor and any other text deselects it, so
						// "TRUE,false,x,true,true,true,true,true" leaves sensors 2 and 3 out. A
						// null value throws and returns false.
						if (pairs != null && pairs.length == 8) {
							for (int i=0; i<pairs.length; i++) {
								mCalibrateSensors[i] = (pairs[i] != null && "true".equals(pairs[i].toLowerCase()));
							}
							bRet = true;
						}
					}
					catch (Exception e) {
						return (bRet);
					}
					break;
				}
				case RESET_DATA_ENTRY_STARTED: {
					bDataEntryStarted = false;
					break;
				}
				case SENSOR_REF_TEMP: {
					// The index has three characters: the first is the 1-based sensor and the
					// third the 1-based point, and the middle one is ignored, so "3_2" means
					// sensor index 2 and point index 1.
					if (pOptionalUIindex2 != null && pOptionalUIindex2.length() == 3) {
						try {
							int iSensorIndex = Integer.valueOf(pOptionalUIindex2.substring(0, 1)).intValue() - 1;
							int iPointIndex = Integer.valueOf(pOptionalUIindex2.substring(2)).intValue() - 1;
							if (iSensorIndex >= 0 && iSensorIndex < 8 && iPointIndex >= 0 && iPointIndex < 5) {
								// The entered reference is stored together with that sensor's
								// current recorder reading, which may be null without a valid
								// signal, and the current time.
								mSensorsNewCalibration[iSensorIndex].setRefTemp(iPointIndex, Float.valueOf(pDataFieldValue),
																				currentTemperatures[iSensorIndex], new Date());
								bDataEntryStarted = true;
								bRet = true;
							}
						}
						catch (Exception e) {
							// Nothing to do!
						}
					}
					break;
				}
				case POINT_SET_TEMP: {
					// The index is a single 1-based point digit, so "2" means point index 1.
					if (pOptionalUIindex2 != null && pOptionalUIindex2.length() == 1) {
						try {
							int iPointIndex = Integer.valueOf(pOptionalUIindex2).intValue() - 1;
							if (iPointIndex >= 0 && iPointIndex < 5) {
								// The same set temperature goes to all eight sensors, which is why
								// getPointSetTemperature reads only sensor 0; the first failure
								// stops the loop, and sensors set before it keep the new value.
								for (int i=0; i<8; i++) {
									try {
										mSensorsNewCalibration[i].setNewCPoint(iPointIndex, Float.valueOf(pDataFieldValue));
										bDataEntryStarted = true;
										bRet = true;
									}
									catch (Exception e) {
										break;
									}
								}
							}
						}
						catch (Exception e) {
							// Nothing to do!
						}
					}
					break;
				}
				case DATA_ORDER_NR: {
					// The text-field cases assume mAddData is non-null; after loadResumeCalibData
					// with null additional data they throw a NullPointerException out of this
					// method.
					mAddData.orderNr = valueOrNull;
					break;
				}
				case DATA_CUSTOMER: {
					mAddData.customer = valueOrNull;
					break;
				}
				case DATA_EMAIL: {
					mAddData.customer_email = valueOrNull;
					break;
				}
				case DATA_LIC_PLATE: {
					mAddData.licence_plate = valueOrNull;
					break;
				}
				case DATA_CHASSIS: {
					mAddData.chassis_id = valueOrNull;
					break;
				}
				case DATA_TYP_REPORT_NUMBER: {
					mAddData.type_report_number = valueOrNull;
					break;
				}
				case DATA_REF_MANUFACTURER: {
					mAddData.ref_manufacturer = valueOrNull;
					break;
				}
				case DATA_REF_TYPE: {
					mAddData.ref_type = valueOrNull;
					break;
				}
				case DATA_REF_SERIAL_NR: {
					mAddData.ref_sn = valueOrNull;
					break;
				}
				case DATA_REF_CALIBRATION_NR: {
					mAddData.calib_number = valueOrNull;
					break;
				}
				case DATA_REF_CALIBRATION_DATE: {
					mAddData.calib_date = valueOrNull;
					break;
				}
				case DATA_REF_NEXT_CALIBRATION: {
					mAddData.calib_next_date = valueOrNull;
					break;
				}
				case DATA_INSTITUTE: {
					mAddData.calib_institute = valueOrNull;
					break;
				}
				case DATE_NEXT_CALIBRATION: {
					mAddData.signature_date_next_calibration = valueOrNull;
					// This is the only text field that reports true.
					bRet = true;
					break;
				}
				case DATA_LOCATION: {
					mAddData.location = valueOrNull;
					break;
				}
				case DATA_SIGNATURE_AUDITOR: {
					mAddData.fileSignAuditor = valueOrNull;
					break;
				}
				case DATA_SIGNATURE_FILE_NAME: {
					mAddData.signature_filename = valueOrNull;
					// Signing stamps the current local time as the signature date and sets the
					// next calibration date to one calendar year later, replacing any value
					// entered through DATE_NEXT_CALIBRATION.
					SimpleDateFormat sdfTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
					mAddData.signature_date = sdfTime.format(Long.valueOf(new Date().getTime()));
					SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
					Calendar nextValid = Calendar.getInstance();
					nextValid.add(Calendar.YEAR, 1);
					mAddData.signature_date_next_calibration = sdfDate.format(nextValid.getTime());
					break;
				}
			}
		}
		return (bRet);
	}

	/**
	 * Returns the live array, so changes made by callers affect this object.
	 */
	public TRSensorCalibrationData[] getSensorsObu() {
		return this.mSensorsObu;
	}

	public TRSensorCalibrationData[] getSensorsNewCalibration() {
		return this.mSensorsNewCalibration;
	}

	public  String getInstituteObu() {
		return(mInstituteObu);
	}

	public String getTimestampObu() {
		return this.mTimestampObu;
	}

	public String getTimestampObuNext() {
		return this.mTimestampObuNext;
	}
	
	public String getLicencePlateObu() {
		return mLicencePlateObu;
	}

	public TRCAdditionalData getAddData() {
		return mAddData;
	}

	public Integer getNumPoints2Calibrate() {
		return mNumPoints2Calibrate;
	}

	public boolean[] getCalibrateSensors() {
		return(mCalibrateSensors);
	}

	public Date getSignalTimestamp() {
		return signalTimestamp;
	}

	public Float[] getCurrentTemperatures() {
		return currentTemperatures;
	}

	public OBU getObu() {
		return mObu;
	}

	public String getObuFirmwareVersion() {
		return this.mObuFirmwareVersion;
	}

	/**
	 * pPointNr is 1-based; values outside 1 to 5, or a missing array on sensor 0, give null.
	 */
	public Float getPointSetTemperature(int pPointNr) {
		Float fRet = null;
		if (pPointNr >= 1 && pPointNr <= 5 && mSensorsNewCalibration[0] != null && mSensorsNewCalibration[0].fCPointTemp != null
				&& mSensorsNewCalibration[0].fCPointTemp.length >= pPointNr) {
			fRet = mSensorsNewCalibration[0].fCPointTemp[pPointNr - 1];
		}
		return fRet;
	}
	
	/**
	 * Pre-fills the report's licence plate with the one found in the OBU parameters.
	 */
	private void initNewCalibDataFromParams() {
		if (mAddData != null) {
			mAddData.setLicence_plate(mLicencePlateObu);
		}
	}
	
	/**
	 * Order matters: clear first, then pre-fill the plate, then overlay resume data; a resumed
	 * copy of the additional data replaces the pre-filled plate.
	 */
	public void startNewCalibration(TempRecCalibrationData pResumeData) {
		clearValues(null);
		initNewCalibDataFromParams();
		if (pResumeData != null) {
			loadResumeData(pResumeData);
		}
	}

	public boolean isCalibrationDataComplete() {
		// Starts false when no point count above zero is set, and in that case the sensor loop
		// never runs.
		boolean bRet = (mNumPoints2Calibrate != null && mNumPoints2Calibrate.intValue() > 0);
		boolean bFoundCalibratedSensor = false;
		boolean bSensorNotComplete = false;
		for(int i=0; i<8 && bRet && !bSensorNotComplete; i++) {
			TempSensor sensor = getSensorByIndex(i);
			// Sensors without a non-empty ID are skipped even when selected; the loop stops at the
			// first selected sensor that is incomplete.
			if (sensor != null && sensor.getSensorID() != null && sensor.getSensorID().length() > 0) {
				if (mCalibrateSensors[i] == true) {
					bFoundCalibratedSensor = true;
					bSensorNotComplete = !mSensorsNewCalibration[i].isCalibrationComplete();
				}
			}
		}
		// At least one selected sensor with an ID is needed, so a session with every sensor
		// deselected is never complete.
		bRet &= bFoundCalibratedSensor;
		bRet &= !bSensorNotComplete;
		return bRet;
	}

	public boolean isCalibrationComplete() {
		boolean bRet = false;
		// The additional data is checked only after the per-sensor calibration data is complete.
		if (isCalibrationDataComplete() && mAddData != null) {
			bRet = mAddData.isComplete();
		}
		return bRet;
	}

	public boolean isDataEntryStarted() {
		return bDataEntryStarted;
	}
	
	public String getHostName() {
		return mHostName;
	}

	public void setHostName(String pHostName) {
		mHostName = pHostName;
	}

	/**
	 * Clears entered values, then stores the given arrays and additional data by reference without
	 * copying; the arrays should hold eight entries. OBUType.valueOf throws for a null or unknown
	 * type name before any field after mHostName is set.
	 */
	public void loadResumeCalibData(String pHostName, String pObuType, int pNumPoints2Calibrate, boolean[] pCalibrateSensors,
									TRSensorCalibrationData[] pSensorsNewCalibration, TRCAdditionalData pAddData, boolean pDataEntryStarted) {
		clearValues(null);
		mHostName = pHostName;
		mObu = new OBU(OBU.OBUType.valueOf(pObuType));
		mNumPoints2Calibrate = pNumPoints2Calibrate;
		mCalibrateSensors = pCalibrateSensors;
		mSensorsNewCalibration = pSensorsNewCalibration;
		mAddData = pAddData;
		bDataEntryStarted = pDataEntryStarted;
	}

	// Fills all calibration data with test values
	private void createDummyValues() {
		mAddData.orderNr = "123645";
		mAddData.customer = "Max Mustermann";
		mAddData.customer_email = "max.mustermann@mail.example";
		mAddData.licence_plate = "OS-SY 243";
		mAddData.chassis_id = "7654";
		//
		mAddData.type_report_number = "2";
		mAddData.ref_manufacturer = "Temp Ref Kuhl AG";
		mAddData.ref_type = "Ref Super Plus";
		mAddData.ref_sn = "984023948";
		// Calibration
		mAddData.calib_number = "111";
		mAddData.calib_institute = "Kalibrierungszenter 24";
		mAddData.location = "Ulum";
		// Signature
		mAddData.fileSignAuditor = "Erika Musterfrau";
		//
		mNumPoints2Calibrate = 5;
		//
		bDataEntryStarted = true;
		//
		for (int i=0; i<8; i++) {
			TempSensor tempSensor = getSensorList().get(i);
			if (tempSensor != null) {
				tempSensor.setSensorID(String.valueOf(i) + "_" + "12345");
			}
			else {
				tempSensor = new TempSensor();
				tempSensor.setSensorID(String.valueOf(i) + "_" + "12345");
			}
			mSensorsNewCalibration[i].updateNumCalibrationPoints(5);
			//
			for (int j=0; j<5; j++) {
				mSensorsNewCalibration[i].calibTimestamps[j] = new Date();
			}
		}
		mSensorsNewCalibration[0].fCPointTemp[0] = 1.0f;
		mSensorsNewCalibration[0].fCPointTemp[1] = 2.0f;
		mSensorsNewCalibration[0].fCPointTemp[2] = 3.0f;
		mSensorsNewCalibration[0].fCPointTemp[3] = 4.0f;
		mSensorsNewCalibration[0].fCPointTemp[4] = 5.0f;
		mSensorsNewCalibration[1].fCPointTemp[0] = 1.0f;
		mSensorsNewCalibration[1].fCPointTemp[1] = 2.0f;
		mSensorsNewCalibration[1].fCPointTemp[2] = 3.0f;
		mSensorsNewCalibration[1].fCPointTemp[3] = 4.0f;
		mSensorsNewCalibration[1].fCPointTemp[4] = 5.0f;
		mSensorsNewCalibration[2].fCPointTemp[0] = 1.0f;
		mSensorsNewCalibration[2].fCPointTemp[1] = 2.0f;
		mSensorsNewCalibration[2].fCPointTemp[2] = 3.0f;
		mSensorsNewCalibration[2].fCPointTemp[3] = 4.0f;
		mSensorsNewCalibration[2].fCPointTemp[4] = 5.0f;
		mSensorsNewCalibration[3].fCPointTemp[0] = 1.0f;
		mSensorsNewCalibration[3].fCPointTemp[1] = 2.0f;
		mSensorsNewCalibration[3].fCPointTemp[2] = 3.0f;
		mSensorsNewCalibration[3].fCPointTemp[3] = 4.0f;
		mSensorsNewCalibration[3].fCPointTemp[4] = 5.0f;
		mSensorsNewCalibration[4].fCPointTemp[0] = 1.0f;
		mSensorsNewCalibration[4].fCPointTemp[1] = 2.0f;
		mSensorsNewCalibration[4].fCPointTemp[2] = 3.0f;
		mSensorsNewCalibration[4].fCPointTemp[3] = 4.0f;
		mSensorsNewCalibration[4].fCPointTemp[4] = 5.0f;
		mSensorsNewCalibration[5].fCPointTemp[0] = 1.0f;
		mSensorsNewCalibration[5].fCPointTemp[1] = 2.0f;
		mSensorsNewCalibration[5].fCPointTemp[2] = 3.0f;
		mSensorsNewCalibration[5].fCPointTemp[3] = 4.0f;
		mSensorsNewCalibration[5].fCPointTemp[4] = 5.0f;
		mSensorsNewCalibration[6].fCPointTemp[0] = 1.0f;
		mSensorsNewCalibration[6].fCPointTemp[1] = 2.0f;
		mSensorsNewCalibration[6].fCPointTemp[2] = 3.0f;
		mSensorsNewCalibration[6].fCPointTemp[3] = 4.0f;
		mSensorsNewCalibration[6].fCPointTemp[4] = 5.0f;
		mSensorsNewCalibration[7].fCPointTemp[0] = 1.0f;
		mSensorsNewCalibration[7].fCPointTemp[1] = 2.0f;
		mSensorsNewCalibration[7].fCPointTemp[2] = 3.0f;
		mSensorsNewCalibration[7].fCPointTemp[3] = 4.0f;
		mSensorsNewCalibration[7].fCPointTemp[4] = 5.0f;
		//
		mSensorsNewCalibration[0].fRefTemps[0] = 1.5f;
		mSensorsNewCalibration[0].fRefTemps[1] = 2.5f;
		mSensorsNewCalibration[0].fRefTemps[2] = 3.5f;
		mSensorsNewCalibration[0].fRefTemps[3] = 4.5f;
		mSensorsNewCalibration[0].fRefTemps[4] = 5.5f;
		mSensorsNewCalibration[1].fRefTemps[0] = 1.5f;
		mSensorsNewCalibration[1].fRefTemps[1] = 2.5f;
		mSensorsNewCalibration[1].fRefTemps[2] = 3.5f;
		mSensorsNewCalibration[1].fRefTemps[3] = 4.5f;
		mSensorsNewCalibration[1].fRefTemps[4] = 5.5f;
		mSensorsNewCalibration[2].fRefTemps[0] = 1.5f;
		mSensorsNewCalibration[2].fRefTemps[1] = 2.5f;
		mSensorsNewCalibration[2].fRefTemps[2] = 3.5f;
		mSensorsNewCalibration[2].fRefTemps[3] = 4.5f;
		mSensorsNewCalibration[2].fRefTemps[4] = 5.5f;
		mSensorsNewCalibration[3].fRefTemps[0] = 1.5f;
		mSensorsNewCalibration[3].fRefTemps[1] = 2.5f;
		mSensorsNewCalibration[3].fRefTemps[2] = 3.5f;
		mSensorsNewCalibration[3].fRefTemps[3] = 4.5f;
		mSensorsNewCalibration[3].fRefTemps[4] = 5.5f;
		mSensorsNewCalibration[4].fRefTemps[0] = 1.5f;
		mSensorsNewCalibration[4].fRefTemps[1] = 2.5f;
		mSensorsNewCalibration[4].fRefTemps[2] = 3.5f;
		mSensorsNewCalibration[4].fRefTemps[3] = 4.5f;
		mSensorsNewCalibration[4].fRefTemps[4] = 5.5f;
		mSensorsNewCalibration[5].fRefTemps[0] = 1.5f;
		mSensorsNewCalibration[5].fRefTemps[1] = 2.5f;
		mSensorsNewCalibration[5].fRefTemps[2] = 3.5f;
		mSensorsNewCalibration[5].fRefTemps[3] = 4.5f;
		mSensorsNewCalibration[5].fRefTemps[4] = 5.5f;
		mSensorsNewCalibration[6].fRefTemps[0] = 1.5f;
		mSensorsNewCalibration[6].fRefTemps[1] = 2.5f;
		mSensorsNewCalibration[6].fRefTemps[2] = 3.5f;
		mSensorsNewCalibration[6].fRefTemps[3] = 4.5f;
		mSensorsNewCalibration[6].fRefTemps[4] = 5.5f;
		mSensorsNewCalibration[7].fRefTemps[0] = 1.5f;
		mSensorsNewCalibration[7].fRefTemps[1] = 2.5f;
		mSensorsNewCalibration[7].fRefTemps[2] = 3.5f;
		mSensorsNewCalibration[7].fRefTemps[3] = 4.5f;
		mSensorsNewCalibration[7].fRefTemps[4] = 5.5f;
		//
		mSensorsNewCalibration[0].fRecTemps[0] = 0.5f;
		mSensorsNewCalibration[0].fRecTemps[1] = 1.5f;
		mSensorsNewCalibration[0].fRecTemps[2] = 2.5f;
		mSensorsNewCalibration[0].fRecTemps[3] = 3.5f;
		mSensorsNewCalibration[0].fRecTemps[4] = 4.5f;
		mSensorsNewCalibration[1].fRecTemps[0] = 0.5f;
		mSensorsNewCalibration[1].fRecTemps[1] = 1.5f;
		mSensorsNewCalibration[1].fRecTemps[2] = 2.5f;
		mSensorsNewCalibration[1].fRecTemps[3] = 3.5f;
		mSensorsNewCalibration[1].fRecTemps[4] = 4.5f;
		mSensorsNewCalibration[2].fRecTemps[0] = 0.5f;
		mSensorsNewCalibration[2].fRecTemps[1] = 1.5f;
		mSensorsNewCalibration[2].fRecTemps[2] = 2.5f;
		mSensorsNewCalibration[2].fRecTemps[3] = 3.5f;
		mSensorsNewCalibration[2].fRecTemps[4] = 4.5f;
		mSensorsNewCalibration[3].fRecTemps[0] = 0.5f;
		mSensorsNewCalibration[3].fRecTemps[1] = 1.5f;
		mSensorsNewCalibration[3].fRecTemps[2] = 2.5f;
		mSensorsNewCalibration[3].fRecTemps[3] = 3.5f;
		mSensorsNewCalibration[3].fRecTemps[4] = 4.5f;
		mSensorsNewCalibration[4].fRecTemps[0] = 0.5f;
		mSensorsNewCalibration[4].fRecTemps[1] = 1.5f;
		mSensorsNewCalibration[4].fRecTemps[2] = 2.5f;
		mSensorsNewCalibration[4].fRecTemps[3] = 3.5f;
		mSensorsNewCalibration[4].fRecTemps[4] = 4.5f;
		mSensorsNewCalibration[5].fRecTemps[0] = 0.5f;
		mSensorsNewCalibration[5].fRecTemps[1] = 1.5f;
		mSensorsNewCalibration[5].fRecTemps[2] = 2.5f;
		mSensorsNewCalibration[5].fRecTemps[3] = 3.5f;
		mSensorsNewCalibration[5].fRecTemps[4] = 4.5f;
		mSensorsNewCalibration[6].fRecTemps[0] = 0.5f;
		mSensorsNewCalibration[6].fRecTemps[1] = 1.5f;
		mSensorsNewCalibration[6].fRecTemps[2] = 2.5f;
		mSensorsNewCalibration[6].fRecTemps[3] = 3.5f;
		mSensorsNewCalibration[6].fRecTemps[4] = 4.5f;
		mSensorsNewCalibration[7].fRecTemps[0] = 0.5f;
		mSensorsNewCalibration[7].fRecTemps[1] = 1.5f;
		mSensorsNewCalibration[7].fRecTemps[2] = 2.5f;
		mSensorsNewCalibration[7].fRecTemps[3] = 3.5f;
		mSensorsNewCalibration[7].fRecTemps[4] = 4.5f;
		//
		mSensorsNewCalibration[0].fOffsetTemps[0] = 0.5f;
		mSensorsNewCalibration[0].fOffsetTemps[1] = 0.5f;
		mSensorsNewCalibration[0].fOffsetTemps[2] = 0.5f;
		mSensorsNewCalibration[0].fOffsetTemps[3] = 0.5f;
		mSensorsNewCalibration[0].fOffsetTemps[4] = 0.5f;
		mSensorsNewCalibration[1].fOffsetTemps[0] = 0.5f;
		mSensorsNewCalibration[1].fOffsetTemps[1] = 0.5f;
		mSensorsNewCalibration[1].fOffsetTemps[2] = 0.5f;
		mSensorsNewCalibration[1].fOffsetTemps[3] = 0.5f;
		mSensorsNewCalibration[1].fOffsetTemps[4] = 0.5f;
		mSensorsNewCalibration[2].fOffsetTemps[0] = 0.5f;
		mSensorsNewCalibration[2].fOffsetTemps[1] = 0.5f;
		mSensorsNewCalibration[2].fOffsetTemps[2] = 0.5f;
		mSensorsNewCalibration[2].fOffsetTemps[3] = 0.5f;
		mSensorsNewCalibration[2].fOffsetTemps[4] = 0.5f;
		mSensorsNewCalibration[3].fOffsetTemps[0] = 0.5f;
		mSensorsNewCalibration[3].fOffsetTemps[1] = 0.5f;
		mSensorsNewCalibration[3].fOffsetTemps[2] = 0.5f;
		mSensorsNewCalibration[3].fOffsetTemps[3] = 0.5f;
		mSensorsNewCalibration[3].fOffsetTemps[4] = 0.5f;
		mSensorsNewCalibration[4].fOffsetTemps[0] = 0.5f;
		mSensorsNewCalibration[4].fOffsetTemps[1] = 0.5f;
		mSensorsNewCalibration[4].fOffsetTemps[2] = 0.5f;
		mSensorsNewCalibration[4].fOffsetTemps[3] = 0.5f;
		mSensorsNewCalibration[4].fOffsetTemps[4] = 0.5f;
		mSensorsNewCalibration[5].fOffsetTemps[0] = 0.5f;
		mSensorsNewCalibration[5].fOffsetTemps[1] = 0.5f;
		mSensorsNewCalibration[5].fOffsetTemps[2] = 0.5f;
		mSensorsNewCalibration[5].fOffsetTemps[3] = 0.5f;
		mSensorsNewCalibration[5].fOffsetTemps[4] = 0.5f;
		mSensorsNewCalibration[6].fOffsetTemps[0] = 0.5f;
		mSensorsNewCalibration[6].fOffsetTemps[1] = 0.5f;
		mSensorsNewCalibration[6].fOffsetTemps[2] = 0.5f;
		mSensorsNewCalibration[6].fOffsetTemps[3] = 0.5f;
		mSensorsNewCalibration[6].fOffsetTemps[4] = 0.5f;
		mSensorsNewCalibration[7].fOffsetTemps[0] = 0.5f;
		mSensorsNewCalibration[7].fOffsetTemps[1] = 0.5f;
		mSensorsNewCalibration[7].fOffsetTemps[2] = 0.5f;
		mSensorsNewCalibration[7].fOffsetTemps[3] = 0.5f;
		mSensorsNewCalibration[7].fOffsetTemps[4] = 0.5f;
	}

}
