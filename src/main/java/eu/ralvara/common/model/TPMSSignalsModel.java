/*
 * Holds three public String fields, null until assigned; init does nothing.
 */
package eu.ralvara.common.model;

public class TPMSSignalsModel {
	
    public String arr_TpmsTireIntern, arr_TpmsTireInternStatistics, arr_TpmsTireInternUnconfiguredSensors;
    
    public void init( )
    {
    }
    
}
