/*
 * Pairs a time unit with a single-point location, time first and then position in both directions,
 * passing the running bit offset from one to the next.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class MOTimeLocationUnit {
    /**
     * Both parts are created with the object, so either format method can be called without
     * further setup.
     */
    public TimeUnit timeUnit = new TimeUnit();
    public MOLocationUnit positionUnit = new MOLocationUnit();

    public MOTimeLocationUnit () {
    }

    public int formatUnitIn(ArrayList<Short> message, int start){
        //Time
        start = this.timeUnit.formatUnit(message, start);
        //Position
        start = this.positionUnit.formatUnitIn(message, start);
        return start;
    }

    public int formatUnitOut(ArrayList<Short> message, int start, boolean highResolution, int areaType){
        //Time
        start = this.timeUnit.formatUnit(message, start);
        //Position
        start = this.positionUnit.formatUnitOut(message, start, highResolution, areaType);
        return start;
    }
}
