/*
 * Plain data holder for one temperature sensor's settings: its slot number, identifiers, type,
 * signal strength, position, calibration text and whether it was detected. Every field starts null
 * after the public constructor and changes only through the setters, while getCopy builds a second
 * instance with the same values. The nested enums list the allowed slot numbers, sensor kinds and
 * positions, each with NONE as an explicit empty choice that is distinct from a null field.
 */
package eu.ralvara.common.model.gwproconfig;

public class TempSensor {
    private TempNr tempNr;
    private String sensorID;
    private String macAdress;
    private String signalName;
    private SensorType sensorType;
    private String signalStrength;
    private Position sensorPosition;
    private String calibrationTime;
    private String sensorCalibration;
    private Boolean bDetected;

    /**
     * Both NONE and null can mean that no type is set, since the default constructor leaves the
     * field null.
     */
    public enum SensorType {
        NONE,
        ONEWIRE,
        BLUETOOTH
    }

    public enum TempNr {
        NONE,
        TEMP1,
        TEMP2,
        TEMP3,
        TEMP4,
        TEMP5,
        TEMP6,
        TEMP7,
        TEMP8
    }

    public enum Position {
        NONE,
        KAMMER1,
        KAMMER2,
        KAMMER3,
        KAMMER4,
        KAMMER5,
        KAMMER6
    }

    /**
     * Leaves all ten fields null, including bDetected, so isSensorDetected returns null until a
     * value is set.
     */
    public TempSensor() {
    }

    // internal constructor for getCopy()
    TempSensor( TempNr _tempNr ,
                String _sensorID ,
                String _macAdress,
                String _signalName,
                SensorType _sensorType,
                String _signalStrength,
                Position _sensorPosition,
                String _calibrationTime,
                String _sensorCalibration,
                Boolean _bDetected) {
        tempNr = _tempNr;
        sensorID = _sensorID;
        macAdress = _macAdress;
        signalName = _signalName;
        sensorType = _sensorType;
        signalStrength = _signalStrength;
        sensorPosition = _sensorPosition;
        calibrationTime = _calibrationTime;
        sensorCalibration = _sensorCalibration;
        bDetected = _bDetected;
    }

    public TempSensor getCopy() {
        // All fields are Strings, enums or a Boolean, which are immutable, so sharing the
        // references gives a copy that later setter calls on either object cannot affect.
        return new TempSensor(tempNr,sensorID,macAdress,signalName,sensorType,signalStrength,sensorPosition,calibrationTime,sensorCalibration,bDetected);
    }


    public String getSignalName() {
        return signalName;
    }

    public void setSignalName(String signalName) {
        this.signalName = signalName;
    }

    public void setTempNr(TempNr _value) {
        tempNr = _value;
    }
    public TempNr getTempNr() { return tempNr; }

    public void setSensorID(String _value) {
        sensorID = _value;
    }
    public String getSensorID() { return sensorID; }

    public void setMacAdress(String _value) {
        macAdress = _value;
    }
    public String getMacAdress() { return macAdress; }

    public void setSensorType(SensorType _value) {
        sensorType = _value;
    }
    public SensorType getSensorType() { return sensorType; }

    public void setSensorPosition(Position _value) {
        sensorPosition = _value;
    }
    public Position getSensorPosition() {return sensorPosition; }

    public void setCalibrationTime(String _value) {
        calibrationTime = _value;
    }
    public String getCalibrationTime() { return calibrationTime; }

    public void setSensorCalibration(String _value) {
        sensorCalibration = _value;
    }
    public String getSensorCalibration() { return sensorCalibration; }

    /**
     * Returns the boxed value, which may be null; unboxing it straight to boolean would then throw
     * NullPointerException.
     */
    public Boolean isSensorDetected() { return bDetected; }
    public void setSensorDetected(Boolean _value) { bDetected = _value; }

    public String getSignalStrength() { return signalStrength; }
    public void setSignalStrength(String _signalStrength) { signalStrength = _signalStrength; }

}
