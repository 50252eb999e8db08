/*
 * GW basic capabilities limited to TPMS configuration: EBS, in/out, truck id, installation and
 * temperature recorder configuration are off, while the diagnostics and standalone TPMS
 * configuration are inherited.
 */
package eu.ralvara.common.helper;

public class OBUCapabilitiesGwBasicConfigPart2 extends OBUCapabilitiesGwBasic {

    @Override
    public boolean supportsEbsConfig() { return false; }

    @Override
    public boolean supportsInOutConfig() { return false; }

    @Override
    public boolean supportsTruckIdConfig() { return false; }

    @Override
    public boolean supportsInstallConfig() { return false; }

    @Override
    public boolean supportsTempRecConfig() { return false; }

    @Override
    public boolean supportsTpmsConfig() { return true; }

}
