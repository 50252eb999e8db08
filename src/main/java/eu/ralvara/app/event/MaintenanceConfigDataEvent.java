/*
 * Wraps a GWProConfig object; the field is set by the constructor and returned by getGwProConfig
 * without copying.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.GWProConfig;

public class MaintenanceConfigDataEvent {
    private GWProConfig gwProConfig;

    public MaintenanceConfigDataEvent( GWProConfig gwProConfig ) {
        this.gwProConfig = gwProConfig;
    }

    public GWProConfig getGwProConfig() {
        return gwProConfig;
    }
}
