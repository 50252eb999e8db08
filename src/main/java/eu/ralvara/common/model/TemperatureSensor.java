/*
 * Pairs a fixed sensor index with a nullable current reading and the TemperatureRange it is judged
 * against. The reading and the range start null and are set independently. createDummy builds a
 * sample sensor reading -10.3, which lies inside the dummy range.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;

public class TemperatureSensor implements Serializable {

    private static final long serialVersionUID = Constants.serialVersionUID;

    private int sensorIndex;
    private Double temperatureValue = null;
    private TemperatureRange temperatureRange = null;

    /**
     * The index can only be given here, because no setter exists for it.
     */
    public TemperatureSensor(int index) {
        sensorIndex = index;
    }

    public static TemperatureSensor createDummy(int index) {
        TemperatureSensor sensor = new TemperatureSensor(index);
        sensor.setTemperature(-10.3);
        sensor.setTemperatureRange(TemperatureRange.createDummy());

        return sensor;
    }

    public int getIndex() {
        return sensorIndex;
    }

    public Double getTemperature() {
        return temperatureValue;
    }

    public void setTemperature(Double temperatureValue) {
        this.temperatureValue = temperatureValue;
    }

    public TemperatureRange getTemperatureRange() {
        return temperatureRange;
    }

    public void setTemperatureRange(TemperatureRange temperatureRange) {
        this.temperatureRange = temperatureRange;
    }
}
