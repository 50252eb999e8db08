/*
 * Carries only a String id, stored by the constructor and returned unchanged.
 */
package eu.ralvara.app.event;

public class AlertRevokedEvent {
    private String id;

    public AlertRevokedEvent(String id){
        this.id = id;
    }

    public String getId(){
        return this.id;
    }
}
