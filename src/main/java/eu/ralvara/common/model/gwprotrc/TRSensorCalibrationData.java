/*
 * Holds calibration data for one temperature sensor, identified by iSensorIdx. The data are a
 * timestamp and numCPoints calibration points, and each point is spread across five parallel
 * arrays that share index i: set-point, reference reading, measured reading, offset and
 * measurement time. initFromObuParams fills the reference temperatures and offsets from the
 * sensor's comma-separated calibration string, and updateNumCalibrationPoints resizes all five
 * arrays together. setNewCPoint starts a point afresh, setRefTemp records that point's readings
 * and derives the offset, and isCalibrationComplete then checks that every slot is filled. The
 * index-based setters assume each array holds at least numCPoints entries, which these methods
 * keep true when they change numCPoints.
 */
package eu.ralvara.common.model.gwprotrc;

import eu.ralvara.common.model.gwproconfig.TempSensor;

import java.io.Serializable;
import java.util.Date;

public class TRSensorCalibrationData implements Serializable {

        /**
         * Set only by the constructor and passed on by getCopy; clearValues leaves it unchanged.
         */
        public int iSensorIdx;

        public String timestamp;	// Calibration timestamp of obu

        //calibration conditions
        public int numCPoints;
        public Float fCPointTemp[];		//calibration point temperatures
        public Float fRefTemps[];	    //Reference temperatures
        public Float fRecTemps[];		//Measured temperatures
        public Date calibTimestamps[];	//Sensor measurement timestamp
        public Float fOffsetTemps[];	//OBU offset temperatures

        /**
         * All arrays start null and numCPoints at 0, so isCalibrationComplete returns false until
         * points are added.
         */
        public TRSensorCalibrationData(int idx) {
            iSensorIdx = idx;
        }

        //clear value
        public void clearValues() {
            timestamp = null;
            numCPoints = 0;
            fCPointTemp = null;
            fRefTemps = null;
            fRecTemps = null;
            calibTimestamps = null;
            fOffsetTemps = null;
        }

        /**
         * Always clears first, so a null sensor, a null calibration string or one with fewer than
         * two comma-separated entries leaves the object empty, with numCPoints at 0.
         */
        public void initFromObuParams(TempSensor sensor) {

            String[] values;

            clearValues();
            if(sensor != null) {
                timestamp = sensor.getCalibrationTime();

                String curentSensorCalibration = sensor.getSensorCalibration();

                if(curentSensorCalibration != null) {
                    values = curentSensorCalibration.split(",");
                } else {
                    values = null;
                }
                // values are pairs of reference temperature and offset
                if(values != null && values.length >= 2) {
                    // Integer division drops an unpaired last entry; for example,
                    // "20,0.5,-10,0.3,5" gives 5 values and 2 points, and the trailing "5" is
                    // ignored.
                    numCPoints = values.length/2 ;
                    fCPointTemp = new Float[numCPoints];
                    fRefTemps = new Float[numCPoints];
                    fRecTemps = new Float[numCPoints];
                    fOffsetTemps = new Float[numCPoints];
                    calibTimestamps = new Date[numCPoints];

                    for(int i = 0; i < numCPoints; i++) {

                        // A value that cannot be parsed leaves its slot null instead of aborting,
                        // so that point can never count as complete until setRefTemp fills it.
                        try {
                            fRefTemps[i] = Float.parseFloat(values[i*2]);
                        } catch (Exception e) {
                        }

                        try {
                            fOffsetTemps[i] = Float.parseFloat(values[i*2+1]);
                        } catch (Exception e) {

                        }
                        // The set-point and measured reading start empty, so even a fully parsed
                        // string is not complete until setNewCPoint and setRefTemp have run for
                        // every point.
                        fCPointTemp[i] = null;
                        fRecTemps[i] = null;
                        calibTimestamps[i] = null;
                    }
                }
            }
        }


        /**
         * Builds fresh arrays of the new size and copies the first min(old, new) points. Growing
         * from 3 to 5 keeps points 0 to 2 and adds two empty slots, while shrinking from 3 to 2
         * drops point 2. A value of 0 clears everything, and negative values change nothing.
         */
        public void updateNumCalibrationPoints(int iNewNumber) {

            if(iNewNumber > 0) {
                Float[] fNewCPointTemp = new Float[iNewNumber];
                Float[] fNewRefTemps = new Float[iNewNumber];
                Float[] fNewRecTemps = new Float[iNewNumber];
                Float[] fNewOffsetTemps = new Float[iNewNumber];
                Date[] newCalibTimestamps = new Date[iNewNumber];

                if(numCPoints > 0) {
                    for(int i = 0; i < numCPoints && i < iNewNumber; i++) {
                        fNewCPointTemp[i] = fCPointTemp[i];
                        fNewRefTemps[i] = fRefTemps[i];
                        fNewRecTemps[i] = fRecTemps[i];
                        fNewOffsetTemps[i] = fOffsetTemps[i];
                        newCalibTimestamps[i] = calibTimestamps[i];
                    }
                }
                fCPointTemp = fNewCPointTemp;
                fRefTemps = fNewRefTemps;
                fRecTemps = fNewRecTemps;
                fOffsetTemps = fNewOffsetTemps;
                calibTimestamps = newCalibTimestamps;
                numCPoints = iNewNumber;
            } else if(iNewNumber == 0) {
                clearValues();
            }
        }

        /**
         * Creates new arrays, new Float wrappers and new Date objects made from getTime, so
         * changing a Date in the copy does not alter the original. When numCPoints is 0 the copy's
         * arrays remain null.
         */
        public TRSensorCalibrationData getCopy() {

            TRSensorCalibrationData ctmp = new TRSensorCalibrationData(iSensorIdx);

            ctmp.timestamp = timestamp;
            ctmp.numCPoints = numCPoints;

            if(numCPoints > 0) {

                if(fCPointTemp != null) {
                    ctmp.fCPointTemp = new Float[fCPointTemp.length];
                    for(int i = 0; i < fCPointTemp.length; i++) {
                        ctmp.fCPointTemp[i] = (fCPointTemp[i] != null? new Float(fCPointTemp[i].floatValue()) : null);
                    }
                } else {
                    ctmp.fCPointTemp = null;
                }

                if(fRefTemps != null) {
                    ctmp.fRefTemps = new Float[fRefTemps.length];
                    for(int i = 0; i < fRefTemps.length; i++) {
                        ctmp.fRefTemps[i] = (fRefTemps[i] != null? new Float(fRefTemps[i].floatValue()) : null);
                    }
                } else {
                    ctmp.fRefTemps = null;
                }

                if(fRecTemps != null) {
                    ctmp.fRecTemps = new Float[fRecTemps.length];
                    for(int i = 0; i < fRecTemps.length; i++) {
                        ctmp.fRecTemps[i] = (fRecTemps[i] != null? new Float(fRecTemps[i].floatValue()) : null);
                    }
                } else {
                    ctmp.fRecTemps = null;
                }

                if(fOffsetTemps != null) {
                    ctmp.fOffsetTemps = new Float[fOffsetTemps.length];
                    for(int i = 0; i < fOffsetTemps.length; i++) {
                        ctmp.fOffsetTemps[i] = (fOffsetTemps[i] != null? new Float(fOffsetTemps[i].floatValue()) : null);
                    }
                } else {
                    ctmp.fOffsetTemps = null;
                }

                if(calibTimestamps != null) {
                    ctmp.calibTimestamps = new Date[calibTimestamps.length];
                    for(int i = 0; i < calibTimestamps.length; i++) {
                        ctmp.calibTimestamps[i] = calibTimestamps[i] != null? new Date(calibTimestamps[i].getTime()) : null;
                    }
                } else {
                    ctmp.calibTimestamps = null;
                }
            }
            return ctmp;
        }

        /**
         * Indexes outside 0 to numCPoints-1 are ignored without error. The other four slots are
         * cleared, so a changed set-point needs new readings before the point is complete again.
         */
        public void setNewCPoint(int i, Float cpoint) {
            if(i >= 0 && i < numCPoints) {
                fCPointTemp[i] = cpoint;
                fRefTemps[i] = null;
                fRecTemps[i] = null;
                calibTimestamps[i] = null;
                fOffsetTemps[i] = null;
            }
        }

        /**
         * reftemp and measTemp must both be non-null, because the subtraction unboxes them. The
         * offset is reference minus measured; for example, 20.0 and 19.6 give about 0.4.
         */
        public void setRefTemp(int i, Float reftemp, Float measTemp, Date timestamp) {
            if(i >= 0 && i <  numCPoints) {
                fRefTemps[i] = reftemp;
                fRecTemps[i] = measTemp;
                fOffsetTemps[i] = reftemp - measTemp;
                calibTimestamps[i] = timestamp;
            }
        }

        // test for completed calibration points
        public boolean isCalibrationComplete() {

            // With no points, calibration is reported incomplete.
            if(numCPoints > 0) {
                for(int i = 0; i < numCPoints; i++) {
                    // Each array is tested for null before it is indexed, so a cleared array makes
                    // the result false without throwing.
                    if(fCPointTemp == null || fCPointTemp[i] == null ||
                       fRefTemps == null || fRefTemps[i] == null ||
                       fRecTemps == null || fRecTemps[i] == null ||
                       calibTimestamps == null || calibTimestamps[i] == null ||
                       fOffsetTemps == null || fOffsetTemps[i] == null)

                        return false;
                }
            } else {
                return false;
            }

            return true;
        }
    }
