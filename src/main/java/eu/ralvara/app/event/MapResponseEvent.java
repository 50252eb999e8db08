/*
 * Wraps a MapDataFormat response; the constructor stores it and getMapResponse returns that same
 * reference.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.MapDataFormat;

public class MapResponseEvent {

    private MapDataFormat mapResponse;


    public MapDataFormat getMapResponse() {
        return mapResponse;
    }


    public MapResponseEvent(MapDataFormat mapResponse) {
        this.mapResponse = mapResponse;
    }
}
