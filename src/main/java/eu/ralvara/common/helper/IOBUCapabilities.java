/*
 * Describes what a box type supports: maximum lengths for email, comment and installation texts,
 * and flags for configuration changes, diagnostic reports and other actions. OBUCapabilitiesBase
 * answers false to every flag, and its subclasses switch on only what a box type supports.
 */
package eu.ralvara.common.helper;

public interface IOBUCapabilities {

    /**
     * Bit values: NONE is 0, PART1 is bit 0 and PART2 is bit 1, so both parts together give
     * 0x0003.
     */
    final static public int CAPABILITIES_MOD_NONE = 0x0000;
    final static public int CAPABILITIES_MOD_BASIC_CONFIG_PART1 = 0x0001;
    final static public int CAPABILITIES_MOD_BASIC_CONFIG_PART2 = 0x0002;

    // maximum text lengths
    public int getEmailMaxLength();

    public int getCommentMaxLength();

    /**
     * Maximum lengths for the long and short installation config texts.
     */
    public int getInstallConfigMaxLongText();
    public int getInstallConfigMaxShortText();

    /** Support for DeviceConfig GPS Odometer Bitmask sync */
    public boolean supportsGpsOdometerSync();

    /** Support for DeviceConfig Config changes */
    public boolean supportsInOutConfig();
    public boolean supportsTruckIdConfig();
    public boolean supportsEbsConfig();
    public boolean supportsTempRecConfig();
    public boolean supportsTpmsConfig();
    public boolean supportsRs232_1Config();
    public boolean supportsRs232_2Config();
    public boolean supportsInstallConfig();

    public boolean supportsTpmsStandaloneConfig();


    /** Support for DeviceConfig diags report */
    public boolean supportsObuDiag();
    public boolean supportsInOutDiag();
    public boolean supportsTruckIdDiag();
    public boolean supportsTpmsDiag();
    public boolean supportsTpmsStandaloneDiag();
    public boolean supportsTempRecDiag();
    public boolean supportsEbsDiag();
    public boolean supportsCan2Diag();
    public boolean supportsRs232_1Diag();
    public boolean supportsRs232_2Diag();

    public boolean supportsEiplDiagPics();

    public boolean supportsTempRecCalibration();
    public boolean supportsReboot();
    public boolean supportsAirSave();
    public boolean supportsCan2Config();
}
