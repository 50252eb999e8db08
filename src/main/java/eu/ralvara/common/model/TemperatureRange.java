/*
 * Holds one named temperature band: a nullable minimum and maximum, an optional alternate label
 * for lists, a range type and an alarm state. Equality and hashing use the id, both names and both
 * limits, but not the type or alarm state. getCopy carries over every field, including the two
 * that equality ignores.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;

public class TemperatureRange implements Serializable {

    private static final long serialVersionUID = Constants.serialVersionUID;

    public enum RangeType {
        DEFAULT,
        NONE,
        LOADING
    }

    private String id;
    private Double minTemperature;
    private Double maxTemperature;
    private String name;
    private String altName4List;
    /**
     * Stays null until setRangeState is called; the constructor does not set it.
     */
    private AssetTccAlarms.TccAlarmState rangeState = null;
    /**
     * Each new range starts as DEFAULT until setType changes it.
     */
    private RangeType type = RangeType.DEFAULT;

    /**
     * Only the id is set here, so name and both limits start null. The id must be non-null because
     * equals and hashCode call methods on it directly.
     */
    public TemperatureRange(String id) {
        this.id = id;
    }

    /**
     * Fixed sample range from -20 to -10 with no alternate list name.
     */
    public static TemperatureRange createDummy() {
        TemperatureRange range = new TemperatureRange("dummyRangeId");
        range.setName("dummyRange");
        range.setTemperatures(-20d, -10d);

        return range;
    }

    public Double getMinTemperature() {
        return minTemperature;
    }

    public Double getMaxTemperature() {
        return maxTemperature;
    }

    /**
     * Both limits are replaced together with no check that min is at most max, and either may be
     * null.
     */
    public void setTemperatures (Double minTemp, Double maxTemp) {
        minTemperature = minTemp;
        maxTemperature = maxTemp;
    }

    public String getName(){
        return name;
    }

    public void setName(String name) {
        altName4List = null; // clear the old alternative name
        this.name = name;
    }

    /**
     * Falls back to name when no alternate is set; for example setName("A", "B") makes this return
     * "B", and a later setName("A") makes it return "A".
     */
    public String getName4List() {
        return altName4List == null ? name : altName4List;
    }

    /**
     * The second argument becomes the list label; passing null gives the same result as the
     * one-argument setName.
     */
    public void setName(String name, String internalUseName) {
        altName4List = internalUseName;
        this.name = name;
    }

    public String getId() {
        return id;
    }

   @Override
    public boolean equals(Object obj) {
        boolean equals = true;
        if (this == obj) {
            return true;
        }
        else if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        else {
            TemperatureRange that = (TemperatureRange) obj;

            equals = this.id.equals(that.id);
            if (equals) {
                equals = this.name != null ? this.name.equals(that.name) : that.name == null;
            }
            if (equals) {
                equals = this.altName4List != null ? this.altName4List.equals(that.altName4List) : that.altName4List == null;
            }
            if (equals) {
                equals = this.minTemperature != null ? this.minTemperature.equals(that.minTemperature) : that.minTemperature == null;
            }
            if (equals) {
                equals = this.maxTemperature != null ? this.maxTemperature.equals(that.maxTemperature) : that.maxTemperature == null;
            }
        }

        return equals;
    }

    @Override
    public int hashCode() {
        int result = this.id.hashCode();
        result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
        result = 31 * result + (this.altName4List != null ? this.altName4List.hashCode() : 0);
        result = 31 * result + (this.minTemperature != null ? this.minTemperature.hashCode() : 0);
        result = 31 * result + (this.maxTemperature != null ? this.maxTemperature.hashCode() : 0);

        return result;
    }

    /**
     * The copy shares the String, Double and alarm-state references with the source rather than
     * cloning them.
     */
    public TemperatureRange getCopy() {
        TemperatureRange copy = new TemperatureRange(id);
        copy.name = this.name;
        copy.altName4List = this.altName4List;
        copy.minTemperature = this.minTemperature;
        copy.maxTemperature = this.maxTemperature;
        copy.type = this.type;
        copy.rangeState = this.rangeState;

        return copy;
    }

    public RangeType getType() {
        return type;
    }

    public void setType(RangeType type) {
        this.type = type;
    }

    public AssetTccAlarms.TccAlarmState getRangeState() {
        return rangeState;
    }

    public void setRangeState(AssetTccAlarms.TccAlarmState rangeState) {
        this.rangeState = rangeState;
    }
}
