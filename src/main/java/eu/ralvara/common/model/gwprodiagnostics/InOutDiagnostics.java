package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.InOutConfig;

import java.util.ArrayList;
import java.util.Date;

/**
 * Diagnostics for the In/Out settings and output status
 */
public class InOutDiagnostics extends InOutConfig {

    /**
     * Signal names shown for GW_PRO OBUs.
     */
    public static String[] signalNamesPro = {
        "f_digIns",
        "hw_In1",
        "hw_In2",
        "hw_In3",
        "hw_In4",
            "hw_Out1",
        "hw_Analog1Voltage",
        "ble_DigIn1",
        "ble_DigIn2",
        "ble_DigIn3",
        "ble_DigIn4",
        "hw_In1FreqWarning"
    };

    /**
     * Signal names shown for GW_BASIC OBUs.
     */
    public static String[] signalNamesBasic = {
            "ble_DigIn1",
            "ble_DigIn2" };

    // diagnostics specific fields
    private GWProDiagnosticsCategories.CategoryState state;
    private String comment;
    private ArrayList<OBUSignal> signals2Display = null;
    private Date signalTimestamp = null;
    /**
     * Set only through the PARAM_DIGOUT1 user input or by init, and cleared by clearValues.
     */
    private DigOutValue digOut1_requested;

    public InOutDiagnostics() {
        super();
    }

    public void setSignalTimestamp(Date signalTimestamp) {
        this.signalTimestamp = signalTimestamp;
    }
    public Date getSignalTimestamp() {
        return signalTimestamp;
    }


    public ArrayList<OBUSignal> getCategorySignals() {
        return signals2Display;
    }

    public void setCategorySignals(ArrayList<OBUSignal> signals2Display) {
        this.signals2Display = signals2Display;
    }
    public void setState(GWProDiagnosticsCategories.CategoryState state) { this.state = state; }
    public GWProDiagnosticsCategories.CategoryState getState() { return state; }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = cutString(comment, getMaxLenCommentText());
    }

    @Override
    public InOutDiagnostics getCopy() {
        InOutDiagnostics tmp = new InOutDiagnostics();
        tmp.init(this, mObu);
        return tmp;
    }


    public void setConfigFromObuConfig(InOutConfig obuConfig, OBU obu) {
        if(obuConfig != null) {
            if ( !hasCategoryActiveValueChanged(obuConfig) && (state != null && state != GWProDiagnosticsCategories.CategoryState.TODO)) {
                // only copy ahead if config has changed or we just started
                return;
            }
            if(hasCategoryActiveValueChanged(obuConfig)) {
                // set status to null - we need a fresh start if diag status changed in config
                state = null;
            }
            // copy config values
            super.init(obuConfig, obu);
            // init diagnosis state
            state = GWProDiagnosticsCategories.getInitState(state, isActivated);
        }
    }


    /**
     * init from store
     */
    public void init(InOutDiagnostics inOutDiag, OBU obu) {
        // The config part is copied first. The signal list goes through copySignalsList, while
        // state, comment, timestamp and the requested output value are taken over as they are; a
        // null source clears them.
        super.init(inOutDiag, obu);
        if(inOutDiag != null) {
            this.state = inOutDiag.getState();
            this.comment = inOutDiag.getComment();
            this.signals2Display = GWProDiagnosticsCategories.copySignalsList(inOutDiag.getCategorySignals());
            this.signalTimestamp = inOutDiag.getSignalTimestamp();
            this.digOut1_requested = inOutDiag.getDigOut1Requested();
        }
        else {
            this.state = null;
            this.comment = null;
            this.signals2Display = null;
            this.signalTimestamp = null;
            this.digOut1_requested = null;
        }
    }

    @Override
    public void clearValues(String group) {
        // Acts only for a null or empty group or GROUP_INOUT; other groups leave the object
        // unchanged.
        if(group == null || group.length() == 0 || GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_INOUT.toString().equals(group)) {
            super.clearValues(group);
            this.state = null;
            this.comment = null;
            this.signals2Display = null;
            this.signalTimestamp = null;
            this.digOut1_requested = null;
        }
    }

    /**
     * STATUS and COMMENT return true when applied; an unknown status name leaves the state as it
     * was and returns false.
     */
    public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields fieldId, String value) {
        if(fieldId != null) {
            switch (fieldId) {
                case STATUS:
                    try {
                        this.setState(GWProDiagnosticsCategories.CategoryState.valueOf(value));
                        return true;
                    }
                    catch(Exception e) {
                        return false;
                    }
                case COMMENT:
                    this.setComment(value);
                    return true;
                // An unknown or null DigOutValue name is ignored. This case then falls through to
                // the final false even when the value was stored.
                case PARAM_DIGOUT1:
                    try {
                        this.setDigOut1Switch(DigOutValue.valueOf(value));
                    } catch (Exception e) {}
                    break;
            }
        }
        return false;
    }

    // digital out 1 diag requested state
    public DigOutValue getDigOut1Requested()
    {
        return digOut1_requested;
    }

    private void setDigOut1Switch(DigOutValue digOut1_requested) {
        this.digOut1_requested = digOut1_requested;
    }

    public void updateSignalsFromObu(GWProSignals signals) {
        if( signals != null && signals.getDataFailure() == Boolean.FALSE && state == GWProDiagnosticsCategories.CategoryState.TODO) {
            setSignalTimestamp(signals.getTimestamp());
            // create a filtered sublist with defined diag signals
            String[] signalNames = null;
            // The name list is picked by OBU type; a missing OBU or any type other than GW_PRO and
            // GW_BASIC leaves it null.
            OBU.OBUType obuType = (this.mObu != null) ? this.mObu.getType() : null;
            if(obuType == OBU.OBUType.GW_PRO) {
                signalNames = signalNamesPro;
            }
            else if(obuType == OBU.OBUType.GW_BASIC) {
                signalNames = signalNamesBasic;
            }
            setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNames, signals));

        }
    }
}
