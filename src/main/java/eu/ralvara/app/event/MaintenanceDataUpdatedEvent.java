/*
 * Carries no data; each construction writes a debug log line under the tag "MaintDatUpdEvent".
 */
package eu.ralvara.app.event;

import android.util.Log;

public class MaintenanceDataUpdatedEvent {
    public MaintenanceDataUpdatedEvent(){
        Log.d("MaintDatUpdEvent", "Stepp zzzzzzzzzz: constructor UpdateEvent");
    }
}
