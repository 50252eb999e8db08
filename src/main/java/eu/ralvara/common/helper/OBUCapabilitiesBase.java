/*
 * Default capability set in which every support flag is false and the comment and installation
 * text lengths are 0. Only the email length comes from InstallConfig. Box-specific classes extend
 * it and override only the values that differ.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.gwproconfig.InstallConfig;

public class OBUCapabilitiesBase implements IOBUCapabilities {

    public OBUCapabilitiesBase(){
    }

    public int getEmailMaxLength(){ return InstallConfig.MAX_LEN_EMAIL; }

    /**
     * Returns 0 here. OBUCapabilitiesGwBasic overrides this and both installation text lengths
     * with InstallConfig limits.
     */
    public int getCommentMaxLength(){ return 0; }

    public int getInstallConfigMaxLongText(){ return 0;}

    public int getInstallConfigMaxShortText(){ return 0;}

    public boolean supportsGpsOdometerSync(){
        return false;
    }

    public boolean supportsInOutConfig(){
        return false;
    }

    public boolean supportsTruckIdConfig(){
        return false;
    }

    public boolean supportsEbsConfig(){
        return false;
    }

    public boolean supportsTempRecConfig(){
        return false;
    }

    public boolean supportsTpmsConfig(){
        return false;
    }

    public boolean supportsRs232_1Config(){
        return false;
    }

    public boolean supportsRs232_2Config(){
        return false;
    }


    public boolean supportsInstallConfig(){
        return false;
    }

    public boolean supportsTpmsStandaloneConfig() {return false;}

    public boolean supportsCan2Config(){return false;}

    public boolean supportsObuDiag(){
        return false;
    }

    public boolean supportsInOutDiag(){
        return false;
    }

    public boolean supportsTruckIdDiag(){
        return false;
    }

    public boolean supportsTpmsDiag(){
        return false;
    }

    public boolean supportsTpmsStandaloneDiag(){
        return false;
    }

    public boolean supportsTempRecDiag(){
        return false;
    }

    public boolean supportsEbsDiag(){
        return false;
    }

    public boolean supportsCan2Diag(){ return false; }

    public boolean supportsRs232_1Diag(){
        return false;
    }

    public boolean supportsRs232_2Diag(){
        return false;
    }

    public boolean supportsEiplDiagPics(){
        return false;
    }

    public boolean supportsTempRecCalibration() { return false; }

    public boolean supportsReboot() {
        return false;
    }

    public boolean supportsAirSave() { return false; }
}
