/*
 * Capability profile that OBUHelper returns for the GW_PRO unit type. It takes its text-length
 * limits from the GW_PRO constants in InstallConfig and gives a fixed yes or no for each feature,
 * so callers can decide which configuration and diagnosis screens to offer.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.gwproconfig.InstallConfig;

public class OBUCapabilitiesGwPro extends OBUCapabilitiesBase {
    public int getInstallConfigMaxLongText(){
        return InstallConfig.MAX_LEN_LONG_TEXT_GWPRO;
    }

    /**
     * Reuses the long-text limit, so the comment length and the long install text always share one
     * value; changing MAX_LEN_LONG_TEXT_GWPRO changes both.
     */
    public int getCommentMaxLength(){
        return InstallConfig.MAX_LEN_LONG_TEXT_GWPRO;
    }

    public int getInstallConfigMaxShortText(){ return InstallConfig.MAX_LEN_SHORT_TEXT_GWPRO;
    }

    /**
     * Every answer here is a constant that depends on no instance state.
     */
    public boolean supportsEbsDiag(){ return true;}
    public boolean supportsEbsConfig(){ return true;}
    public boolean supportsEiplDiagPics(){return true;}
    public boolean supportsInOutDiag(){return true;}
    public boolean supportsInOutConfig(){return true;}
    public boolean supportsTempRecConfig(){return true;}
    public boolean supportsTempRecDiag(){return true;}
    public boolean supportsTempRecCalibration(){return true;}
    public boolean supportsTpmsDiag(){return true;}
    public boolean supportsTpmsConfig(){return true;}
    public boolean supportsRs232_1Config(){return true;}
    public boolean supportsRs232_1Diag(){return true;}
    public boolean supportsRs232_2Config(){return true;}
    public boolean supportsRs232_2Diag(){return true;}
    public boolean supportsAirSave(){return true;}
    public boolean supportsCan2Config(){return true;}
    public boolean supportsCan2Diag(){return true;}
    public boolean supportsGpsOdometerSync(){return true;}
    public boolean supportsInstallConfig(){return true;}
    public boolean supportsObuDiag(){return true;}
    public boolean supportsReboot(){return true;}
    /**
     * The standalone TPMS and TruckId features are the only ones this profile reports as
     * unavailable.
     */
    public boolean supportsTpmsStandaloneConfig(){return false;}
    public boolean supportsTpmsStandaloneDiag(){return false;}
    public boolean supportsTruckIdDiag(){return false;}
    public boolean supportsTruckIdConfig(){return false;}
}
