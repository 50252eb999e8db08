/*
 * GW basic capabilities with TPMS configuration turned off; everything else is inherited.
 */
package eu.ralvara.common.helper;

public class OBUCapabilitiesGwBasicConfigPart1 extends OBUCapabilitiesGwBasic {

    @Override
    public boolean supportsTpmsConfig() { return false; }


}
