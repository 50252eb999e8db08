/*
 * Capability set for the GW basic box. It takes its text limits from InstallConfig and enables
 * configuration of in/out, truck id, EBS, temperature recorder, TPMS, standalone TPMS and
 * installation. It also enables OBU, in/out, truck id, TPMS, standalone TPMS, temperature recorder
 * and EBS diagnostics. RS232, CAN2, EIPL pictures, calibration, GPS odometer sync, reboot and air
 * save stay false, and the ConfigPart1 and ConfigPart2 subclasses narrow the set further.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.gwproconfig.InstallConfig;

public class OBUCapabilitiesGwBasic extends OBUCapabilitiesBase {

    @Override
    public int getInstallConfigMaxLongText() {
        return InstallConfig.MAX_LEN_LONG_TEXT_GWBASIC;
    }

    @Override
    public int getInstallConfigMaxShortText() {
        return InstallConfig.MAX_LEN_SHORT_TEXT_GWBASIC;
    }

    @Override
    public int getCommentMaxLength() {
        // The comment length uses the BASIC limit, while the installation texts use the GWBASIC
        // limits.
        return InstallConfig.MAX_LEN_COMMENT_BASIC;
    }

    /**
     * Returns the same false as the base; every false-returning override in this class does the
     * same.
     */
    @Override
    public boolean supportsAirSave() { return false; }

    @Override
    public boolean supportsInOutConfig() {
        return true;
    }

    @Override
    public boolean supportsTruckIdConfig() {
        return true;
    }

    @Override
    public boolean supportsEbsConfig() {
        return true;
    }

    @Override
    public boolean supportsTempRecConfig() {
        return true;
    }

    @Override
    public boolean supportsTpmsConfig() {
        return true;
    }

    @Override
    public boolean supportsRs232_1Config() {return false;}

    @Override
    public boolean supportsRs232_2Config() {
        return false;
    }

    @Override
    public boolean supportsInstallConfig() {
        return true;
    }

    @Override
    public boolean supportsCan2Config(){return false;}

    @Override
    public boolean supportsObuDiag() {
        return true;
    }

    @Override
    public boolean supportsInOutDiag() {
        return true;
    }

    @Override
    public boolean supportsTruckIdDiag() {
        return true;
    }

    @Override
    public boolean supportsTpmsStandaloneConfig() {return true;}

    @Override
    public boolean supportsTpmsStandaloneDiag() {return true;}

    @Override
    public boolean supportsTempRecDiag() {
        return true;
    }

    @Override
    public boolean supportsTpmsDiag() {
        return true;
    }

    @Override
    public boolean supportsEbsDiag() {
        return true;
    }

    @Override
    public boolean supportsCan2Diag(){
        return false;
    }

    @Override
    public boolean supportsRs232_1Diag() {
        return false;
    }

    @Override
    public boolean supportsRs232_2Diag() {
        return false;
    }

    @Override
    public boolean supportsEiplDiagPics() {
        return false;
    }

    @Override
    public boolean supportsTempRecCalibration() { return false; }

    @Override
    public boolean supportsGpsOdometerSync() { return false; }

    @Override
    public boolean supportsReboot() { return false; }

}
