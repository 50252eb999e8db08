/*
 * Keeps the installation settings of one OBU (vehicle type, axle count, descriptive texts,
 * OBU-exchange data, fixed position and a few numeric device parameters) and moves them between
 * device parameters, user input and other instances of the same class. setConfigFromOBU fills the
 * fields from parameter strings and live signals, while the two applyParamChange overloads apply
 * edits made by the user. isChangeDetectedSubItems and isConfigCompleteSubItmes compare a base
 * instance with one holding pending edits, where a null field in the pending instance means the
 * value was not touched. initConfigFromConfig copies the live position and the reboot default from
 * a freshly read instance into one awaiting a position refresh. Text setters shorten values with
 * cutString to limits taken from the base class getters.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBU.OBUType;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUParam.fv_type;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.OBUSignal.signalState;
import eu.ralvara.common.model.gwproconfig.stationaryInstallPos.stationary_state;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * isActivated and mObu are inherited from the base class; many paths below set isActivated to TRUE
 * when any install value gets filled.
 */
public class InstallConfig extends GWProConfigCategoryBase {

	/**
	 * Types offered for selection; UNKNOWN and NONE are left out because isConfigCompleteSubItmes
	 * treats them as no type chosen, and DOLLY is listed before OTHER unlike in the enum.
	 */
	public static vehicle_type availableVehicleTypes4Selection[] = {vehicle_type.TRAILER, vehicle_type.ANHAENGER,
			vehicle_type.TANK_TRAILER, vehicle_type.TANK_ANHAENGER,
			vehicle_type.SATTEL_KIPPER, vehicle_type.LAFETTE_TRAILER,
			vehicle_type.LAFETTE_ANHAENGER, vehicle_type.MOTORWAGEN,
			vehicle_type.VAN, vehicle_type.TRUCK, vehicle_type.TANKER,
			vehicle_type.KIPPER, vehicle_type.BAGGER, vehicle_type.WALZE,
			vehicle_type.RAUPE, vehicle_type.BUS, vehicle_type.LADER,
			vehicle_type.STATIONARY, vehicle_type.DOLLY, vehicle_type.OTHER };
	
	/**
	 * Length limits for text fields per device variant; they are public and not final, so other
	 * code may change them at runtime.
	 */
	public static int MAX_LEN_LONG_TEXT_GWPRO = 200;
	public static int MAX_LEN_SHORT_TEXT_GWPRO = 32;
	public static int MAX_LEN_LONG_TEXT_GWBASIC = 60;
	public static int MAX_LEN_SHORT_TEXT_GWBASIC = 20;
	public static int MAX_LEN_COMMENT_BASIC = 30;
	
	public static int MAX_LEN_EMAIL = 100;
	/**
	 * Indexed by position in updateStationaryPosSignals: 0 is longitude, 1 latitude, 2 timestamp,
	 * so reordering breaks position reading.
	 */
	public static String[] posSignalNames = {"gps_LastValidLong", "gps_LastValidLat", "gps_LastValidTimestamp"};

	
	/**
	 * Constant names double as the stored text of the TYPE entry, since
	 * getVehicleTypeFromParamValue parses them with valueOf.
	 */
	public enum vehicle_type {
		UNKNOWN, NONE, TRAILER, ANHAENGER, TANK_TRAILER, TANK_ANHAENGER, SATTEL_KIPPER, LAFETTE_TRAILER, LAFETTE_ANHAENGER, 
		MOTORWAGEN, VAN, TRUCK, TANKER, KIPPER, BAGGER, WALZE, RAUPE, BUS, LADER, STATIONARY, OTHER, DOLLY 
	}


	/**
	 * SELECTED is only set from user input; REQ, OK, NOK and UNKNOWN come from the STATE entry of
	 * the p_exchanged parameter.
	 */
	public enum obu_exchange_state {
		UNKNOWN, SELECTED, REQ, OK, NOK
		}

	/**
	 * Constant names must match the keys of the install parameter strings exactly, including case,
	 * because setParamValue resolves them with valueOf.
	 */
	public enum install_param {
		UNKNOWN, TYPE, AXLES, NAME, DATE, CUSTOMER, LIC_PLATE, ASSET_NAME, VIN, JOB, LOCATION, COMMENT, SN_OLD, LIC_PLATE_OLD
	}

	private vehicle_type vehicleType;

	/**
	 * Null means no OBU exchange is selected or reported; serialNrOld, licPlateOld and the
	 * timestamp are set or cleared together with it.
	 */
	private obu_exchange_state obuExchangeState = null;
	private Integer numAxles;
	private String serialNrOld;
	private String licPlateOld;
	/**
	 * Milliseconds, derived from the seconds value of the TIME entry multiplied by 1000.
	 */
	private Long timestampObuExchangeData;
	private String name;
	/**
	 * Stored as given by the device; when filled automatically it uses the
	 * day.month.four-digit-year pattern.
	 */
	private String date;
	private String customer;
	private String lic_plate;
	private String asset_name;
	private String vin;
	private String job;
	private String location;
	private String install_comment;
	/**
	 * These nullable fields stay null when the matching parameter is missing, is not of type LONG,
	 * or cannot be parsed.
	 */
	private Long trackInterval = null;
	private Integer applicationMode = null;
	private Long manualRoamingEnabled = null;
	private Long bleScanMode = null;
	/**
	 * True when a licence plate or asset name was found only in the install strings and not in its
	 * own dedicated parameter.
	 */
	private boolean m_configHasLegacyLicPlate = false;
	private boolean m_configHasLegacyAssetName = false;

	/**
	 * Target fixed position; it is only created for GW_PRO units and stays null for every other
	 * type.
	 */
	private stationaryInstallPos stationary_pos_data = null;
	/**
	 * Latest live position built from signals; protected so that initConfigFromConfig can read it
	 * from another instance.
	 */
	protected stationaryInstallPos current_pos_data = null;
	/**
	 * Filled only from a VALID hw_Ext2Voltage signal on GW_PRO; it decides whether
	 * initConfigFromConfig switches auto reboot on.
	 */
	private Integer extVoltage2;
	
	private static final int EXT_VOLTAGE2_LIMIT_4_AUTOREBOOT = 10000;
	private Integer autoRebootActivatedValue;
	/**
	 * 120 minutes after midnight.
	 */
	private static final int DEFAULT_AUTOREBOOT_MINUTES_AFTER_MIDNIGHT = 2 * 60;
	private String email;
	/**
	 * Null when no clear-data request was handled, TRUE after a confirmed clear, FALSE after a
	 * declined one.
	 */
	private Boolean bClearDataResponse;

	
	public Boolean getClearDataRespons() {
		return bClearDataResponse;
	}

	
	public vehicle_type getType() {
		return vehicleType;
	}

	public void setType(vehicle_type value) {
		vehicleType = value;
	}

	public Long getManualRoamingEnabled() {
		return manualRoamingEnabled;
	}

	public void setManualRoamingEnabled(Long value) {
		manualRoamingEnabled = value;
	}

	public Integer getApplicationMode() {
		return applicationMode;
	}

	public Long getBleScanMode() {
		return bleScanMode;
	}

	public Integer getNumAxles() {
		return numAxles;
	}

	public void setNumAxles(Integer value) {
		numAxles = value;
	}



	public obu_exchange_state getObuExchangeState() {
		return obuExchangeState;
	}

	public String getSerialNrOld() {
		return serialNrOld;
	}

	/**
	 * Private; external code can only set the old serial number through the SN_OLD install entry
	 * or the exchange parameter.
	 */
	private void setSerialNrOld(String value) {
		serialNrOld = value;
	}

	public String getLicPlateOld() {
		return licPlateOld;
	}

	private void setLicPlateOld(String value) {
		licPlateOld = value;
	}

	public Long getTimestampObuExchangeData() {
		return timestampObuExchangeData;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		// The value is shortened with cutString to the short-text limit that the base class picks
		// for this unit.
		name = cutString(value, getMaxLenShortText());
	}

	public String getDate() {
		return date;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String value) {
		customer = cutString(value, getMaxLenShortText());
	}

	public String getLic_plate() {
		return lic_plate;
	}

	public void setLic_plate(String value) {
		lic_plate = cutString(value, getMaxLenShortText());
	}

	public String getAssetName() {
		return asset_name;
	}

	public void setAssetName(String value) {
		asset_name = cutString(value, getMaxLenShortText());
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String value) {
		vin = cutString(value, getMaxLenShortText());
	}

	public String getJob() {
		return job;
	}

	public void setJob(String value) {
		job = cutString(value, getMaxLenShortText());
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String value) {
		location = cutString(value, getMaxLenShortText());
	}

	public void setAutoRebootValue(Integer value) {
		autoRebootActivatedValue = value;
	}

	public Integer getAutoRebootValue() {
		return autoRebootActivatedValue;
	}

	protected Integer getExtVoltage2() {
		return extVoltage2;
	}

	public Long getTrackInterval() {
		return trackInterval;
	}

	public String getInstallComment() {
		return install_comment;
	}

	public void setInstallComment(String value) {
		// Unlike the other text fields, the comment uses the long-text limit.
		install_comment = cutString(value, getMaxLenLongText());
	}

	
	public void setEmail(String value) {
		// Null is passed on to cutString when p_rpt_mail is missing in setConfigFromOBU.
		email = cutString(value, getMaxLenEmailText());
	}
	
	public String getEmail() {
		return email;
	}
	
	public stationaryInstallPos getStationary_pos_data() {
		return stationary_pos_data;
	}

	/**
	 * The copy gets its fields through init, so extVoltage2 and current_pos_data are not carried
	 * over and start out null.
	 */
	public InstallConfig getCopy() {
		InstallConfig copy = new InstallConfig();
		copy.init(this, mObu);
		return copy;
	}


	/**
	 * With a null source every field is reset to null or false, which gives an empty instance tied
	 * to obu.
	 */
	public void init(InstallConfig copyfrom, OBU obu) {
		// The base class fields are copied first, then the fields of this class.
		super.init(copyfrom, obu);
		if (copyfrom != null) {
			vehicleType = copyfrom.getType();
			numAxles = copyfrom.getNumAxles();
			obuExchangeState = copyfrom.getObuExchangeState();
			serialNrOld = copyfrom.getSerialNrOld();
			licPlateOld = copyfrom.getLicPlateOld();
			timestampObuExchangeData = copyfrom.getTimestampObuExchangeData();

			name = copyfrom.getName();
			customer = copyfrom.getCustomer();
			lic_plate = copyfrom.getLic_plate();
			asset_name = copyfrom.getAssetName();
			vin = copyfrom.getVin();
			job = copyfrom.getJob();
			location = copyfrom.getLocation();
			trackInterval = copyfrom.getTrackInterval();
			install_comment = copyfrom.getInstallComment();

			date = copyfrom.getDate();
			manualRoamingEnabled = copyfrom.getManualRoamingEnabled();
			bleScanMode = copyfrom.getBleScanMode();
			autoRebootActivatedValue = copyfrom.getAutoRebootValue();
			// The stationary position is copied deeply so that later refresh requests on the copy
			// leave the source unchanged.
			stationary_pos_data = copyfrom.getStationary_pos_data() != null ? copyfrom.getStationary_pos_data().getCopy() : null;
			m_configHasLegacyLicPlate = copyfrom.getConfigHasLegacyLicPlate();
			m_configHasLegacyAssetName = copyfrom.getConfigHasLegacyAssetName();
			applicationMode = copyfrom.getApplicationMode();
			bClearDataResponse = copyfrom.getClearDataRespons(); 
			email = copyfrom.getEmail(); 			
		} else {
			vehicleType = null;
			numAxles = null;
			obuExchangeState = null;
			serialNrOld = null;
			licPlateOld = null;
			timestampObuExchangeData = null;
			name = null;
			customer = null;
			lic_plate = null;
			asset_name = null;
			vin = null;
			job = null;
			location = null;
			trackInterval = null;
			install_comment = null;
			date = null;
			manualRoamingEnabled = null;
			bleScanMode = null;
			autoRebootActivatedValue = null;
			stationary_pos_data = null;
			m_configHasLegacyLicPlate = false;
			m_configHasLegacyAssetName = false;
			applicationMode = null;
			bClearDataResponse = null; 
			email = null;
		}
	}

	/**
	 * Clears only for an empty or null group, the install group or the all group; trackInterval,
	 * manualRoamingEnabled, bleScanMode, autoRebootActivatedValue, email and the legacy flags keep
	 * their values.
	 */
	public void clearValues(String group) {
		if (group == null || group.length() == 0
				|| GWProConfigCategories.UserInputFields.GROUP_INSTALL.toString().equals(group)
				|| GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(group)) {
			super.clearValues();
			vehicleType = null;
			numAxles = null;
			serialNrOld = null;
			licPlateOld = null;
			name = null;
			customer = null;
			lic_plate = null;
			asset_name = null;
			vin = null;
			job = null;
			location = null;
			install_comment = null;
			date = null;
			stationary_pos_data = null;
			applicationMode = null;
			obuExchangeState = null;
			serialNrOld = null;
			licPlateOld = null;
			timestampObuExchangeData = null;
			bClearDataResponse = null; 
		}
	}

	/**
	 * otherConfig holds the pending edits, so a null value there means untouched and is skipped;
	 * for example other name "A" against own "B" returns true, while a null other name is ignored.
	 * The cast throws ClassCastException for any other category type.
	 */
	@Override
	public boolean isChangeDetectedSubItems(GWProConfigCategoryBase otherConfig) {
		InstallConfig otherInstallConfig = (InstallConfig) otherConfig;
		if (otherInstallConfig.getType() != null
				&& vehicleType != otherInstallConfig.getType()) {
			return true;
		}
		// Compared by intValue because == on Integer objects compares references, which can differ
		// for equal values outside the small cached range.
		if (otherInstallConfig.getNumAxles() != null
				&& (numAxles == null || (numAxles != null && numAxles.intValue() != otherInstallConfig
						.getNumAxles().intValue()))) {
			return true;
		}
		if (isChangeDetectedAppMode(applicationMode, otherInstallConfig.getApplicationMode())) {
			return true;
		}
		
		// The date counts here but not in isConfigCompleteSubItmes, while job and comment count
		// only here.
		if ((otherInstallConfig.getName() != null && !otherInstallConfig
				.getName().equals(name))
				|| (otherInstallConfig.getDate() != null && !otherInstallConfig
						.getDate().equals(date))
				|| (otherInstallConfig.getCustomer() != null && !otherInstallConfig
						.getCustomer().equals(customer))
				|| (otherInstallConfig.getLic_plate() != null && !otherInstallConfig
						.getLic_plate().equals(lic_plate))
				|| (otherInstallConfig.getAssetName() != null && !otherInstallConfig
						.getAssetName().equals(asset_name))
				|| (otherInstallConfig.getVin() != null && !otherInstallConfig
						.getVin().equals(vin))
				|| (otherInstallConfig.getJob() != null && !otherInstallConfig
						.getJob().equals(job))
				|| (otherInstallConfig.getLocation() != null && !otherInstallConfig
						.getLocation().equals(location))
				|| (otherInstallConfig.getInstallComment() != null && !otherInstallConfig
						.getInstallComment().equals(install_comment))) {
			return true;
		}
		
		if (otherInstallConfig.getManualRoamingEnabled() != null
				&& (manualRoamingEnabled == null || (manualRoamingEnabled != null && manualRoamingEnabled.longValue() != otherInstallConfig
						.getManualRoamingEnabled().longValue()))) {
			return true;
		}

		// The position check is delegated and only runs when this instance has stationary data.
		if (getStationary_pos_data() != null && getStationary_pos_data().isChangeDetectedSubItems(otherInstallConfig.getStationary_pos_data())) {
			return true;
		}
		
		// A selected OBU exchange counts as a change even when no other field differs.
		if(otherInstallConfig.getObuExchangeState() == obu_exchange_state.SELECTED) {
			return true;
		}
		
		return false;
	}

	/**
	 * Only GW_BASIC units count as changed, and only when a new mode is given: old null with new
	 * not 4, old 2 or 5 with new 4, or old 4 with new 2. For example old 5 with new 2 returns
	 * false.
	 */
	public boolean isChangeDetectedAppMode(Integer oldappmode,
			Integer newappmode) {
		if(getObuType() == OBUType.GW_BASIC && newappmode != null && 
				((oldappmode == null && newappmode.intValue() != 4) ||
				 (oldappmode != null && 
						 (
								 (newappmode.intValue() == 4 && oldappmode.intValue() == 2)
								 ||
								 (newappmode.intValue() == 4 && oldappmode.intValue() == 5)
								 ||
								 (newappmode.intValue() == 2 && oldappmode.intValue() == 4))
						 ))) {
			return true;
		}
		return false;
	}

	/**
	 * Handles clear data, stationary refresh, OBU exchange and the TPMS standalone switch; any
	 * other key is ignored and returns false.
	 */
	@Override
	public boolean applyParamChange(String key, String value) {
		if (GWProConfigCategories.UserInputFields.INSTALL_CLEAR_DATA.toString().equals(key)) {
			boolean result = false;
			// Fields are set to empty strings or zero rather than null because change detection
			// skips null pending values, so the clear would otherwise not be seen.
			if("true".equals(value)) {
				bClearDataResponse = Boolean.TRUE;
				vehicleType = vehicle_type.NONE;
				numAxles = Integer.valueOf(0);
				serialNrOld = "";
				licPlateOld = "";
				name = "";
				customer = "";
				lic_plate = "";
				asset_name = "";
				vin = "";
				job = "";
				location = "";
				install_comment = "";
				applicationMode = Integer.valueOf(0);

				// set date to current date
				SimpleDateFormat datef = new SimpleDateFormat(
						"dd.MM.yyyy", Locale.GERMANY);
				// German locale with the pattern day.month.four-digit-year.
				this.date = datef.format(new Date());
				isActivated = Boolean.TRUE;

				stationary_pos_data = null;
				result = true;
			}
			else {
				bClearDataResponse = Boolean.FALSE;
			}
			return result;
		}
		// Returns true even for units other than GW_PRO, where no stationary data gets created.
		if (GWProConfigCategories.UserInputFields.INSTALL_STATIONARY.toString().equals(key)) {
			if (stationary_pos_data == null) {
				if(mObu != null && mObu.getType() == OBUType.GW_PRO) {
					stationary_pos_data = new stationaryInstallPos(stationary_state.REFRESH_REQUESTED);					
					isActivated = Boolean.TRUE;
				}
			} else {
				stationary_pos_data.requestRefresh();
			}
		    return true;
		}
		if (GWProConfigCategories.UserInputFields.INSTALL_OBU_EXCHANGE.toString().equals(key)) {
			// Only the exact text "1" selects an exchange; anything else, null included, clears
			// the whole exchange data set.
			if("1".equals(value)) {
				obuExchangeState = obu_exchange_state.SELECTED;								
			} else {
				obuExchangeState = null;
				serialNrOld = null;
				licPlateOld = null;
				timestampObuExchangeData = null;
			}
			return true;
		}
		// "true" gives application mode 2 and any other value 4; the method still returns false
		// after this change.
		if (GWProConfigCategories.UserInputFields.TPMS_STANDALONE.toString().equals(key)) {
			applicationMode = "true".equals(value) ? Integer.valueOf(2) : Integer.valueOf(4);			
		}		
		return false;
	}

	/**
	 * Returns false when the name is null, unknown or UNKNOWN, or when an AXLES value is not an
	 * integer, because valueOf and the parse throw inside the try. applyDate_pos_data_change is
	 * true only for user edits, so parsed device strings never touch the stationary data.
	 */
	private boolean setParamValue(String paramName, String paramValue,
			boolean applyDate_pos_data_change) {
		try {
			install_param installParam = install_param.valueOf(paramName);
			switch (installParam) {
			case TYPE:
				vehicle_type new_vehicle_type = getVehicleTypeFromParamValue(paramValue);
				if (applyDate_pos_data_change && mObu != null && mObu.getType() == OBUType.GW_PRO) {
					// Must run before setType because it compares the new type with the still
					// unchanged old type: entering STATIONARY requests a position refresh and
					// leaving it disables the position.
					if (new_vehicle_type == vehicle_type.STATIONARY && vehicleType != vehicle_type.STATIONARY) {
						stationary_pos_data = new stationaryInstallPos(stationary_state.REFRESH_REQUESTED);
					} else if (new_vehicle_type != vehicle_type.STATIONARY && vehicleType == vehicle_type.STATIONARY) {
						stationary_pos_data = new stationaryInstallPos(stationary_state.DISABLED);
					}
				}
				setType(new_vehicle_type);
				return true;
			case AXLES:
				setNumAxles(paramValue != null ? Integer.valueOf(paramValue) : null);
				return true;
			case SN_OLD:
				setSerialNrOld(paramValue);
				return true;
			case LIC_PLATE_OLD:
				setLicPlateOld(paramValue);
				return true;
			case NAME:
				setName(paramValue);
				return true;
			case DATE:
				// The date is stored as given, without shortening.
				date = paramValue;
				return true;
			case CUSTOMER:
				setCustomer(paramValue);
				return true;
			case LIC_PLATE:
				setLic_plate(paramValue);
				return true;
			case ASSET_NAME:
				setAssetName(paramValue);
				return true;
			case VIN:
				setVin(paramValue);
				return true;
			case JOB:
				setJob(paramValue);
				return true;
			case LOCATION:
				setLocation(paramValue);
				return true;
			case COMMENT:
				setInstallComment(paramValue);
				return true;
			}
		} catch (Exception ex) {
			// return false for invalid or unsupported param names.
		}
		return false;
	}
	
	/**
	 * Returns true for an INSTALL_VALUE key even when the value was rejected; the date and
	 * activation defaults are filled only after a successful set.
	 */
	public boolean applyParamChange(String key, String value, String paramName) {
		if (GWProConfigCategories.UserInputFields.INSTALL_VALUE.toString().equals(key)) {
			if(setParamValue(paramName, value, true)) {
				if (date == null) {
					// set date to current date
					SimpleDateFormat datef = new SimpleDateFormat(
							"dd.MM.yyyy", Locale.GERMANY);
					// A date that is already set, including one set by this call, is kept.
					this.date = datef.format(new Date());
				}
				if(isActivated == null) {
					isActivated = Boolean.TRUE;
				}
			}
			return true;
		} 
		return false;
	}

	
	
	/**
	 * The exchange data and the p_maint_install string are read only for a full config or when
	 * noCommentsAndSNOverwritAllowed is true. p_maint_vehicle is always read, and after
	 * p_maint_install, so its entries overwrite those with the same name.
	 */
	public void setConfigFromOBU(GWProParams params, GWProSignals signals,
			boolean partialConfig, InstallConfig curActiveInstallConfig, boolean noCommentsAndSNOverwritAllowed) {
		OBUType obuType = mObu != null ? mObu.getType() : null;
		if (params != null) {
			OBUParam installCategoryParam = null;
			
			if (!partialConfig || noCommentsAndSNOverwritAllowed) {
				installCategoryParam = params.getParam("p_maint_install", params.getParams());
			 	initInstallFieldsFromParamValue(installCategoryParam != null ? installCategoryParam.getValue() : null);
			}
			 										
			installCategoryParam = params.getParam(
					"p_maint_vehicle", params.getParams());
			initInstallFieldsFromParamValue(installCategoryParam != null ? installCategoryParam
					.getValue() : null);

			// These locals hide the fields of the same name; they start true when the install
			// strings gave a value and become false once the dedicated parameter supplies it, and
			// are then stored through markLegacyVehicleFields.
			boolean m_configHasLegacyLicPlate = (getLic_plate() != null && getLic_plate().length() > 0);
			boolean m_configHasLegacyAssetName = (getAssetName() != null && getAssetName().length() > 0);
			String paramValue = null;
			// GW_PRO units keep the licence plate and asset name in the alternate parameter list.
			OBUParam licensePlateParam = params.getParam("p_LicencePlate", obuType==OBUType.GW_PRO ? params.getParamsAlt() : params.getParams());
			paramValue = licensePlateParam != null ? licensePlateParam.getValue() : null;
			if(paramValue != null) {
				setLic_plate(paramValue);
				m_configHasLegacyLicPlate = false;
			}
			OBUParam assetNameParam = params.getParam("p_AssetName", obuType==OBUType.GW_PRO ? params.getParamsAlt() : params.getParams());
			paramValue = assetNameParam != null ? assetNameParam.getValue() : null;
			if(paramValue != null) {
				setAssetName(paramValue);
				m_configHasLegacyAssetName = false;
			}
			markLegacyVehicleFields(m_configHasLegacyLicPlate, m_configHasLegacyAssetName);
			
			OBUParam obuParamValue = params.getParam("p_hTrackInterval", params.getParams());
			// The value is used only when the parameter is of type LONG and not empty; a parse
			// failure also leaves null.
			if(obuParamValue != null && obuParamValue.getOrgType() == fv_type.LONG && obuParamValue.getValue().length() > 0) {
				try {
					trackInterval = Long.parseLong(obuParamValue.getValue());
				} catch (Exception ex) {
					trackInterval = null;
				}
			} else {
				trackInterval = null;
			}
			
			obuParamValue = params.getParam("p_WWANRoamingManual", params.getParams());
			if(obuParamValue != null && obuParamValue.getOrgType() == fv_type.LONG && obuParamValue.getValue().length() > 0) {
				try {
					manualRoamingEnabled = Long.parseLong(obuParamValue.getValue());
				} catch (Exception ex) {
					manualRoamingEnabled = null;
				}
			} else {
				manualRoamingEnabled = null;
			}
			
			obuParamValue = params.getParam("p_ApplicationMode", params.getParams());
			// No empty check here, so an empty value fails in Integer.valueOf and ends up as null.
			if(obuParamValue != null && obuParamValue.getOrgType() == fv_type.LONG) {
				try {
					applicationMode = Integer.valueOf(obuParamValue.getValue());
				} catch (Exception ex) {
					applicationMode = null;
				}
			} else {
				applicationMode = null;
			}			
			
			// A partial config is marked active whatever values were found.
			if(partialConfig) {
				isActivated = true;
			}
			
			obuParamValue = params.getParam("p_mod_BLE", params.getParams());
			if(obuParamValue != null && obuParamValue.getOrgType() == fv_type.LONG && obuParamValue.getValue().length() > 0) {
				try {
					bleScanMode = Long.parseLong(obuParamValue.getValue());
				} catch (Exception ex) {
					bleScanMode = null;
				}
			} else {
				bleScanMode = null;
			}
			obuParamValue = params.getParam("p_FixedRebootTime", params.getParams());
			if (obuParamValue != null && obuParamValue.getOrgType() == fv_type.LONG) {
				try {
					autoRebootActivatedValue = Integer.valueOf(obuParamValue.getValue());
				} catch (Exception ex) {
					autoRebootActivatedValue = null;
				}
			} else {
				autoRebootActivatedValue = null;
			}
			obuParamValue = params.getParam("p_rpt_mail", params.getParams());
			setEmail(obuParamValue != null ? obuParamValue.getValue() : null);
			
			if(obuType == OBUType.GW_PRO) {
				// A partial read only requests a position refresh when the type has just changed
				// to STATIONARY compared with the active config; otherwise the stationary data
				// keeps its value.
				if(partialConfig) {
					if(getType() == vehicle_type.STATIONARY && curActiveInstallConfig != null &&
							curActiveInstallConfig.getType() != vehicle_type.STATIONARY) {
						stationary_pos_data = new stationaryInstallPos(stationary_state.REFRESH_REQUESTED);
					}
				} else {
					// Only a value that parses to exactly 1 enables the fixed position; a missing,
					// empty or unparsable value disables it.
					OBUParam param = params.getParam("p_Fixed_Position", params.getParams());
					boolean usePos = false;
					if(param != null && param.getOrgType() == fv_type.LONG && param.getValue().length() > 0) {
						try {
							usePos = (Long.parseLong(param.getValue()) == 1);
						} catch(Exception ex) {
							// ignore illegal values
						}
					} 
					if(usePos) {
						String lat = null;
						String lon = null;
						OBUParam lat_param = params.getParam("p_Fixed_Latitude", params.getParams());
						OBUParam lon_param = params.getParam("p_Fixed_Longitude", params.getParams());
						if(lat_param != null && lat_param.getOrgType() == fv_type.STRING && lat_param.getValue().length() > 0 &&
							lon_param != null && lon_param.getOrgType() == fv_type.STRING && lon_param.getValue().length() > 0) {
							lat = lat_param.getValue();
							lon = lon_param.getValue();
							// This exact pair of texts is treated as no stored position rather
							// than as coordinates.
							if("-91.0".equals(lat) && "-181.0".equals(lon)) {
								stationary_pos_data = new stationaryInstallPos(stationary_state.MISSING_POS);
							} else {	
								stationary_pos_data = new stationaryInstallPos(stationary_state.SET, lat, lon);
							}
						} else {
							stationary_pos_data = new stationaryInstallPos(stationary_state.MISSING_POS);
						}
					} else {
						stationary_pos_data = new stationaryInstallPos(stationary_state.DISABLED);
					}
				}
			} else {
				stationary_pos_data = null;
			}
			
			// A missing parameter or one not of type STRING passes null, and
			// initObuExchangeFromParamValue then leaves the exchange fields as they were.
			if (!partialConfig || noCommentsAndSNOverwritAllowed) {
				OBUParam obuExchangeParam = params.getParam(
						"p_exchanged", params.getParams());
				if(obuExchangeParam != null && obuExchangeParam.getOrgType() == fv_type.STRING) {
					initObuExchangeFromParamValue(obuExchangeParam.getValue());
				} else {
					initObuExchangeFromParamValue(null);
				}
			}
		}
		// Signals are used only when the data failure flag is FALSE; a null flag skips them as
		// well.
		if (signals != null && signals.getDataFailure() == Boolean.FALSE) {
			if(obuType == OBUType.GW_PRO) {
				OBUSignal osignal = signals.getSignal("hw_Ext2Voltage", null);
				// A missing or invalid signal keeps the previous voltage, while a parse failure
				// sets it to null.
				if(osignal != null && osignal.getState() == signalState.VALID) {
					try {
						extVoltage2 = Integer.parseInt(osignal.getValue());
					} catch (Exception ex) {
						extVoltage2 = null;
					}
				}
			} else {
				extVoltage2 = null;
			}
			
			if(obuType == OBUType.GW_PRO) {
				updateStationaryPosSignals(signals);					
			}
		}
	}

	/**
	 * The OBU GPS signals are read only while the fixed position is not SET, whereas the phone
	 * position from getDroidLat and getDroidLon is always taken when present. current_pos_data
	 * gets updated only if at least one of the two sources is complete.
	 */
	private void updateStationaryPosSignals(GWProSignals signals) {
		if (signals != null && signals.getDataFailure() == Boolean.FALSE) {
			try {
				long obuPosTime = 0;
				Float curLatf = null;
				Float curLonf = null;
				if (current_pos_data == null) {
					current_pos_data = new stationaryInstallPos(
							stationary_state.NONE);
				}
				if (stationary_pos_data == null || (stationary_pos_data != null
						&& stationary_pos_data.getCurState() != stationary_state.SET)) {
					// get OBU Long, Lat, Timestamp
					OBUSignal longOSig = null;
					OBUSignal latOSig = null;
					OBUSignal timeOSig = null;
					if (signals != null) {
						longOSig = getSignal(signals.getSignals(), posSignalNames[0]);
						latOSig = getSignal(signals.getSignals(), posSignalNames[1]);
						timeOSig = getSignal(signals.getSignals(), posSignalNames[2]);
					}
					if (longOSig != null && longOSig.getState() == signalState.VALID && longOSig.getValue() != null &&
							latOSig != null && latOSig.getState() == signalState.VALID && latOSig.getValue() != null &&
							timeOSig != null && timeOSig.getState() == signalState.VALID && timeOSig.getValue() != null) {
						try {
							// The latitude and longitude signals hold the int bit pattern of a
							// float as text, for example "1065353216" gives 1.0. If a parse fails,
							// obuPosTime stays 0 and the OBU source is skipped.
							curLatf = Float.intBitsToFloat(Integer.valueOf(latOSig.getValue()));
							curLonf = Float.intBitsToFloat(Integer.valueOf(longOSig.getValue()));
							obuPosTime = Long.parseLong(timeOSig.getValue());
						} catch (Exception ex) {
							curLatf = null;
							curLonf = null;
						}
					}
				}

				if ((curLatf != null && curLonf != null && obuPosTime > 0) || (signals.getDroidLat() != null && 
						signals.getDroidLon() != null && signals.getDroidGpsTime() > 0 )) {
							
					DecimalFormatSymbols otherSymbols = DecimalFormatSymbols
							.getInstance();
					otherSymbols.setDecimalSeparator('.');
					// Up to six decimals with half-up rounding and a dot separator whatever the
					// default locale, for example 48.1234567 gives "48.123457".
					DecimalFormat format6p = new DecimalFormat("0.######", otherSymbols);
					format6p.setRoundingMode(RoundingMode.HALF_UP);

					String obuLat = null;
					String obuLon = null;
					if(curLatf != null && curLonf != null && obuPosTime > 0) {
						try {
							obuLat = format6p.format(curLatf);
							obuLon = format6p.format(curLonf);
						} catch(Exception ex) {
							obuLat = null;
							obuLon = null;
						}
					}
					String droidLat = null;
					String droidLon = null;
					if(signals.getDroidLat() != null && 
							signals.getDroidLon() != null && signals.getDroidGpsTime() > 0 ) {

						try {
							droidLat = format6p.format(signals.getDroidLat());
							droidLon = format6p.format(signals.getDroidLon());
							
						} catch(Exception ex) {
							droidLat = null;
							droidLon = null;
						}
					}
					// A source that is missing or failed to format is passed as null strings, with
					// a time of 0 for the OBU side.
					current_pos_data
							.initNewPosData(
									obuLat, 
									obuLon, 
									obuPosTime, 
									droidLat, 
									droidLon, 
									signals.getDroidGpsTime());
				}
			} catch (Exception ex) {
				// Any failure resets the live position to an empty NONE state rather than keeping
				// partial data.
				current_pos_data = new stationaryInstallPos(
						stationary_state.NONE);
			}
		}
	}


	/**
	 * True only while a position refresh is pending, so signal updates are needed only for that
	 * state.
	 */
	@Override
	public boolean requiresSignalUpdates() {
		return stationary_pos_data != null && stationary_pos_data.getCurState() == stationary_state.REFRESH_REQUESTED;
	}

	
	/**
	 * copyfrom is expected to be freshly read from the device, because its voltage and
	 * current_pos_data are only filled by setConfigFromOBU and are not copied by init.
	 */
	public void initConfigFromConfig(InstallConfig copyfrom) {
		OBUType objTyp = mObu != null ? mObu.getType() : null;

		if(objTyp == OBUType.GW_PRO && copyfrom != null) {
			// Example: with no own value, a copyfrom value of 0 and a voltage of 12000, auto
			// reboot is set to 120 minutes and the config is activated; a voltage of 9999 leaves
			// it unset.
			if(autoRebootActivatedValue == null && (copyfrom.getAutoRebootValue() == null || copyfrom.getAutoRebootValue() == 0) && 
					copyfrom.getExtVoltage2() != null && copyfrom.getExtVoltage2() >= EXT_VOLTAGE2_LIMIT_4_AUTOREBOOT) {
				autoRebootActivatedValue = DEFAULT_AUTOREBOOT_MINUTES_AFTER_MIDNIGHT;
				isActivated = Boolean.TRUE;
			}
		}
		if(copyfrom != null) {
			
			// The live position is applied only while a refresh is pending; if it fails, a fresh
			// refresh is requested so the state stays pending.
			if(stationary_pos_data != null && stationary_pos_data.getCurState() == stationary_state.REFRESH_REQUESTED) {
				try {
					// read cur pos from copyfrom to pos_data if required
					if(copyfrom.current_pos_data != null) {
						stationary_pos_data.updateNewPosData(
								copyfrom.current_pos_data.getObuLat(), 
								copyfrom.current_pos_data.getObuLon(), 
								copyfrom.current_pos_data.getObuPosTime(), 
								copyfrom.current_pos_data.getDroidLat(), 
								copyfrom.current_pos_data.getDroidLon(), 
								copyfrom.current_pos_data.getDroidPosTime());
					}
				} catch(Exception ex) {
					stationary_pos_data.requestRefresh();
				}
			}			
		}
	}

	/**
	 * Linear search that returns the first signal with an equal name, or null for a null or empty
	 * list or name.
	 */
	private static OBUSignal getSignal(ArrayList<OBUSignal> signals, String name) {
		if(signals != null && signals.size() > 0 && name != null && name.length() > 0) {
			for(OBUSignal signal : signals) {
				if(name.equals(signal.getName())) {
					return signal;
				}
			}
		}
		return null;
	}

	


	/**
	 * Parses entries such as "TYPE:TRUCK, AXLES:3", giving vehicle type TRUCK and 3 axles, and any
	 * accepted entry activates the config. Values cannot contain commas, because commas always
	 * split entries.
	 */
	private void initInstallFieldsFromParamValue(String paramValue) {
		if (paramValue != null && paramValue.length() > 0) {
			// The regex also drops the spaces around each comma, so "NAME:A , JOB:B" yields
			// "NAME:A" and "JOB:B".
			String[] paramsArray = paramValue.split("\\s*,\\s*");
			if (paramsArray != null) {
				for (String curParam : paramsArray) {
					if (curParam != null && curParam.length() > 0) {
						// The split happens at the first colon, so values may contain colons;
						// entries without a name before the colon are skipped, and "NAME:" sets
						// the name to null.
						int sepPos = curParam.indexOf(":");
						if (sepPos > 0) {
							String paramName = curParam.substring(0, sepPos);
							String curValue = null;
							if ((sepPos + 1) < curParam.length()) {
								curValue = curParam.substring(sepPos + 1,
										curParam.length());
							}
							// false keeps device strings from creating or disabling stationary
							// position data.
							if(setParamValue(paramName, curValue, false)) {
								isActivated =  true;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * null, unknown or wrongly cased names all give NONE, because valueOf throws and the exception
	 * is ignored.
	 */
	private vehicle_type getVehicleTypeFromParamValue(
			String paramValue) {
		vehicle_type retval = vehicle_type.NONE;
		try {
			retval =  vehicle_type.valueOf(paramValue);
		} catch(Exception ex) {
			// ignore illegal or not configured vehicle types
		}
		return retval;
	}


	/**
	 * Each required field counts as filled when the pending value is non-null and non-empty, or
	 * when it is null and the own value is filled. Required are name, customer, licence plate,
	 * asset name, VIN, a type other than UNKNOWN or NONE, an axle count, location and a complete
	 * stationary position.
	 */
	@Override
	public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase otherConfig) {
		if ( (	(((InstallConfig) otherConfig).getName() != null && !((InstallConfig) otherConfig).getName().isEmpty())
						||
			   (((InstallConfig) otherConfig).getName() == null && getName() != null && !getName().isEmpty()) )
				&&
			 (	(((InstallConfig) otherConfig).getCustomer() != null && !((InstallConfig) otherConfig).getCustomer().isEmpty())
				||
				(((InstallConfig) otherConfig).getCustomer() == null && getCustomer() != null && !getCustomer().isEmpty()) )
				&&
			 (	(((InstallConfig) otherConfig).getLic_plate() != null && ! ((InstallConfig) otherConfig).getLic_plate().isEmpty())
				||
				(((InstallConfig) otherConfig).getLic_plate() == null && getLic_plate() != null && !getLic_plate().isEmpty()) )
				&&
			 (	(((InstallConfig) otherConfig).getAssetName() != null && ! ((InstallConfig) otherConfig).getAssetName().isEmpty())
				||
				(((InstallConfig) otherConfig).getAssetName() == null && getAssetName() != null && !getAssetName().isEmpty()) )
				&&
			 (	(((InstallConfig) otherConfig).getVin() != null && ! ((InstallConfig) otherConfig).getVin().isEmpty())			
				||
				(((InstallConfig) otherConfig).getVin() == null && getVin() != null && !getVin().isEmpty()) )
				&&
			 (	(((InstallConfig) otherConfig).getType() != null && ((InstallConfig) otherConfig).getType() != vehicle_type.UNKNOWN
				&& ((InstallConfig) otherConfig).getType() != vehicle_type.NONE)
				||
				(((InstallConfig) otherConfig).getType() == null && getType() != vehicle_type.UNKNOWN && getType() != vehicle_type.NONE) )
				&&
			 (	(((InstallConfig) otherConfig).getNumAxles() != null)
				||
				(((InstallConfig) otherConfig).getNumAxles() == null && getNumAxles() != null) )
				&&
			 (	(((InstallConfig) otherConfig).getLocation() != null && ! ((InstallConfig) otherConfig).getLocation().isEmpty())
				||
				(((InstallConfig) otherConfig).getLocation() == null && getLocation() != null && !getLocation().isEmpty()) )
				&&
			 (getStationary_pos_data() == null || getStationary_pos_data().isConfigCompleteSubItmes(((InstallConfig) otherConfig).getStationary_pos_data()))
				) {
			return true;
		}

		// otherwise complete only when no OBU exchange is selected and an old serial number is present
		return ((InstallConfig) otherConfig).getObuExchangeState() != obu_exchange_state.SELECTED && (	(((InstallConfig) otherConfig).getSerialNrOld() != null && ((InstallConfig) otherConfig).getSerialNrOld().length()>0)
				||
				(((InstallConfig) otherConfig).getSerialNrOld() == null && getSerialNrOld() != null && getSerialNrOld().length()>0) );
	}
	
	/**
	 * Called from setConfigFromOBU after the dedicated licence plate and asset name parameters
	 * have been read.
	 */
	private void markLegacyVehicleFields(boolean configHasLegacyLicPlate, boolean configHasLegacyAssetName) {
		this.m_configHasLegacyLicPlate = configHasLegacyLicPlate;
		this.m_configHasLegacyAssetName = configHasLegacyAssetName;
	}
	
	public boolean getConfigHasLegacyLicPlate() {
		return m_configHasLegacyLicPlate;
	}

	public boolean getConfigHasLegacyAssetName() {
		return m_configHasLegacyAssetName;
	}


	
	/**
	 * Reads SN, LIC, TIME and STATE entries split the same way as the install strings; a null or
	 * empty string changes nothing. Without a STATE entry all exchange fields are cleared, so a
	 * serial number without a state is dropped.
	 */
	private void initObuExchangeFromParamValue(String paramValue) {
		if (paramValue != null && paramValue.length() > 0) {
			String[] paramsArray = paramValue.split("\\s*,\\s*");
			String tmpSerialNrOld = null;
			String tmpLicPlateOld = null;
			Long tmptimestampObuExchangeData = null;
			obu_exchange_state tmpStateObuExchageData = null;
			if (paramsArray != null) {
				for (String curParam : paramsArray) {
					if (curParam != null && curParam.length() > 0) {
						int sepPos = curParam.indexOf(":");
						if (sepPos > 0) {
							String paramName = curParam.substring(0, sepPos);
							String curValue = null;
							if ((sepPos + 1) < curParam.length()) {
								curValue = curParam.substring(sepPos + 1,
										curParam.length());
							}
							// Empty values are stored as null, and a later entry with the same key
							// overwrites an earlier one.
							if("SN".equals(paramName)) {
								tmpSerialNrOld =  curValue != null && curValue.length() > 0 ? curValue : null;
							} else if("LIC".equals(paramName)) {
								tmpLicPlateOld =  curValue != null && curValue.length() > 0 ? curValue : null;
							} else if("TIME".equals(paramName)) {
								try {
									// Seconds are turned into milliseconds in long arithmetic, for
									// example "60" gives 60000. An empty value makes parseInt fail
									// on null, and the timestamp stays null.
									tmptimestampObuExchangeData =  Integer.parseInt(curValue != null && curValue.length() > 0 ? curValue : null) * 1000L;
								} catch (Exception ex) {
									
								}
							} else if("STATE".equals(paramName)) {
								try {
									// An empty STATE value gives null here and, like any
									// unrecognised text, maps to UNKNOWN.
									paramName =  curValue != null && curValue.length() > 0 ? curValue : null;
									if ("REQ".equals(paramName)) {
										tmpStateObuExchageData = obu_exchange_state.REQ;
									} else if ("OK".equals(paramName)) {
										tmpStateObuExchageData = obu_exchange_state.OK;
									} else if ("NOK".equals(paramName)) {
										tmpStateObuExchageData = obu_exchange_state.NOK;
									} else {
										tmpStateObuExchageData = obu_exchange_state.UNKNOWN;
									}
								} catch (Exception ex) {
									
								}
							} 
						}
					}
				}
			}
			// All four fields are adopted together, so a reported state always comes with the
			// serial number, plate and time from the same string.
			if(tmpStateObuExchageData !=null) {
				obuExchangeState = tmpStateObuExchageData;
				serialNrOld = tmpSerialNrOld;
				licPlateOld = tmpLicPlateOld;
				timestampObuExchangeData = tmptimestampObuExchangeData;
			} else {
				obuExchangeState = null;
				serialNrOld = null;
				licPlateOld = null;
				timestampObuExchangeData = null;				
			}
		}
	}
}
