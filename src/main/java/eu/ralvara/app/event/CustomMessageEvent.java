/*
 * Carries a free-text message String, stored by the constructor and returned unchanged.
 */
package eu.ralvara.app.event;

public class CustomMessageEvent {
    private String message;

    public CustomMessageEvent(String message){
        this.message = message;
    }
    public String getMessage(){
        return this.message;
    }
}
