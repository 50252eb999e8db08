/*
 * Keeps the tire-pressure monitoring settings of a configuration category: the monitoring type,
 * the twin-tire flag, a per-axle tire layout with assigned sensors, a pool of known sensor IDs and
 * the EBS data transmission mode. setConfigFromOBU fills it from OBU parameters and signals, init
 * and getCopy copy it, clearValues and initConfigFromConfig reset it and fill gaps from a base
 * config, and the two applyParamChange overloads apply single user edits. The edit paths share the
 * private helpers changeNumAxlesInternal, changeTwinTiresInternal, buildNewTireList and
 * setSensorInternal, which reshape axleList while keeping each sensor's used flag in sensorList in
 * step with the tires holding it. isChangeDetectedSubItems and isConfigCompleteSubItmes read this
 * object as the existing state and their argument as the edited one. Several helpers take a second
 * TPMSConfig whose axle at the same index supplies sensor IDs and tyre conf strings for tires that
 * lack them.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class TPMSConfig extends GWProConfigCategoryBase {

    /**
     * Null means not set: init(null) and clearValues reset it to null, disableAll sets NONE, and
     * initConfigFromConfig only fills it when the other config is EBS_PROVIDED. It decides whether
     * getCntAxles reads axleList or mNumAxlesConfigureEbs.
     */
    private tpmsType tpms_Type = null;
	/**
	 * Tri-state flag where null means not set. changeNumAxlesInternal unboxes it whenever it
	 * rebuilds axles, so it must be set before an axle count change; setConfigFromOBU runs
	 * changeTwinTiresInternal, which sets it, before changeNumAxlesInternal.
	 */
	private Boolean twinTiresAvailable = null;
	/**
	 * Raw value of p_ShutdownTimeWakeup, written only by setConfigFromOBU when that parameter is a
	 * non-empty LONG; an unparsable value sets it back to null.
	 */
	private Long mShutdownTimeWakeup = null;
	/**
	 * Pool of known sensors. setSensorInternal and importConfiguredSensor look an ID up here
	 * before creating an entry, so they reuse existing entries; they and the axle rebuilds keep
	 * each sensor's used flag in step with the tires holding it. createSensorIDList replaces the
	 * whole pool.
	 */
	ArrayList<TPMSSensor> sensorList = new ArrayList<>();
	/**
	 * Index 0 is the spare axle with two tires (positions 0 and 1); indexes 1 and up are real
	 * axles with two tires, or four when twin tires are on. A list of size 4 therefore stands for
	 * three axles, as getCntAxles reports. Tire positions double as list indexes, e.g. in
	 * clearSensorIdFromOtherTire.
	 */
	protected ArrayList<ArrayList<TPMSTire>> axleList = null;
	/**
	 * Axle count used instead of axleList when the type is EBS_PROVIDED. changeNumAxlesInternal
	 * accepts 1 to 5 here, initConfigFromConfig clamps to 5 and turns 0 or less into 3, and
	 * setConfigFromOBU clamps to 5 only when isReadFromOBU is set.
	 */
	private Long mNumAxlesConfigureEbs = null;
	/**
	 * Raw p_MOMsgAddMod2DIs text as last read by setConfigFromOBU; it becomes null when that
	 * parameter is missing, empty or not a string, and clearValues keeps it.
	 */
	private String signalListParam = null;
    /**
     * Whole value of the EBS extended function parameter; setConfigFromOBU derives
     * ebs_data_transmission from its top byte.
     */
    private Long ebsdt_obuValue = null;
    /**
     * Null means not set, and isChangeDetectedSubItems skips the comparison while the edited
     * config leaves it null.
     */
    private ebsDataTransType ebs_data_transmission = null;

    /**
     * UNKNOWN marks a p_TpmsType value that setConfigFromOBU does not recognise; NONE stands for
     * an empty or "none" value or a switched-off config.
     */
    public enum tpmsType {
        UNKNOWN,
        NONE,
        IDEM_TPMS,
        EBS_PROVIDED
    };

    /**
     * setConfigFromOBU maps top byte 0 to 4 onto NONE through the last constant in declaration
     * order, and any other byte onto UNKOWN.
     */
    public enum ebsDataTransType {
	    UNKOWN,
        NONE,
        UN_ECE_R141,
        KNORR,
        AIRSAVE,
        AIRSAVE_CUSTOM,
    };
	
    public Long getShutdownTimeWakeup() {
        return mShutdownTimeWakeup;
    }

    /**
     * Returns the live list, so callers that change it change this config; init's shallow clone
     * shares the inner axle lists and tires with the original.
     */
    public ArrayList<ArrayList<TPMSTire>> getAxleList() {
        return axleList;
    }

    public tpmsType getType() {
        return tpms_Type;
    }

    public void setType(tpmsType type) {
        tpms_Type = type;
    }

    public void setTwinTiresAvailable(Boolean twinTires) {
        twinTiresAvailable = twinTires;
    }

    public Boolean areTwinTiresAvailable() {
        return twinTiresAvailable;
    }

    /**
     * For EBS_PROVIDED the count comes from mNumAxlesConfigureEbs; otherwise it is axleList.size()
     * minus the spare axle at index 0. Example: four lists give 3, while an empty or null list
     * gives null, as does an unset EBS count.
     */
    public Integer getCntAxles() {
        if (tpms_Type == tpmsType.EBS_PROVIDED) {
            if (mNumAxlesConfigureEbs != null) {
                return mNumAxlesConfigureEbs.intValue();
            }
            return null;
        } else {
            if (axleList != null) {
                if (axleList.size() <= 0) {
                    return null;
                }
                return axleList.size() - 1;
            }
            return null;
        }
    }

    /**
     * Returns the live pool; init clones it shallowly, so copies share the TPMSSensor objects and
     * their used flags.
     */
    public ArrayList<TPMSSensor> getSensorList() {
        return sensorList;
    }

    public String getSignalListString() {
        return signalListParam;
    }

	
	/**
	 * Switches monitoring off: the type becomes NONE, the axle layout and EBS axle count are
	 * dropped, and every sensor in the pool is marked unused while the pool itself is kept. The
	 * EBS transmission fields stay as they are.
	 */
	public void disableAll() {
        tpms_Type = tpmsType.NONE;
        mNumAxlesConfigureEbs = null;
        twinTiresAvailable = null;
        // An empty list rather than null keeps later loops over axleList working; getCntAxles
        // returns null for it.
        axleList = new ArrayList<ArrayList<TPMSTire>>();
        if (sensorList != null) {
            for (TPMSSensor sen : sensorList) {
                if (sen.getSensorUsed() == Boolean.TRUE) {
                    sen.setSensorUsed(Boolean.FALSE);
                }
            }
        }
	}


    @Override
    public boolean requiresSignalUpdates() {
        // Always true; setConfigFromOBU reads the list of unconfigured sensor IDs from the signals
        // it is given.
        return true;
    }

	
	/**
	 * Copies every field from originalConfig after the base class init, or resets them to unset
	 * with empty lists when it is null. Both lists are copied with ArrayList.clone, which is
	 * shallow: inner axle lists, TPMSTire and TPMSSensor objects stay shared, so setting a sensor
	 * or tire state on a copy also changes the original, while replacing a whole axle in the copy
	 * does not.
	 */
	public void init(TPMSConfig originalConfig, OBU obu) {
		super.init(originalConfig, obu);
		if (originalConfig != null) {
            tpms_Type = originalConfig.getType();
            twinTiresAvailable = originalConfig.areTwinTiresAvailable();
            mNumAxlesConfigureEbs = originalConfig.getNumAxlesConfigureEbs();
            sensorList = (ArrayList<TPMSSensor>) originalConfig.getSensorList().clone();
            axleList = (ArrayList<ArrayList<TPMSTire>>) originalConfig.getAxleList().clone();
            signalListParam = originalConfig.getSignalListString();
            mShutdownTimeWakeup = originalConfig.getShutdownTimeWakeup();
            ebs_data_transmission = originalConfig.getEbsDataTransmissionType();
            ebsdt_obuValue = originalConfig.getEbsDataTransmissionObuValue();
		} else {
            tpms_Type = null;
            twinTiresAvailable = null;
            mNumAxlesConfigureEbs = null;
            sensorList = new ArrayList<>();
            axleList = new ArrayList<>();
            signalListParam = null;
            mShutdownTimeWakeup = null;
            ebs_data_transmission = null;
            ebsdt_obuValue = null;
		}
	}

	
	public TPMSConfig getCopy() {
        // The copy uses the same OBU and, through init, shares tire and sensor objects with this
        // config.
        TPMSConfig config = new TPMSConfig();
		config.init(this, mObu);
		return config;
	}

    /**
     * Resets only when groupName is null, empty, the TPMS group or the all group; other groups
     * leave everything untouched. Unlike init(null) it keeps signalListParam and
     * mShutdownTimeWakeup. With a baseConfig, initConfigFromConfig then fills the twin flag, an
     * EBS type and an empty axle skeleton from it.
     */
    public void clearValues(String groupName, TPMSConfig baseConfig) {
        if (groupName == null || groupName.length() == 0 || GWProConfigCategories.UserInputFields.GROUP_TPMS.toString().equals(groupName) || GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(groupName)) {
            super.clearValues();
            tpms_Type = null;
            twinTiresAvailable = null;
            mNumAxlesConfigureEbs = null;
            sensorList = new ArrayList<>();
            axleList = new ArrayList<>();
            ebs_data_transmission = null;
            ebsdt_obuValue = null;
            if (baseConfig != null) {
                initConfigFromConfig(baseConfig);
            }
        }
    }

	/**
	 * Reports whether the edited config baseLine differs from this one; a null field in baseLine
	 * counts as not edited and is skipped. baseLine must be a TPMSConfig, since it is cast without
	 * a check. Checks run in order: type, axle count, EBS transmission, tires, twin flag,
	 * returning true on the first difference.
	 */
	@Override
	public boolean isChangeDetectedSubItems(GWProConfigCategoryBase baseLine) {

	    if (((TPMSConfig) baseLine).getType() != null) {
            if (tpms_Type != ((TPMSConfig) baseLine).getType()) {
                return true;
            }
        }
        // Axle counts compare through getCntAxles on both sides, so EBS_PROVIDED configs compare
        // their EBS count and others their axle list length minus the spare.
        if (((TPMSConfig) baseLine).getCntAxles() != null) {
            if (getCntAxles() == null || getCntAxles().intValue() != ((TPMSConfig) baseLine).getCntAxles().intValue()) {
                return true;
            }
        }
        if (((TPMSConfig) baseLine).getEbsDataTransmissionType() != null) {
            if (getEbsDataTransmissionType() != ((TPMSConfig) baseLine).getEbsDataTransmissionType()) {
                return true;
            }
        }


        // Tires in baseLine with state NONE and no nominal pressure are untouched and skipped.
        ArrayList<ArrayList<TPMSTire>> baselineAxleList = ((TPMSConfig) baseLine).getAxleList();

        if (baselineAxleList != null) {
            if (baselineAxleList != null && baselineAxleList.size() > 0) {
                // Starts at -1 and is incremented before any continue, so it always equals the
                // index of the current axle in baselineAxleList.
                int axle_idx = -1;
                for (ArrayList<TPMSTire> axle : baselineAxleList) {
                    axle_idx ++;
                    if (axle == null || axle.size() <= 0) {
                        continue;
                    }

                    for (TPMSTire tire : axle) {
                        if (tire == null) {
                            continue;
                        }

                        // A tire counts only if it has a state other than NONE or a nominal
                        // pressure. A state such as SET without a pressure falls to the else
                        // branch below and is reported as a change.
                        if (tire.getTireState() != TPMSTire.tpmsTireState.NONE || tire.getNominalPressure() != null) {

                            if (tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_NEW || tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_EMPTY || tire.getNominalPressure() != null) {

                                TPMSTire olddata = null;
                                // The old tire is looked up only when both configs have the same
                                // number of axles and this axle the same number of tires, so
                                // axle_idx is a valid index and positions line up; otherwise
                                // olddata stays null and the tire counts as changed.
                                if (axleList != null && axleList.size() == baselineAxleList.size()) {
                                    ArrayList<TPMSTire> existingAxle = axleList.get(axle_idx);
                                    if (existingAxle != null && existingAxle.size() == axle.size()) {
                                        for (TPMSTire oldtire : existingAxle) {
                                            if (oldtire.getTirePos() == tire.getTirePos()) {
                                                olddata = oldtire;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // No change when old and new states agree: old NONE with new NONE
                                // or CHANGED_EMPTY, old SET with new NONE, or old SET with new
                                // CHANGED_NEW on the same sensor ID. Even then the new pressure
                                // must be null or equal the old one; e.g. old SET "A" and new
                                // CHANGED_NEW "A" with pressures 8 and 9 is a change.
                                if (olddata != null && ((olddata.getTireState() == TPMSTire.tpmsTireState.NONE && (tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_EMPTY || tire.getTireState() == TPMSTire.tpmsTireState.NONE)) ||
                                        ((olddata.getTireState() == TPMSTire.tpmsTireState.SET && tire.getTireState() == TPMSTire.tpmsTireState.NONE)) ||
                                        (olddata.getTireState() == TPMSTire.tpmsTireState.SET && tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_NEW && tire.getSensorID() != null && tire.getSensorID().equals(olddata.getSensorID())))) {

                                    if (tire.getNominalPressure() == null || (tire.getNominalPressure() != null && olddata != null && olddata.getNominalPressure() != null && tire.getNominalPressure().intValue() == olddata.getNominalPressure().intValue())) {
                                        continue; // no change detected
                                    }
                                }
                                return true;
                            } else {
                                return true;
                            }
                        }
                    }
                }
            }


        }
        // Compared last and only when baseLine sets it; an unset local flag against a set baseline
        // counts as a change.
        if (((TPMSConfig) baseLine).areTwinTiresAvailable() != null) {
            if (twinTiresAvailable == null || twinTiresAvailable.booleanValue() != ((TPMSConfig) baseLine).areTwinTiresAvailable().booleanValue()) {
                return true;
            }
        }

		return false;
	}

	/**
	 * Returns false when the edited config currentLine would leave TPMS incomplete, reading this
	 * object as the existing state; currentLine must be a TPMSConfig. Only activated configs are
	 * checked: currentLine's flag decides, and only when it is null does this config's flag take
	 * over; an inactive config returns true.
	 */
	@Override
	public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase currentLine) {

	    if (currentLine.isActivated != Boolean.TRUE && ((currentLine.isActivated == null) ? isActivated != Boolean.TRUE : true)) {
	        // nothing to check when not activated
        } else {

            // The edited type wins unless it is null or NONE, in which case this config's type is
            // used. NONE after that fallback is incomplete, while EBS_PROVIDED, UNKNOWN or null
            // need no tire checks and pass.
            tpmsType type_check = ((TPMSConfig) currentLine).getType();

            if (type_check == null || type_check == tpmsType.NONE) {
                type_check = getType();
            }

            // From here the type that TPMS_STANDALONE selects (the standalone type) is checked:
            // every real axle needs usable sensor IDs.
            if (type_check == tpmsType.IDEM_TPMS) {
                boolean hasIncompleteEntry = false;
                // The standalone type needs at least one real axle besides the spare, so a list of
                // size 0 or 1 is incomplete.
                if (((TPMSConfig) currentLine).getAxleList() != null && ((TPMSConfig) currentLine).getAxleList().size() > 1) {

                    for (int axle = 1 /* we skip the spare axle */; axle < ((TPMSConfig) currentLine).getAxleList().size(); axle++) {

                        ArrayList<TPMSTire> abstLine = ((TPMSConfig) currentLine).getAxleList().get(axle);
                        ArrayList<TPMSTire> existingConfig = null;
                        // existingConfig is this config's axle at the same index, or null when
                        // this config has fewer axles.
                        if (getAxleList() != null && getAxleList().size() > axle) {
                            existingConfig = getAxleList().get(axle);
                        }

                        // Empty or null axles of the edited config have nothing to check.
                        if (abstLine == null || abstLine.size() <= 0) {
                            continue;
                        }

                        for (TPMSTire val : abstLine) {

                            if (val == null) {continue;}

                            // check for empty entries
                            TPMSTire confTire = null;
                            // A tire edited in currentLine is judged on its own; an unedited one
                            // is judged by this config's tire at the matching position.
                            if (val.getTireState() == TPMSTire.tpmsTireState.CHANGED_NEW || val.getTireState() == TPMSTire.tpmsTireState.CHANGED_EMPTY) {
                                confTire = val;
                            } else {
                                int nominalPos = val.getTirePos();
                                // When the twin setting differs between the two configs, positions
                                // are remapped: edited twin against existing single maps 1 to 0
                                // and 2 to 1, edited single against existing twin maps 0 to 1 and
                                // 1 to 0, and positions without a counterpart become -1 and are
                                // not checked.
                                if (((TPMSConfig) currentLine).areTwinTiresAvailable() != null) {
                                    if (((TPMSConfig) currentLine).areTwinTiresAvailable() == Boolean.TRUE && areTwinTiresAvailable() == Boolean.FALSE) {
                                        if (val.getTirePos() == 1) {nominalPos = 0;}
                                        else if (val.getTirePos() == 2) {nominalPos = 1;}
                                        else {nominalPos = -1;}
                                    } else if (((TPMSConfig) currentLine).areTwinTiresAvailable() == Boolean.FALSE && areTwinTiresAvailable() == Boolean.TRUE) {
                                        if (val.getTirePos() == 0) {nominalPos = 1;}
                                        else if (val.getTirePos() == 1) {nominalPos = 0;}
                                        else {nominalPos = -1;}
                                    }
                                }
                                // Tires are matched by their stored position, not by list index.
                                if (nominalPos >= 0 && existingConfig != null) {
                                    for (TPMSTire tire : existingConfig) {
                                        if (tire != null && tire.getTirePos() == nominalPos) {
                                            confTire = tire;
                                            break;
                                        }
                                    }
                                }
                            }

                            // An explicitly emptied tire makes the config incomplete at once. Any
                            // other tire needs an 8 character sensor ID: "1A2B3C4D" passes, null
                            // or "" fails. The break only leaves this axle's tire loop;
                            // hasIncompleteEntry is acted on after all axles.
                            if (confTire != null) {
                                if (confTire.getTireState() == TPMSTire.tpmsTireState.CHANGED_EMPTY) {
                                    return false;
                                } else {
                                    String id = confTire.getSensorID();

                                    if (id == null ||id.length() != 8) {
                                        hasIncompleteEntry = true;
                                        break;
                                    }
                                }

                            }

                        }
                    }
                } else {
                    return false;
                }
                if (hasIncompleteEntry) {
                    return false;
                }
            } else if (type_check == tpmsType.NONE) {
                return false;
            }
        }

        return true;
	}

    /**
     * Sets the axle count. For EBS_PROVIDED only mNumAxlesConfigureEbs changes and values outside
     * 1 to 5 are ignored. Otherwise values outside 0 to 6 are ignored and the list gets one extra
     * entry for the spare axle, so newNum 3 gives 4 lists. Nothing happens when the size already
     * matches.
     */
    private void changeNumAxlesInternal(int newNum, TPMSConfig updateConfig) {
        if (getType() == tpmsType.EBS_PROVIDED) {
            if (newNum > 0 && newNum < 6) {
                mNumAxlesConfigureEbs = (long) newNum;
            }
            return;
        }

        if (newNum < 0 || newNum > 6) {
            return;
        }
        newNum += 1; // we add one spare axle
        // oldnum counts lists, spare included, which is why it is compared with newNum after the
        // spare was added.
        int oldnum = (axleList != null) ? axleList.size() : 0;
        if (oldnum != newNum) {
            ArrayList<ArrayList<TPMSTire>> upList = new ArrayList<ArrayList<TPMSTire>>();
            // Kept axles, up to the new size, are rebuilt through buildNewTireList with the
            // current twin flag and the update config's axle at the same index, which fills
            // missing sensor IDs and refreshes tyre conf strings.
            if (oldnum > 0) {
                for (int i = 0; i < axleList.size(); i++) {
                    if (i >= newNum) {
                        break;
                    }
                    ArrayList<TPMSTire> updateFrom = null;
                    if (updateConfig != null && updateConfig.getAxleList() != null && updateConfig.getAxleList().size() > i) {
                        updateFrom = updateConfig.getAxleList().get(i);
                    }
                    upList.add(buildNewTireList(twinTiresAvailable.booleanValue(), axleList.get(i), (i == 0), updateFrom));
                }
                // Axles beyond the new count are dropped, so their sensors are released in the
                // pool; e.g. going from 4 to 2 axles (5 to 3 lists) frees the sensors on lists 3
                // and 4.
                if (newNum < axleList.size()) {
                    for (int i = newNum; i < axleList.size(); i++) {
                        ArrayList<TPMSTire> axle = axleList.get(i);
                        if (axle != null && axle.size() > 0) {
                            for (TPMSTire tire : axle) {
                                if (tire.getSensor() != null) {
                                    tire.getSensor().setSensorUsed(Boolean.FALSE);
                                }
                            }
                        }
                    }
                }
            }
            // New axles get blank tires: two on the spare axle and two or four on the others.
            if (newNum > oldnum) {
                for (int i = oldnum; i < newNum; i++) {
                    ArrayList<TPMSTire> updateFrom = null;
                    if (updateConfig != null && updateConfig.getAxleList() != null && updateConfig.getAxleList().size() > i) {
                        updateFrom = updateConfig.getAxleList().get(i);
                    }
                    upList.add(buildNewTireList(twinTiresAvailable.booleanValue(), null, (i == 0), updateFrom));
                }
            }
            // Assigned only after the loops, which still read the old axleList directly and
            // through buildNewTireList.
            axleList = upList;
        }
    }

	/**
	 * Switches between two and four tires per real axle, rebuilding each axle only when the flag
	 * actually changes; an unset flag counts as a change. The spare axle at index 0 keeps its two
	 * tires, and the flag is stored after the rebuild.
	 */
	private void changeTwinTiresInternal(boolean twinTires, TPMSConfig updateConfig) {
		if (twinTires) {
			if (twinTiresAvailable != Boolean.TRUE) {
                if (axleList != null) {
                    for (int i=0; i < axleList.size(); i++) {
                        ArrayList<TPMSTire> updateFrom = null;
                        if (updateConfig != null && updateConfig.getAxleList() != null && updateConfig.getAxleList().size() > i) {
                            updateFrom = updateConfig.getAxleList().get(i);
                        }
                        // Each axle is replaced in place in axleList; when this config came from
                        // init, only the cloned outer list changes and the original keeps its
                        // axles.
                        ArrayList<TPMSTire> newList = buildNewTireList(true, axleList.get(i), (i == 0), updateFrom);
                        axleList.set(i, newList);
                    }
                }
            }
            twinTiresAvailable = Boolean.TRUE;
		} else {
            if (twinTiresAvailable != Boolean.FALSE) {
                if (axleList != null) {
                    for (int i = 0; i < axleList.size(); i++) {
                        ArrayList<TPMSTire> updateFrom = null;
                        if (updateConfig != null && updateConfig.getAxleList() != null && updateConfig.getAxleList().size() > i) {
                            updateFrom = updateConfig.getAxleList().get(i);
                        }
                        ArrayList<TPMSTire> oldAxle = axleList.get(i);
                        // Going to single tires, the outer tires 0 and 3 of a four-tire axle
                        // release their sensors, since buildNewTireList builds the two new tires
                        // from inner tires 1 and 2 only.
                        if (oldAxle.size() == 4) {
                            TPMSTire tire = oldAxle.get(0);
                            if (tire != null && tire.getSensor() != null) {
                                tire.getSensor().setSensorUsed(Boolean.FALSE);
                            }
                            tire = oldAxle.get(3);
                            if (tire != null && tire.getSensor() != null) {
                                tire.getSensor().setSensorUsed(Boolean.FALSE);
                            }
                        }
                        ArrayList<TPMSTire> newList = buildNewTireList(false, axleList.get(i), (i == 0), updateFrom);
                        axleList.set(i, newList);
                    }
                }
            }
			twinTiresAvailable = Boolean.FALSE;
		}
	}


	/**
	 * Adjusts the EBS transmission mode after the function of DIG_IN_1 may have changed. The
	 * function is taken from confCurrent when it has one for DIG_IN_1, else from confSave. When
	 * DIG_IN_1 is not set to the function tested here, a mode holding one of the last two
	 * constants becomes NONE, and an unset mode also becomes NONE if baselineConfig holds one of
	 * them, overriding the baseline value. When it matches, nothing changes.
	 */
	public void updateOnAirSaveChanged(InOutConfig confCurrent, InOutConfig confSave, TPMSConfig baselineConfig) {

        boolean airsave_active_old = false;

        if (((confCurrent != null && confCurrent.getInOutFunction(InOutConfig.InOutId.DIG_IN_1) != null) ? confCurrent.getInOutFunction(InOutConfig.InOutId.DIG_IN_1) == InOutConfig.InOutFunction.AIRSAVE : (confSave != null && confSave.getInOutFunction(InOutConfig.InOutId.DIG_IN_1) == InOutConfig.InOutFunction.AIRSAVE))) {
            airsave_active_old = true;
        }

        if (!airsave_active_old) {
            if (ebs_data_transmission == ebsDataTransType.AIRSAVE || ebs_data_transmission == ebsDataTransType.AIRSAVE_CUSTOM) { // no longer active
                ebs_data_transmission = ebsDataTransType.NONE;
            } else {
                // if it was active before and it has been set to none, go back to default
                if (ebs_data_transmission == null && baselineConfig != null)  {
                    if (baselineConfig.getEbsDataTransmissionType() == ebsDataTransType.AIRSAVE || baselineConfig.getEbsDataTransmissionType() == ebsDataTransType.AIRSAVE_CUSTOM) {
                        ebs_data_transmission = ebsDataTransType.NONE;
                    }
                }
            }
        }
	}


	/**
	 * Applies one TPMS setting and returns true when paramName was handled. TPMS_STANDALONE
	 * returns false even after applying, an unknown type or twin value returns false without
	 * change, and any other name returns false. Parse errors for the axle count and transmission
	 * name are swallowed and still return true.
	 */
	public boolean applyParamChange(String paramName, String value, TPMSConfig updateConfig) {
		if (GWProConfigCategories.UserInputFields.GROUP_TPMS.toString().equals(paramName)) {
			// Only the exact text "true" activates; anything else, null included, deactivates.
			isActivated = "true".equals(value);
		} else if (GWProConfigCategories.UserInputFields.TPMS_STANDALONE.toString().equals(paramName)) {
	        // special case internal TPMS switch
            if ("true".equals(value)) {
                if (tpms_Type != tpmsType.IDEM_TPMS) {
                    tpms_Type = tpmsType.IDEM_TPMS;
                }
                if (ebs_data_transmission != ebsDataTransType.UN_ECE_R141) {
                    ebs_data_transmission = ebsDataTransType.UN_ECE_R141;
                }
            }
            return false;
		}
		else if (GWProConfigCategories.UserInputFields.TPMS_TYPE.toString().equals(paramName)) {
			if (tpmsType.IDEM_TPMS.toString().equals(value)) {
                tpms_Type = tpmsType.IDEM_TPMS;
			} else if (tpmsType.EBS_PROVIDED.toString().equals(value)) {
                tpms_Type = tpmsType.EBS_PROVIDED;
                ebs_data_transmission = ebsDataTransType.NONE;
			} else {
				return false;
			}
		}
		else if (GWProConfigCategories.UserInputFields.TPMS_CNT_AXLES.toString().equals(paramName)) {
			try {
				// checkAndRemoveSpareTires must run after the count change, since it tests the new
				// axle count. A non-numeric value throws before either call and leaves the layout
				// unchanged.
				changeNumAxlesInternal(Integer.valueOf(value), updateConfig);
				checkAndRemoveSpareTires(updateConfig);
			} catch (Exception e) {}
		}
		else if (GWProConfigCategories.UserInputFields.TPMS_TWIN_TIRES.toString().equals(paramName)) {
			if ("true".equals(value) || "false".equals(value)) {
				// Same order as above: the twin flag has to be updated before
				// checkAndRemoveSpareTires tests it.
				changeTwinTiresInternal("true".equals(value), updateConfig);
                checkAndRemoveSpareTires(updateConfig);
			} else {
				return false;
			}
		}
		else if (GWProConfigCategories.UserInputFields.TPMS_EBSDATATRANS.toString().equals(paramName)) {
            try {
                // valueOf needs the exact constant name; an unknown name or null throws and is
                // ignored, leaving the mode unchanged.
                ebs_data_transmission = ebsDataTransType.valueOf(value);
            } catch (Exception e) {}
        }
		else {
			return false;
		}

		return true;
	}
	
	
	/**
	 * Applies a per-tire edit addressed by index and returns false only for an unhandled
	 * paramName; parse failures are swallowed and still return true. Index digits are single
	 * characters, so axles and tires 0 to 9 can be addressed.
	 */
	public boolean applyParamChange(String paramName, String value, String index, TPMSConfig updateConfig) {
		
		int idx_tire = -1;
		int idx_axle = -1;
		
		try {
			if (GWProConfigCategories.UserInputFields.TPMS_NOM_PRESSURE.toString().equals(paramName)) {
                if (index != null) {
                    // Pressure index forms: "a_t" sets one tire, "a_" every tire on axle a, a
                    // single non-underscore character is ignored, and null, "_" or any other form
                    // sets every tire on every axle, spare included. Example: "2_1" with value
                    // "850" sets only axleList[2][1].
                    if (index.length() == 3 && "_".equals(index.substring(1,2))) {
                        idx_axle = Integer.parseInt(index.substring(0,1));
                        idx_tire = Integer.parseInt(index.substring(2,3));
                    } else if (index.length() == 2 && "_".equals(index.substring(1,2))) {
                        idx_axle = Integer.parseInt(index.substring(0,1));
                    } else if (index.length() == 1 && !"_".equals(index)) {
                        return true; // ignore here
                    }
                }

                // A non-numeric value throws here, before any tire changes.
                int pressure = Integer.parseInt(value);

                if (axleList != null) {
                    // The loops start at the given index, or at 0 when none was given, and the
                    // breaks below stop after one tire or axle when an index was given.
                    for (int axlePos = (idx_axle >= 0) ? idx_axle : 0; axlePos < axleList.size(); axlePos++) {
                        ArrayList<TPMSTire> axle = axleList.get(axlePos);
                        if (axle != null) {
                            for (int t = (idx_tire >= 0) ? idx_tire : 0; t < axle.size(); t++) {
                                TPMSTire tire = axle.get(t);
                                if (tire != null) {
                                    tire.setNominalPressure(pressure);
                                }
                                if (idx_tire >= 0) {
                                    // only change the tire that was modified
                                    break;
                                }
                            }
                        }
                        if (idx_axle >= 0) {
                            // only change the axle that was modified
                            break;
                        }
                    }
                }
            }
			else if (GWProConfigCategories.UserInputFields.TPMS_SENSOR_ID.toString().equals(paramName) || GWProConfigCategories.UserInputFields.TPMS_SENSOR_EMPTY.toString().equals(paramName)) {

				// TPMS_SENSOR_EMPTY clears the tire; value is still used to find that sensor in
				// the pool and mark it unused.
				final boolean empty = (GWProConfigCategories.UserInputFields.TPMS_SENSOR_EMPTY.toString().equals(paramName));

                if (index != null) {
                    // Only the three character form is read, taking characters 0 and 2 as axle and
                    // tire without checking the middle one; other forms leave changeTire null and
                    // setSensorInternal then changes nothing.
                    if (index.length() == 3) {
                        idx_axle = Integer.parseInt(index.substring(0,1));
                        idx_tire = Integer.parseInt(index.substring(2,3));
                    }
				}
                TPMSTire changeTire = null;
                if (idx_axle >= 0 && idx_tire >= 0) {
                    if (axleList != null && axleList.size() > idx_axle) {
                        if (axleList.get(idx_axle) != null && axleList.get(idx_axle).size() > idx_tire) {
                            changeTire = axleList.get(idx_axle).get(idx_tire);
                        }
                    }
                }

                // The update config's axles let setSensorInternal also clear a sensor shown on a
                // tire through that config.
                setSensorInternal(changeTire, value, empty, (updateConfig != null) ? updateConfig.getAxleList() : null);
			}
			else {
				return false;
			}
		} catch(Exception e) {}
		
		return true;
	}

	/**
	 * Keeps a sensor ID on one tire: when tireChanged takes newSensorID, the first other tire in
	 * axleList holding it loses its sensor and becomes CHANGED_EMPTY, and the method stops. Only
	 * when no local tire holds it is updateList searched. Null or empty IDs do nothing.
	 */
	private void clearSensorIdFromOtherTire(final ArrayList<ArrayList<TPMSTire>> updateList, final String newSensorID, final TPMSTire tireChanged) {
        if (newSensorID != null && newSensorID.length() > 0) {
            if (axleList != null && axleList.size() > 0) {
                for (ArrayList<TPMSTire> axle : axleList) {
                    if (axle != null && axle.size() > 0) {
                        for (TPMSTire tire : axle) {
                            if (tire != null && tire != tireChanged) {
                                if (tire.getSensor() != null) {
                                    if (newSensorID.equals(tire.getSensorID())) {
                                        tire.setSensor(null);
                                        tire.setTireState(TPMSTire.tpmsTireState.CHANGED_EMPTY);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (updateList != null && updateList.size() > 0) {
                int idx_axle = -1;
                for (ArrayList<TPMSTire> axle : updateList) {
                    idx_axle ++;
                    if (axle != null && axle.size() > 0) {
                        for (TPMSTire tire : axle) {
                            if (tire != null && tire != tireChanged) {
                                if (tire.getSensor() != null) {
                                    if (newSensorID.equals(tire.getSensorID())) {
                                        // A match in the update config is mapped back onto this
                                        // config by axle index, with the tire position used as
                                        // list index; only the first match is handled, as in the
                                        // local search above.
                                        if (axleList != null && axleList.size() > idx_axle) {
                                            ArrayList<TPMSTire> oldaxle = axleList.get(idx_axle);
                                            if (oldaxle != null && oldaxle.size() > tire.getTirePos()) {
                                                TPMSTire oldtire = oldaxle.get(tire.getTirePos());
                                                // Only a local tire without a sensor of its own shows the update config's sensor.
                                                if (oldtire != null && oldtire.getSensor() == null) {
                                                    oldtire.setSensor(null);
                                                    oldtire.setTireState(TPMSTire.tpmsTireState.CHANGED_EMPTY);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * @param updateList - axle list of the update config, used to clear the sensor id from another tire
     */
    private void setSensorInternal(TPMSTire tireToChange, String id, boolean empty, final ArrayList<ArrayList<TPMSTire>> updateList) {
        // Assigns the sensor with ID id to tireToChange, or clears the tire when empty is true,
        // keeping pool used flags in step. The pool lookup runs before the null-tire check, but
        // nothing changes for a null tire. Example: a tire holding "AAAA0001" given "BBBB0002",
        // not in the pool, releases the old sensor, adds and marks the new one, and becomes
        // CHANGED_NEW.
        TPMSSensor oldsensor = null;
        if (tireToChange != null) {
            if (tireToChange.getSensor() != null) {
                oldsensor = tireToChange.getSensor();
            }
        }
        TPMSSensor newSensor = null;
        if (id != null && id.length() > 0 && sensorList != null) {
            for (TPMSSensor s : sensorList) {
                if (id.equals(s.getSensorID())) {
                    newSensor = s;
                    break;
                }
            }
        }

        if (tireToChange == null) {
            return;
        }

        // The old sensor is released only when it is replaced by a different ID or by none, so
        // reassigning the same ID keeps it marked used.
        if (oldsensor != null && (newSensor == null || !newSensor.getSensorID().equals(oldsensor.getSensorID()))) {
            oldsensor.setSensorUsed(false);
        }

        // An ID missing from the pool gets a new entry, also on the empty path, where it is then
        // marked unused.
        if (newSensor == null && id != null && id.length() > 0) {
            newSensor = new TPMSSensor();
            newSensor.setSensorID(id);
            sensorList.add(newSensor);
        }

        if (empty == false) {
            if (newSensor != null) {
                // A sensor already in use elsewhere is moved: clearSensorIdFromOtherTire empties
                // the other tire, and the flag stays set because this tire now holds it.
                if (newSensor.getSensorUsed() == Boolean.TRUE) {
                    clearSensorIdFromOtherTire(updateList, id, tireToChange);
                } else {
                    newSensor.setSensorUsed(Boolean.TRUE);
                }
            }
            // A non-empty edit always ends as CHANGED_NEW, even with an empty id, which leaves the
            // tire without a sensor.
            tireToChange.setTireState(TPMSTire.tpmsTireState.CHANGED_NEW);
            tireToChange.setSensor(newSensor);
        } else {
            if (newSensor != null) {
                newSensor.setSensorUsed(Boolean.FALSE);
            }
            tireToChange.setTireState(TPMSTire.tpmsTireState.CHANGED_EMPTY);
            tireToChange.setSensor(null);
        }
    }

    /**
     * Builds the tire list for one axle. The spare axle reuses old tires 0 and 1, which must
     * exist, and reads the update axle only when it has exactly two tires. Real axles keep, drop
     * or create tires to match twinTires. A tire with an empty sensor ID takes one from its update
     * tire, and tyre conf strings always come from the update tire or become null.
     */
    private ArrayList<TPMSTire> buildNewTireList(boolean twinTires, ArrayList<TPMSTire> oldlist, boolean firstAxle, ArrayList<TPMSTire> updateList) {
        ArrayList<TPMSTire> axle = new ArrayList<TPMSTire>();
        if (firstAxle) {
            if (oldlist != null) {
                TPMSTire tire = oldlist.get(0);
                TPMSTire updateTire = null;
                if (updateList != null && updateList.size() == 2) {
                    updateTire = updateList.get(0);
                }

                // Passing a null update list means setSensorInternal can only move the sensor away
                // from another tire of this config.
                if (tire.getSensorID().length() <= 0 && updateTire != null && updateTire.getSensorID().length() > 0) {
                    setSensorInternal(tire, updateTire.getSensorID(), false, null);
                }
                if (tire.getNominalPressure() != null) {
                    tire.setNominalPressure(tire.getNominalPressure().intValue());
                }
                if (updateTire != null) {
                    tire.setTyreConfString(updateTire.getTyreConfString());
                } else {
                    tire.setTyreConfString(null);
                }
                axle.add(tire);

                tire = oldlist.get(1);
                updateTire = null;
                if (updateList != null && updateList.size() == 2) {
                    updateTire = updateList.get(1);
                }

                if (tire.getSensorID().length() <= 0 && updateTire != null && updateTire.getSensorID().length() > 0) {
                    setSensorInternal(tire, updateTire.getSensorID(), false, null);
                }
                if (tire.getNominalPressure() != null) {
                    tire.setNominalPressure(tire.getNominalPressure().intValue());
                }
                if (updateTire != null) {
                    tire.setTyreConfString(updateTire.getTyreConfString());
                } else {
                    tire.setTyreConfString(null);
                }
                axle.add(tire);
            } else {
                axle.add(new TPMSTire(0));
                axle.add(new TPMSTire(1));
            }
        } else {
            if (oldlist != null) {
                if (oldlist.size() == 4) {
                    // Four old tires kept as twins: the same four tire objects stay; a four-tire
                    // update axle feeds them by index, while any other update axle feeds its tires
                    // 0 and 1 to the inner positions 1 and 2 and nothing to the outer ones.
                    if (twinTires) {
                        TPMSTire tire = oldlist.get(0);
                        TPMSTire updateTire = null;
                        if (updateList != null && updateList.size() == 4) {
                            updateTire = updateList.get(0);
                        }

                        if (tire.getSensorID().length() <= 0 && updateTire != null && updateTire.getSensorID().length() > 0) {
                            setSensorInternal(tire, updateTire.getSensorID(), false, null);
                        }
                        if (tire.getNominalPressure() != null) {
                            tire.setNominalPressure(tire.getNominalPressure().intValue());
                        }
                        if (updateTire != null) {
                            tire.setTyreConfString(updateTire.getTyreConfString());
                        } else {
                            tire.setTyreConfString(null);
                        }
                        axle.add(tire);

                        tire = oldlist.get(1);
                        updateTire = null;
                        if (updateList != null) {
                            if (updateList.size() == 4) {
                                updateTire = updateList.get(1);
                            } else {
                                updateTire = updateList.get(0);
                            }
                        }

                        if (tire.getSensorID().length() <= 0 && updateTire != null && updateTire.getSensorID().length() > 0) {
                            setSensorInternal(tire, updateTire.getSensorID(), false, null);
                        }
                        if (tire.getNominalPressure() != null) {
                            tire.setNominalPressure(tire.getNominalPressure().intValue());
                        }
                        if (updateTire != null) {
                            tire.setTyreConfString(updateTire.getTyreConfString());
                        } else {
                            tire.setTyreConfString(null);
                        }
                        axle.add(tire);

                        tire = oldlist.get(2);
                        updateTire = null;
                        if (updateList != null) {
                            if (updateList.size() == 4) {
                                updateTire = updateList.get(2);
                            } else {
                                updateTire = updateList.get(1);
                            }
                        }

                        if (tire.getSensorID().length() <= 0 && updateTire != null && updateTire.getSensorID().length() > 0) {
                            setSensorInternal(tire, updateTire.getSensorID(), false, null);
                        }
                        if (tire.getNominalPressure() != null) {
                            tire.setNominalPressure(tire.getNominalPressure().intValue());
                        }
                        if (updateTire != null) {
                            tire.setTyreConfString(updateTire.getTyreConfString());
                        } else {
                            tire.setTyreConfString(null);
                        }
                        axle.add(tire);

                        tire = oldlist.get(3);
                        updateTire = null;
                        if (updateList != null && updateList.size() == 4) {
                            updateTire = updateList.get(3);
                        }

                        if (tire.getSensorID().length() <= 0 && updateTire != null && updateTire.getSensorID().length() > 0) {
                            setSensorInternal(tire, updateTire.getSensorID(), false, null);
                        }
                        if (tire.getNominalPressure() != null) {
                            tire.setNominalPressure(tire.getNominalPressure().intValue());
                        }
                        if (updateTire != null) {
                            tire.setTyreConfString(updateTire.getTyreConfString());
                        } else {
                            tire.setTyreConfString(null);
                        }
                        axle.add(tire);
                    } else {
                        // in this case insert two new tires taking over the inner tires
                        TPMSTire tire = new TPMSTire(0);
                        // Old inner tires 1 and 2 become new positions 0 and 1, keeping their
                        // sensor and pressure; the update tire supplies a sensor only when the old
                        // one has none. If the pool marks that sensor used, setSensorInternal
                        // hands it on through clearSensorIdFromOtherTire, which empties the first
                        // other tire in axleList holding it, normally the old inner tire still
                        // there during the rebuild.
                        TPMSTire oldTire = oldlist.get(1);
                        TPMSTire updateTire = null;
                        if (updateList != null) {
                            if (updateList.size() == 4) {
                                updateTire = updateList.get(1);
                            } else {
                                updateTire = updateList.get(0);
                            }
                        }

                        if (oldTire != null && oldTire.getSensorID().length() > 0) {
                            setSensorInternal(tire, oldTire.getSensorID(), false, null);
                        } else  if (updateTire != null && updateTire.getSensorID().length() > 0) {
                            setSensorInternal(tire, updateTire.getSensorID(), false, null);
                        }
                        if (oldTire != null && oldTire.getNominalPressure() != null) {
                            tire.setNominalPressure(oldTire.getNominalPressure().intValue());
                        }
                        if (updateTire != null) {
                            tire.setTyreConfString(updateTire.getTyreConfString());
                        } else {
                            tire.setTyreConfString(null);
                        }
                        axle.add(tire);

                        tire = new TPMSTire(1);
                        oldTire = oldlist.get(2);
                        updateTire = null;
                        if (updateList != null) {
                            if (updateList.size() == 4) {
                                updateTire = updateList.get(2);
                            } else {
                                updateTire = updateList.get(1);
                            }
                        }

                        if (oldTire != null && oldTire.getSensorID().length() > 0) {
                            setSensorInternal(tire, oldTire.getSensorID(), false, null);
                        } else  if (updateTire != null && updateTire.getSensorID().length() > 0) {
                            setSensorInternal(tire, updateTire.getSensorID(), false, null);
                        }
                        if (oldTire != null && oldTire.getNominalPressure() != null) {
                            tire.setNominalPressure(oldTire.getNominalPressure().intValue());
                        }
                        if (updateTire != null) {
                            tire.setTyreConfString(updateTire.getTyreConfString());
                        } else {
                            tire.setTyreConfString(null);
                        }
                        axle.add(tire);
                    }
                } else { // old tire list has diff than 4 elements, we therefore normalize that.
                    // Two old tires widened to twins: old tires 0 and 1 move to the inner
                    // positions 1 and 2 on new tire objects, while the new outer tires 0 and 3 get
                    // a sensor and conf string only from a four-tire update axle. Example: old
                    // single tires holding A and B give twin tires empty, A, B, empty when no such
                    // update axle exists.
                    if (twinTires) {
                        TPMSTire oldTire = null;
                        if (updateList != null && updateList.size() == 4) {
                            oldTire = updateList.get(0);
                        }

                        TPMSTire tire = new TPMSTire(0);
                        if (oldTire != null && oldTire.getSensorID().length() > 0) {
                            setSensorInternal(tire, oldTire.getSensorID(), false, null);
                        }
                        if (oldTire != null) {
                            tire.setTyreConfString(oldTire.getTyreConfString());
                        } else {
                            tire.setTyreConfString(null);
                        }
                        axle.add(tire);

                        tire = new TPMSTire(1);
                        TPMSTire oldTire0 = oldlist.get(0);
                        TPMSTire updateTire = null;
                        if (updateList != null) {
                            if (updateList.size() == 4) {
                                updateTire = updateList.get(1);
                            } else {
                                updateTire = updateList.get(0);
                            }
                        }
                        if (oldTire0 != null && oldTire0.getSensorID().length() > 0) {
                            setSensorInternal(tire, oldTire0.getSensorID(), false, null);
                        } else if (updateTire != null && updateTire.getSensorID().length() > 0) {
                            setSensorInternal(tire, updateTire.getSensorID(), false, null);
                        }
                        if (oldTire0 != null && oldTire0.getNominalPressure() != null) {
                            tire.setNominalPressure(oldTire0.getNominalPressure().intValue());
                        }
                        if (updateTire != null) {
                            tire.setTyreConfString(updateTire.getTyreConfString());
                        } else {
                            tire.setTyreConfString(null);
                        }
                        axle.add(tire);

                        tire = new TPMSTire(2);
                        oldTire0 = oldlist.get(1);
                        updateTire = null;
                        if (updateList != null) {
                            if (updateList.size() == 4) {
                                updateTire = updateList.get(2);
                            } else {
                                updateTire = updateList.get(1);
                            }
                        }
                        if (oldTire0 != null && oldTire0.getSensorID().length() > 0) {
                            setSensorInternal(tire, oldTire0.getSensorID(), false, null);
                        } else if (updateTire != null && updateTire.getSensorID().length() > 0) {
                            setSensorInternal(tire, updateTire.getSensorID(), false, null);
                        }
                        if (oldTire0 != null && oldTire0.getNominalPressure() != null) {
                            tire.setNominalPressure(oldTire0.getNominalPressure().intValue());
                        }
                        if (updateTire != null) {
                            tire.setTyreConfString(updateTire.getTyreConfString());
                        } else {
                            tire.setTyreConfString(null);
                        }
                        axle.add(tire);

                        if (updateList != null && updateList.size() == 4) {
                            oldTire = updateList.get(3);
                        } else {
                            oldTire = null;
                        }

                        tire = new TPMSTire(3);
                        if (oldTire != null && oldTire.getSensorID().length() > 0) {
                            setSensorInternal(tire, oldTire.getSensorID(), false, null);
                        }
                        if (oldTire != null) {
                            tire.setTyreConfString(oldTire.getTyreConfString());
                        } else {
                            tire.setTyreConfString(null);
                        }
                        axle.add(tire);
                    } else { // not twin tires
                        // Staying single keeps the two old tire objects, filling an empty sensor
                        // ID from the update axle's inner tires 1 and 2 when it has four tires,
                        // else from its tires 0 and 1.
                        TPMSTire oldTire0 = oldlist.get(0);
                        TPMSTire updateTire = null;
                        if (updateList != null) {
                            if (updateList.size() == 4) {
                                updateTire = updateList.get(1);
                            } else {
                                updateTire = updateList.get(0);
                            }
                        }

                        if (oldTire0 != null) {
                            if (oldTire0.getSensorID().length() <= 0 && updateTire != null && updateTire.getSensorID().length() > 0) {
                                setSensorInternal(oldTire0, updateTire.getSensorID(), false, null);
                            }
                            if (oldTire0.getNominalPressure() != null) {
                                oldTire0.setNominalPressure(oldTire0.getNominalPressure().intValue());
                            }
                            if (updateTire != null) {
                                oldTire0.setTyreConfString(updateTire.getTyreConfString());
                            } else {
                                oldTire0.setTyreConfString(null);
                            }
                            axle.add(oldTire0);

                            TPMSTire oldTire1 = oldlist.get(1);
                            updateTire = null;
                            if (updateList != null) {
                                if (updateList.size() == 4) {
                                    updateTire = updateList.get(2);
                                } else {
                                    updateTire = updateList.get(1);
                                }

                            }

                            if (oldTire1.getSensorID().length() <= 0 && updateTire != null && updateTire.getSensorID().length() > 0) {
                                setSensorInternal(oldTire1, updateTire.getSensorID(), false, null);
                            }
                            if (oldTire1.getNominalPressure() != null) {
                                oldTire1.setNominalPressure(oldTire1.getNominalPressure().intValue());
                            }
                            if (updateTire != null) {
                                oldTire1.setTyreConfString(updateTire.getTyreConfString());
                            } else {
                                oldTire1.setTyreConfString(null);
                            }
                            axle.add(oldTire1);
                        }
                    }
                }
            } else { // oldlist == null
                // With no old list the axle gets blank tires: four for twins, two otherwise.
                if (twinTires) {
                    axle.add(new TPMSTire(0));
                    axle.add(new TPMSTire(1));
                    axle.add(new TPMSTire(2));
                    axle.add(new TPMSTire(3));
                } else {
                    axle.add(new TPMSTire(0));
                    axle.add(new TPMSTire(1));
                }
            }
        }
        return axle;
    }

    /**
     * init all unset config items from the given config item.
     */
	public void initConfigFromConfig(TPMSConfig config) {

	    // Only fields still unset are filled, so values already set locally are kept. The twin
	    // flag defaults to false when both configs leave it unset.
	    if (config != null) {

	        if (twinTiresAvailable == null) {
	            if (config.areTwinTiresAvailable() == null) {
	                twinTiresAvailable = false;
                } else {
                    twinTiresAvailable = config.areTwinTiresAvailable();
                }
            }

            // Only an EBS_PROVIDED type is taken over, together with its axle count clamped: 7
            // becomes 5 and 0 or below becomes 3. Other types leave tpms_Type null.
            if (tpms_Type == null) {
                if (config.getType() == tpmsType.EBS_PROVIDED) {
                    tpms_Type =tpmsType.EBS_PROVIDED;

                    if (getNumAxlesConfigureEbs() == null && config.getNumAxlesConfigureEbs() != null) {
                        mNumAxlesConfigureEbs = config.getNumAxlesConfigureEbs();
                        if (config.getNumAxlesConfigureEbs() > 5) {
                            mNumAxlesConfigureEbs = 5l;
                        }
                        if (config.getNumAxlesConfigureEbs() <= 0) {
                            mNumAxlesConfigureEbs = 3l;
                        }
                    }
                }
            }

	        ArrayList<ArrayList<TPMSTire>> baseLine = config.getAxleList();

	        // The axle skeleton is copied only when this config has no axles: the same number of
	        // axles, four blank tires where the source axle has four and two otherwise, and an
	        // empty list for a null source axle. No sensors or pressures are copied.
	        if (baseLine != null && (axleList == null || axleList.size() == 0)) {

	            // basically we need to recreate the axle List structure
                axleList = new ArrayList<>();
                for (ArrayList<TPMSTire> axle : baseLine) {

                    ArrayList<TPMSTire> localaxle = new ArrayList<TPMSTire>();
                    if (axle != null) {
                        if (axle.size() == 4) {
                            localaxle.add(new TPMSTire(0));
                            localaxle.add(new TPMSTire(1));
                            localaxle.add(new TPMSTire(2));
                            localaxle.add(new TPMSTire(3));
                        } else {
                            localaxle.add(new TPMSTire(0));
                            localaxle.add(new TPMSTire(1));
                        }
                    }
                    axleList.add(localaxle);
                }
                // Runs once the skeleton exists, since it tests the axle count and twin flag.
                checkAndRemoveSpareTires(config);
            }

        }
    }


	/**
	 * Reads the TPMS settings from OBU parameters and signals in fixed steps: sensor pool from a
	 * signal, scalar parameters, configured sensor positions, the signal list, then axle layout
	 * and activation, and finally the EBS transmission mode. isReadFromOBU and forceUpdateConfig
	 * decide whether sensor positions and the signal list are read and whether the layout is
	 * reshaped with configToUpdate. Any exception ends the method silently, keeping whatever was
	 * set before it.
	 */
	public void setConfigFromOBU(GWProParams obuParameter, GWProSignals signals, boolean isReadFromOBU, TPMSConfig configToUpdate, boolean forceUpdateConfig) {
		
		tpmsType newTpms_Type = null;
		Boolean newTwinTiresAvailable = false;
		// Highest axle digit seen in a configured p_SensorPosition name, or -1 when none was
		// found.
		int cntSensorInExitingAxles = -1;
			
		try {
		    // first we import the signal with a list of unconfigured sensor ids.

            if (signals != null) {
                OBUSignal unconfiguredSensorIDsSigGwPro = signals.getSignal("arr_TpmsTireInternUnconfigured", null);
                OBUSignal unconfiguredSensorIDsSigGwBas = signals.getSignal("arr_TpmsTireInternUnconfiguredSensors", null);

                // The first signal is preferred unless it is missing or NOT_AVAILABLE; the second
                // one is a fallback only for a GW_PRO OBU. Either way only a VALID, non-empty
                // value rebuilds the pool, and createSensorIDList clears the pool before filling
                // it.
                OBUSignal myUnconfiguredSensorIDssignal = (unconfiguredSensorIDsSigGwPro != null && unconfiguredSensorIDsSigGwPro.getState() != OBUSignal.signalState.NOT_AVAILABLE) ? unconfiguredSensorIDsSigGwPro : null;
                if (myUnconfiguredSensorIDssignal == null) {
                    myUnconfiguredSensorIDssignal = (mObu != null && mObu.getType() == OBU.OBUType.GW_PRO) ? unconfiguredSensorIDsSigGwBas : null;
                }

                if (myUnconfiguredSensorIDssignal != null && myUnconfiguredSensorIDssignal.getState() == OBUSignal.signalState.VALID && myUnconfiguredSensorIDssignal.getValue() != null && myUnconfiguredSensorIDssignal.getValue().length() > 0) {
                    createSensorIDList(myUnconfiguredSensorIDssignal.getValue());
                }
            }

            if (obuParameter != null && obuParameter.getParams() != null && obuParameter.getParams().size() > 0) {

				OBUParam param = obuParameter.getParam("p_ShutdownTimeWakeup", obuParameter.getParams());
				if (param != null) {
					// Only a LONG parameter with a non-empty value is read; an unparsable one
					// resets the field to null, an absent one leaves it as it was.
					if (param.getOrgType() == OBUParam.fv_type.LONG) {
						if (param.getValue().length() > 0) {
							try {
								mShutdownTimeWakeup = Long.parseLong(param.getValue());
							} catch (Exception e) {
								mShutdownTimeWakeup = null;
							}
						}
					}
				}

                param = obuParameter.getParam("p_TpmsEnabled", obuParameter.getParams());
                // Only "1" counts as enabled; this flag alone is enough to activate the config at
                // the end.
                final boolean low_priority_tpms_enabled = (param != null && param.getValue() != null && "1".equals(param.getValue())) ? true : false;

                param = obuParameter.getParam("p_TpmsType", obuParameter.getParams());
                if (param != null && param.getValue() != null) {
                    // An empty or "none" value gives NONE, two of the strings give EBS_PROVIDED,
                    // one gives the standalone type and anything else UNKNOWN. A missing parameter
                    // leaves the type null so later steps may choose it.
                    if (param.getValue().length() != 0 && !"none".equals(param.getValue())) {
                        if ("idem".equals(param.getValue())) {
                            newTpms_Type = tpmsType.IDEM_TPMS;
                        } else if ("wabco_ivtm".equals(param.getValue())) {
                            newTpms_Type = tpmsType.EBS_PROVIDED;
                        } else if ("ebs_provided".equals(param.getValue())) {
                            newTpms_Type = tpmsType.EBS_PROVIDED;
                        } else {
                            newTpms_Type = tpmsType.UNKNOWN;
                        }
                    } else {
                        newTpms_Type = tpmsType.NONE;
                    }
                }

                int nActivatedAxles_p = -1;
				// Missing or unparsable counts become -1 and values above 6 are capped at 6; -1 is
				// raised to 0 further down.
				param = obuParameter.getParam("p_TpmsNumAxles", obuParameter.getParams());
				if (param != null) {
					try {
						if (param.getValue() != null) {
                            nActivatedAxles_p = Integer.parseInt(param.getValue());
                        }
                        if (nActivatedAxles_p > 6) {
                            nActivatedAxles_p = 6;
                        }
					} catch (Exception e) {
					    nActivatedAxles_p = -1;
                    }
				}

                param = obuParameter.getParam("p_EbsTrailerNumberOfAxles", obuParameter.getParams());
				// Cleared first, so a missing parameter or parse failure leaves it null.
				mNumAxlesConfigureEbs = null;
                int  nActivatedAxles_ebs = -1;
				try {
                    // The EBS axle count is capped at 5 only when isReadFromOBU is set;
                    // nActivatedAxles_ebs takes it only when positive and is used below when the
                    // signal list names an EBS group.
                    mNumAxlesConfigureEbs = (param != null && param.getValue() != null) ?  Long.parseLong(param.getValue()) : null;
                    if (mNumAxlesConfigureEbs != null) {
                        if (isReadFromOBU) {
                            if (mNumAxlesConfigureEbs > 5) {
                                mNumAxlesConfigureEbs = 5l;
                            }
                        }
                        if (mNumAxlesConfigureEbs > 0) {
                            nActivatedAxles_ebs = mNumAxlesConfigureEbs.intValue();
                        }
                    }
				} catch (Exception e) {}

				param = obuParameter.getParam("p_TpmsTwinTires", obuParameter.getParams());
				// Any value but "1" means single tires; a configured outer position found below
				// can still switch twins on.
				newTwinTiresAvailable = (param != null && param.getValue() != null && "1".equals(param.getValue())) ? true : false;

				boolean internal_tpms_found = false;
                cntSensorInExitingAxles = -1;
                boolean anyConfiguredParameters = false;

				// Sensor position parameters are scanned only for a local config or a forced
				// update. Tire digits 0 to 3 are regular tires on axle digits 0 to 5, and 8 or 9
				// on axle 0 are the spares. Example: p_SensorPosition23 sets the highest axle to
				// 2, flags a regular tire and, since 3 is an outer position, turns twins on.
				if (isReadFromOBU == false || forceUpdateConfig == true) {
                    for (OBUParam p : obuParameter.getParams()) {
                        if (p.getName().startsWith("p_SensorPosition")) {
                            if (p.getName().length() == 18 && p.getValue() != null && p.getValue().length() > 0) {
                                // Zero values, written as "0" or "0x0", mean no sensor and are
                                // skipped.
                                if (!p.getValue().equals("0") && !p.getValue().equals("0x0")) {
                                    try {
                                        // Characters 16 and 17 are the axle and tire digits after
                                        // the 16-character prefix, which is why the name must be
                                        // 18 characters long.
                                        int axle_id = Integer.parseInt(p.getName().substring(16, 17));
                                        int tire_id_raw = Integer.parseInt(p.getName().substring(17, 18));
                                        if (axle_id < 6 && axle_id >= 0) {
                                            if ((tire_id_raw >= 0 && tire_id_raw <= 3) || (axle_id == 0 && tire_id_raw >= 8 && tire_id_raw <= 9)) {
                                                if (tire_id_raw >= 0 && tire_id_raw <= 3) {
                                                    internal_tpms_found = true;
                                                }
                                                if (axle_id > cntSensorInExitingAxles) {
                                                    cntSensorInExitingAxles = axle_id;
                                                }
                                                if (tire_id_raw == 0 || tire_id_raw == 3) {
                                                    newTwinTiresAvailable = true;
                                                }
                                                anyConfiguredParameters = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                }

                param = obuParameter.getParam("p_MOMsgAddMod2DIs", obuParameter.getParams());
				if (param != null && param.getValue() != null && param.getOrgType() == OBUParam.fv_type.STRING && param.getValue().length() > 0) {

				    // store the signal list
                    if (isReadFromOBU == false || forceUpdateConfig == true) {
                        this.signalListParam = param.getValue();
                    }

                    // The signal list can override the type: a twin or single EBS group name
                    // selects EBS_PROVIDED with that twin setting and the EBS axle count, and
                    // while the type is still unset, an internal tire array name selects the
                    // standalone type.
                    if (param.getValue().contains("grp_TpmsTire12IvtmTwin")) {
                        newTpms_Type = tpmsType.EBS_PROVIDED;
                        newTwinTiresAvailable = true;
                        nActivatedAxles_p = nActivatedAxles_ebs;
                    } else if (param.getValue().contains("grp_TpmsTire11IvtmSingle")) {
                        newTpms_Type = tpmsType.EBS_PROVIDED;
                        newTwinTiresAvailable = false;
                        nActivatedAxles_p = nActivatedAxles_ebs;
                    } else if (newTpms_Type == null) {

                        if (param.getValue().contains("arr_TpmsTireIntern")) {
                            newTpms_Type = tpmsType.IDEM_TPMS;
                        }
                    }
				} else {
                    // A missing, empty or non-string parameter clears the stored list text
                    // regardless of isReadFromOBU.
                    this.signalListParam = null;
                }

                if (nActivatedAxles_p < 0) {
                    nActivatedAxles_p = 0;
                }

                // Configured sensor positions imply the standalone type when no other type was
                // found.
                if (anyConfiguredParameters && (newTpms_Type == null || newTpms_Type == tpmsType.NONE)) {
                    newTpms_Type = tpmsType.IDEM_TPMS;
                }

                // configured sensor positions may exceed the configured number of axles
                int numAxles;
                // Example: p_TpmsNumAxles is 2 but p_SensorPosition31 is set, so the highest axle
                // digit is 3 and 3 + 1 > 2 gives 4 axles. If only spare positions were found, as
                // with p_SensorPosition08, the count is the digit itself, 0.
                if (newTpms_Type == tpmsType.IDEM_TPMS && cntSensorInExitingAxles >= 0 && cntSensorInExitingAxles + 1 > nActivatedAxles_p) {
                    numAxles = internal_tpms_found ? cntSensorInExitingAxles + 1 : cntSensorInExitingAxles;
                } else {
                    numAxles = nActivatedAxles_p;
                }

                // A type still unknown after all sources becomes NONE.
                tpms_Type = (newTpms_Type == null) ? tpmsType.NONE : newTpms_Type;
                // The reshape runs only for OBU reads or forced updates; changeTwinTiresInternal
                // goes first because changeNumAxlesInternal unboxes the twin flag it sets.
                if (isReadFromOBU || forceUpdateConfig) {
                    changeTwinTiresInternal(newTwinTiresAvailable, configToUpdate);
                    changeNumAxlesInternal(numAxles, configToUpdate);
                }
                // The twin flag is set even when no reshape ran.
                twinTiresAvailable = newTwinTiresAvailable;

                if (tpms_Type == tpmsType.IDEM_TPMS || tpms_Type == tpmsType.EBS_PROVIDED) {
                    if (sensorList == null) {
                        sensorList = new ArrayList<>();
                    }
                    // For these two types the layout is rebuilt from scratch, replacing what the
                    // reshape produced: the spare axle plus numAxles axles, where numAxles 0 still
                    // gives the spare axle when positions were configured. Only the standalone
                    // type imports sensors; EBS_PROVIDED axles stay blank.
                    ArrayList<ArrayList<TPMSTire>> newAxlesList = new ArrayList<>();
                    if (numAxles > 0 || anyConfiguredParameters) {
                        for (int axleNr = 0; axleNr <= numAxles; axleNr++) {
                            ArrayList<TPMSTire> axle = buildNewTireList(twinTiresAvailable, null, (axleNr == 0), null);
                            if (tpms_Type == tpmsType.IDEM_TPMS) {
                                if (axleNr > 0) {
                                    // Twin axles read OBU tire digits 0 to 3 straight across;
                                    // single axles read digits 1 and 2 into positions 0 and 1, and
                                    // the spare axle reads digits 8 and 9.
                                    if (twinTiresAvailable) {
                                        importConfiguredSensor(axle, obuParameter, axleNr, 0, 0, sensorList, forceUpdateConfig);
                                        importConfiguredSensor(axle, obuParameter, axleNr, 1, 1, sensorList, forceUpdateConfig);
                                        importConfiguredSensor(axle, obuParameter, axleNr, 2, 2, sensorList, forceUpdateConfig);
                                        importConfiguredSensor(axle, obuParameter, axleNr, 3, 3, sensorList, forceUpdateConfig);
                                    } else {
                                        importConfiguredSensor(axle, obuParameter, axleNr, 0, 1, sensorList, forceUpdateConfig);
                                        importConfiguredSensor(axle, obuParameter, axleNr, 1, 2, sensorList, forceUpdateConfig);
                                    }
                                } else {
                                    // spare tires
                                    importConfiguredSensor(axle, obuParameter, axleNr, 0, 8, sensorList, forceUpdateConfig);
                                    importConfiguredSensor(axle, obuParameter, axleNr, 1, 9, sensorList, forceUpdateConfig);
                                }
                            }
                            newAxlesList.add(axle);
                        }
                    }
                    axleList = newAxlesList;
                }

                // Active when the enable flag is set, when the type is set and not NONE, or when
                // axles exist.
                isActivated = low_priority_tpms_enabled || !((tpms_Type == null || tpms_Type == tpmsType.NONE) && axleList.size() <= 0);
			}

			if (obuParameter != null && obuParameter.getParams() != null && obuParameter.getParams().size() > 0) {
                OBUParam param = null;
                // The transmission parameter name depends on the OBU type, and only a non-empty
                // LONG is decoded; otherwise the mode becomes null.
                if (mObu != null && mObu.getType() == OBU.OBUType.GW_PRO) {
                    param = obuParameter.getParam("p_EbsExtendedFunctionActivation", obuParameter.getParams());
                } else {
                    param = obuParameter.getParam("p_EbsExtFuncActiv", obuParameter.getParams());
                }
                if (param != null && param.getOrgType() == OBUParam.fv_type.LONG && param.getValue() != null && param.getValue().length() > 0) {

                    int param_ebs_data_dis = 0;
                    long value = 0;
                    try {
                        value = Long.parseLong(param.getValue());
                        ebsdt_obuValue = value;
                        // The mode is the top byte of the 32-bit value: 16777216 (0x01000000)
                        // gives 1 and so UN_ECE_R141. An unparsable value leaves the byte at 0, so
                        // the mode becomes NONE while ebsdt_obuValue keeps its old value.
                        param_ebs_data_dis = (int) ((value & 0xff000000l) >> 24 & 0xffl);
                    } catch (Exception e) {}

                    switch (param_ebs_data_dis) {
                        case 0:
                            ebs_data_transmission = ebsDataTransType.NONE;
                            break;
                        case 1:
                            ebs_data_transmission = ebsDataTransType.UN_ECE_R141;
                            break;
                        case 2:
                            ebs_data_transmission = ebsDataTransType.KNORR;
                            break;
                        case 3:
                            ebs_data_transmission = ebsDataTransType.AIRSAVE;
                            break;
                        case 4:
                            ebs_data_transmission = ebsDataTransType.AIRSAVE_CUSTOM;
                            break;
                        default:
                            ebs_data_transmission = ebsDataTransType.UNKOWN;
                            break;
                    }

                } else {
                    ebs_data_transmission = null;
                }

            }

		} catch (Exception e) {}
	}

    /**
     * Loads the sensor, tire state, nominal pressure and tyre conf string for one tire from
     * parameters named by a two digit id. OBU axles 0 and 1 both use axle digit 0, told apart by
     * the tire digit (8 and 9 for the spares), and axles above 6 or below 0 are skipped. Example:
     * obuAxlePos 2 with obuTirePos 1 reads p_SensorPosition11. Any exception ends the import for
     * this tire silently.
     */
    private void importConfiguredSensor(ArrayList<TPMSTire> axle, GWProParams obuParameter, int obuAxlePos, int tirePosInAxle, int obuTirePos, ArrayList<TPMSSensor> sensorList, boolean overwrite) {

        // look for tire position configured in OBU.
        int axle_number_start_at_0 = -1;

        if (obuAxlePos == 0) {
            axle_number_start_at_0 = 0;
        } else {
            if (obuAxlePos > 0 && obuAxlePos <= 6) {
                axle_number_start_at_0 = obuAxlePos - 1;
            }
        }

        if (axle_number_start_at_0 < 0) {
            return;
        }
        try {
            String id = Integer.toString(axle_number_start_at_0) + Integer.toString(obuTirePos);
            OBUParam configuredSensor = obuParameter.getParam("p_SensorPosition" + id, obuParameter.getParams());
            TPMSTire tire = axle.get(tirePosInAxle);

            if (configuredSensor != null && configuredSensor.getValue() != null) {
                String sensor = null;
                if (configuredSensor.getOrgType() == OBUParam.fv_type.LONG) {
                    if (configuredSensor.getValue().length() > 0) {
                        try {
                            // A LONG value is cut to 32 bits and written as 8 upper-case hex
                            // digits: 305419896 gives "12345678"; zero means no sensor.
                            long value = 0xffffffffl & Long.parseLong(configuredSensor.getValue());
                            if (value != 0) {
								sensor = String.format("%02X%02X%02X%02X", (value >> 24 & 0xffl), (value >> 16 & 0xffl), (value >> 8 & 0xffl), (value & 0xffl));
							}
                        } catch (Exception e) {}
                    }
                } else if (configuredSensor.getOrgType() == OBUParam.fv_type.STRING && mObu != null && mObu.getType() == OBU.OBUType.GW_PRO) {
                    // the ID may be given as 8 hex digits, optionally prefixed with 0x
                    if (configuredSensor.getValue().length() == 8) {
                        sensor = configuredSensor.getValue();
                    } else if (configuredSensor.getValue().length() == 10 && configuredSensor.getValue().toLowerCase().startsWith("0x")) {
                        sensor = configuredSensor.getValue().substring(2);
                    } else {
                        sensor = "";
                    }
                    final String pattern = "\\p{XDigit}+";
                    // The text must consist only of hex digits, checked case-insensitively through
                    // toUpperCase; anything else gives no sensor, as do other OBU types and value
                    // types.
                    boolean match = Pattern.compile(pattern).matcher(sensor.toUpperCase()).matches();
                    if (match != true) {
                        sensor = null;
                    }
                }

                // A valid ID reuses a pool entry or adds one, and that sensor is marked used.
                // overwrite decides between CHANGED_NEW and SET for the tire; with overwrite, a
                // configured but unusable value marks the tire CHANGED_EMPTY instead.
                if (sensor != null && TPMSSensor.isValidSensorId(sensor)) {
                    TPMSSensor newSensor = null;
                    if (sensorList.size() > 0) {
                        for (TPMSSensor ss : sensorList) {
                            if (sensor.equals(ss.getSensorID())) {
                                newSensor = ss;
                                break;
                            }
                        }
                    }
                    if (newSensor == null) {
                        newSensor = new TPMSSensor();
                        newSensor.setSensorID(sensor);
                        sensorList.add(newSensor);
                    }
                    if (newSensor != null) {
                        newSensor.setSensorUsed(true);
                    }
                    if (tire != null) {
                        tire.setSensor(newSensor);
						if (overwrite == true) {
							tire.setTireState(TPMSTire.tpmsTireState.CHANGED_NEW);
						} else {
							tire.setTireState(TPMSTire.tpmsTireState.SET);
						}
                    }
                } else {
                    if (tire != null && overwrite == true) {
                        tire.setTireState(TPMSTire.tpmsTireState.CHANGED_EMPTY);
                    }
                }
            }
            // Pressure and conf string are always written, null when nothing is found, so older
            // values on the tire are replaced. GW_PRO reads a LONG p_NominalPressure; GW_BASIC
            // reads the p_TyreConf string and takes the number before its first comma, e.g. 750
            // from "750,x".
            if (tire != null) {
                Integer nominalPressure = null;
                String tyreConf = null;
                if (mObu != null) {
                    if (mObu.getType() == OBU.OBUType.GW_PRO) {
                        configuredSensor = obuParameter.getParam("p_NominalPressure" + id, obuParameter.getParams());
                        if (configuredSensor != null && configuredSensor.getOrgType() == OBUParam.fv_type.LONG && configuredSensor.getValue().length() > 0) {
                            try {
                                nominalPressure = (int) Long.parseLong(configuredSensor.getValue());
                            } catch (Exception e) {}
                        }
                    } else if (mObu.getType() == OBU.OBUType.GW_BASIC) {
                        configuredSensor = obuParameter.getParam("p_TyreConf" + id, obuParameter.getParams());
                        if (configuredSensor != null && configuredSensor.getOrgType() == OBUParam.fv_type.STRING && configuredSensor.getValue().length() > 0) {
                            tyreConf = configuredSensor.getValue();
                            try {
                                int posOfKomma = tyreConf.indexOf(",");
                                if (posOfKomma > 0) {
                                    nominalPressure = Integer.parseInt(tyreConf.substring(0, posOfKomma));
                                } else {
                                    nominalPressure = Integer.parseInt(tyreConf);
                                }
                            } catch (Exception e) {}
                        }
                    }
                }
                tire.setNominalPressure(nominalPressure);
                tire.setTyreConfString(tyreConf);
            }
        } catch (Exception e) {}

    }

    /**
     * Replaces the pool with five unused entries named dummy_0 to dummy_4.
     */
    public void createSensorIDList_dummyData() {

        sensorList.clear();
        for (int i = 0; i < 5; i++) {
            TPMSSensor sensor = new TPMSSensor();
            String id = "dummy_";
            sensor.setSensorID(id + i);
            sensor.setSensorUsed(false);
            sensorList.add(sensor);
        }
    }

    /**
     * Rebuilds the pool from a signal value; the pool is cleared first, so used flags from earlier
     * assignments are lost. The first two characters are skipped, and each 11-character ID has its
     * spaces removed and is kept only if TPMSSensor.isValidSensorId accepts it. A tail shorter
     * than one full entry is ignored, and a value shorter than two characters leaves the pool
     * empty.
     */
    public void createSensorIDList(String hexStringValue) {

        sensorList.clear();

        try {
            String strHoleMsg = hexStringValue.substring(2);
            for (int i = 0; i < strHoleMsg.length(); i ++) {
                // each sensor entry takes 39 characters, the sensor id being the first 11
                if (strHoleMsg.length() >= 39) {
                    String hexSensorID = strHoleMsg.substring(0,11).replace(" ","");
                    if (TPMSSensor.isValidSensorId(hexSensorID)) {
                        TPMSSensor sensor = new TPMSSensor();
                        sensor.setSensorID(hexSensorID);
                        sensor.setSensorUsed(false);
                        sensorList.add(sensor);
                    }
                    // remove this entry
                    strHoleMsg = strHoleMsg.substring(39);
                }
            }
        } catch (Exception e) {}

    }

    public Long getEbsDataTransmissionObuValue() {
        return ebsdt_obuValue;
    }

    public ebsDataTransType getEbsDataTransmissionType() {
        return ebs_data_transmission;
    }

    /**
     * On a GW_BASIC OBU with twin tires and exactly 6 axles, empties both spare tires: each spare
     * slot whose counterpart in updateConfig has a sensor ID is set CHANGED_EMPTY and that sensor
     * is marked unused. With 5 axles, single tires or no update config nothing happens. mObu must
     * be set, since its type is read first.
     */
    private void checkAndRemoveSpareTires(TPMSConfig updateConfig) {
        if (mObu.getType() == OBU.OBUType.GW_BASIC) {
            if (twinTiresAvailable == Boolean.TRUE && getCntAxles() != null && getCntAxles().intValue() == 6) {
                // clear the sensors of the two spare tires
                ArrayList<ArrayList<TPMSTire>> sparelist = (updateConfig != null) ? updateConfig.getAxleList() : null;
                if (sparelist != null && axleList != null) {
                    if (sparelist.get(0) != null && axleList.get(0) != null) {
                        String sensorid0 = null;
                        if (sparelist.get(0).get(0) != null) {
                            sensorid0 = sparelist.get(0).get(0).getSensorID();
                        }
                        if (sensorid0 != null && sensorid0.length() > 0) {
                            setSensorInternal(axleList.get(0).get(0), sensorid0, true, sparelist);
                        }
                        String sensorid1 = null;
                        if (sparelist.get(0).get(1) != null) {
                            sensorid1 = sparelist.get(0).get(1).getSensorID();
                        }
                        if (sensorid1 != null && sensorid1.length() > 0) {
                            setSensorInternal(axleList.get(0).get(1), sensorid1, true, sparelist);
                        }
                    }
                }
            }
        }
    }

    public Long getNumAxlesConfigureEbs()  {
        return mNumAxlesConfigureEbs;
    }
}
