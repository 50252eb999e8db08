/*
 * Event that carries no data; its type alone is the whole message.
 */
package eu.ralvara.app.event;

public class TempLogUpdateEvent {

    public TempLogUpdateEvent() {
    }

}
