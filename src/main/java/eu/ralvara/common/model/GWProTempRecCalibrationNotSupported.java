/*
 * Marker object whose public flag, true by default, reports that temperature-recorder calibration
 * is not supported.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class GWProTempRecCalibrationNotSupported implements Serializable {

    public boolean bFeatureNotSupported = true;
}
