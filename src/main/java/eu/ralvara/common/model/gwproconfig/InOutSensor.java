/*
 * Holds one detected sensor. Its sensor name and signal name are fixed at construction, the
 * channel id can be reassigned, and signal strength and the detected flag are refreshed together.
 */
package eu.ralvara.common.model.gwproconfig;

public class InOutSensor {

    InOutSensor( String sensorName, String signalName, InOutConfig.InOutId id, String signalStrength, boolean bDetected ) {
        this.sensorName = sensorName;
        this.signalName = signalName;
        this.id = id;
        this.signalStrength = signalStrength;
        this.bDetected = bDetected;
    }

    public InOutSensor getCopy() {

        // Builds a separate holder with the same values; the string and id references are shared
        // with the original.
        return new InOutSensor( sensorName, signalName, id, signalStrength, bDetected );
    }

    public String getSensorName() {
        return sensorName;
    }
    public String getSignalName() {
        return signalName;
    }

    public InOutConfig.InOutId getId() {
        return id;
    }

    public void setId( InOutConfig.InOutId id ) {
        this.id = id;
    }

    /**
     * Both values are always replaced together, never one without the other.
     */
    public void updateSignal( String signalStrength, boolean bDetected ) {

        this.signalStrength = signalStrength;
        this.bDetected = bDetected;
    }

    public String getSignalStrength() {
        return signalStrength;
    }

    public boolean getDetected() {
        return bDetected;
    }

    private String sensorName;
    private String signalName;
    private InOutConfig.InOutId id;
    private String signalStrength;
    private boolean bDetected;

}
