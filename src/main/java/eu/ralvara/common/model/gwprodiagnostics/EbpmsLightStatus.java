/*
 * Decodes the a_EbpRes signal value, a string of hex bytes separated by blanks, into four fields:
 * a performance rating, a performance trend, and a 16-bit measurement count for each. The public
 * constructor parses the string. Any parse failure, as well as empty input, leaves all four fields
 * null. getCopy uses the package-private constructor to build a field-by-field copy.
 */
package eu.ralvara.common.model.gwprodiagnostics;

public class EbpmsLightStatus {

    /**
     * Codes 1 to 3 map to OK, BAD and AGGRESSIVE, code 0 to NOT_RATED, and any other code to
     * UNKNOWN.
     */
    public enum ebpmsPerformance {
        UNKNOWN,
        NOT_RATED,
        OK,
        BAD,
        AGGRESSIVE
    }

    /**
     * Codes 1 to 5 map to FALLING through STRONGLY_RISING, code 0 to NOT_RATED, and any other code
     * to UNKNOWN.
     */
    public enum ebpmsPerformanceTrend {
        UNKNOWN,
        FALLING,
        CRASHING,
        CONSISTENT,
        RISING,
        STRONGLY_RISING,
        NOT_RATED
    }

    private ebpmsPerformance performance = null;
    private Integer numberMeasurementsPerformance = null;
    private ebpmsPerformanceTrend trend = null;
    private Integer numberMeasurementsTrend = null;

    /**
     * Package-private and starts with all fields null; only getCopy fills it.
     */
    EbpmsLightStatus() {
        this.performance = null;
        this.numberMeasurementsPerformance = null;
        this.trend = null;
        this.numberMeasurementsTrend = null;
    }

    /**
     * Parses the hex byte string of the signal a_EbpRes
     * @param str signal value, bytes as hex separated by blanks
     * */
    public EbpmsLightStatus(String str) {
        // Null or empty input and parse errors both end with all four fields null, so the two
        // cases cannot be told apart afterwards.
        if(str != null && str.length() > 0) {
            try {
                // Characters 2-3 hold the first byte slot, the performance code.
                String perfType =str.substring(2, 4).replace(" ", ""); // performance rating
                switch (Integer.parseInt(perfType.substring(0, 2), 16)) {
                    case 0:
                        this.performance = ebpmsPerformance.NOT_RATED;
                        break;
                    case 1:
                        this.performance = ebpmsPerformance.OK;
                        break;
                    case 2:
                        this.performance = ebpmsPerformance.BAD;
                        break;
                    case 3:
                        this.performance = ebpmsPerformance.AGGRESSIVE;
                        break;
                    default:
                        this.performance = ebpmsPerformance.UNKNOWN;
                        break;
                }
                // Characters 5-9 hold two byte slots, low byte first: "10 00" becomes "1000",
                // reordered to 0x0010 = 16.
                String nbMeasurementsPerformance = str.substring(5, 10).replace(" ", ""); // 16 bit little endian
                this.numberMeasurementsPerformance = Integer.parseInt(nbMeasurementsPerformance.substring(2, 4) + nbMeasurementsPerformance.substring(0, 2), 16);
                String trendType = str.substring(11, 13).replace(" ", ""); // performance trend
                switch (Integer.parseInt(trendType.substring(0, 2), 16)) {
                    case 0:
                        this.trend = ebpmsPerformanceTrend.NOT_RATED;
                        break;
                    case 1:
                        this.trend = ebpmsPerformanceTrend.FALLING;
                        break;
                    case 2:
                        this.trend = ebpmsPerformanceTrend.CRASHING;
                        break;
                    case 3:
                        this.trend = ebpmsPerformanceTrend.CONSISTENT;
                        break;
                    case 4:
                        this.trend = ebpmsPerformanceTrend.RISING;
                        break;
                    case 5:
                        this.trend = ebpmsPerformanceTrend.STRONGLY_RISING;
                        break;
                    default:
                        this.trend = ebpmsPerformanceTrend.UNKNOWN;
                        break;
                }
                // The trend count sits in characters 14-18 and is read low byte first, like the
                // performance count.
                String nbMeasurementsTrend = str.substring(14, 19).replace(" ", ""); // 16 bit little endian
                this.numberMeasurementsTrend = Integer.parseInt(nbMeasurementsTrend.substring(2, 4) + nbMeasurementsTrend.substring(0, 2), 16);
            }
            catch (Exception e) {
                // Also clears the fields that were set before the failing step, so a short string
                // never leaves a partly filled status.
                this.performance = null;
                this.numberMeasurementsPerformance = null;
                this.trend = null;
                this.numberMeasurementsTrend = null;
            }
        } else {
            this.performance = null;
            this.numberMeasurementsPerformance = null;
            this.trend = null;
            this.numberMeasurementsTrend = null;
        }
    }

    public ebpmsPerformance getPerformance() {
        return performance;
    }

    public Integer getNumberMeasurementsPerformance() {
        return numberMeasurementsPerformance;
    }

    public ebpmsPerformanceTrend getTrend() {
        return trend;
    }

    public Integer getNumberMeasurementsTrend() {
        return numberMeasurementsTrend;
    }

    /**
     * All four fields hold immutable enum or Integer values, so copying the references is enough.
     */
    public EbpmsLightStatus getCopy() {
        EbpmsLightStatus tmp = new EbpmsLightStatus();
        tmp.performance = this.performance;
        tmp.numberMeasurementsPerformance = this.numberMeasurementsPerformance;
        tmp.trend = this.trend;
        tmp.numberMeasurementsTrend = this.numberMeasurementsTrend;
        return tmp;
    }

}
