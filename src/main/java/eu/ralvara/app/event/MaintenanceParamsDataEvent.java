/*
 * Wraps a GWProParams object; the field is set by the constructor and read back through
 * getGwProParams.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.GWProParams;

public class MaintenanceParamsDataEvent {
    private GWProParams gwProParams;

    public MaintenanceParamsDataEvent( GWProParams gwProParams ) {
        this.gwProParams = gwProParams;
    }

    public GWProParams getGwProParams() {
        return gwProParams;
    }
}
