/*
 * Holds IO signal readings as public strings assigned directly; init() is empty, so each stays
 * null until set.
 */
package eu.ralvara.common.model;

public class IOsSignalsModel {
    public String f_Ign_10, f_Ign_30, f_digIns, hw_In1, hw_In2, hw_In3, hw_Out1;
    public String int_In1Info, int_In2Info;
    public String hw_clamp15, hw_cl15_InitOff, hw_LBCOff;
    public String int_Cl15Info;
    public String hw_ExceptLog, hw_In_VerifyErr;

    public void init() {

    }
}
