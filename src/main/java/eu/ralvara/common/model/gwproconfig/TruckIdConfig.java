/*
 * Truck ID category of the configuration model, whose only own state is the inherited activation
 * flag. The flag is read from the OBU parameter list, changed by user input for its own group, and
 * cleared when the TPMS_STANDALONE field receives "true".
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;

public class TruckIdConfig extends GWProConfigCategoryBase  {

    public TruckIdConfig() {
    }

    public void init(TruckIdConfig _config, OBU obu) {
        super.init(_config,obu);
    }

    public TruckIdConfig getCopy() {
        TruckIdConfig truckIdConfig = new TruckIdConfig();
        truckIdConfig.init(this,mObu);
        return truckIdConfig;
    }

    public void clearValues(String group) {
        // A null or empty group, GROUP_TRUCKID or GROUP_ALL clears the category; any other group
        // is ignored.
        if( group == null || group.length() == 0 || GWProConfigCategories.UserInputFields.GROUP_TRUCKID.toString().equals(group) || GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(group) ) {
            super.clearValues();
            init(null,mObu);
        }
    }

    @Override
    public boolean applyParamChange(String group, String paramValue) {
        boolean bSuccess = false;
        String activationFlagParamName = GWProConfigCategories.UserInputFields.GROUP_TRUCKID.toString();
        if( activationFlagParamName.equals(group) ) {
            // Any value except the exact string "true", including null, deactivates.
            isActivated = "true".equals(paramValue);
            bSuccess = true;
        } else {
            // This deactivates but still returns false, because only the category's own key counts
            // as applied.
            if(GWProConfigCategories.UserInputFields.TPMS_STANDALONE.toString().equals(group) && "true".equals(paramValue)) isActivated = false;
        }
        return  bSuccess;
    }

    public void setConfigFromOBU(GWProParams params, GWProSignals signals, boolean isFetchingFirstValues,boolean keepUserValues) {
        if( params != null ) {
            OBUParam activationParam = params.getParam("p_mod_BLE", params.getParams());
            // A missing parameter or a null value leaves the category inactive; only the exact
            // string "2" activates it.
            isActivated = activationParam != null && activationParam.getValue() != null && "2".equals(activationParam.getValue());
        }
    }


    /**
     * There are no sub items here, so no change is ever reported and the category always counts as
     * complete.
     */
    @Override
    public boolean isChangeDetectedSubItems(GWProConfigCategoryBase _otherSubItem) {
        return false;
    }

    @Override
    public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase _otherSubItem) {
        return true;
    }

}
