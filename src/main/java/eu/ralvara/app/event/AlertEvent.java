/*
 * Wraps an Alert in an event; the constructor stores it and getAlert returns that same reference.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Alert;

public class AlertEvent {
    private Alert alert;

    public AlertEvent(Alert alert){
        this.alert = alert;
    }

    public Alert getAlert(){
        return this.alert;
    }
}
