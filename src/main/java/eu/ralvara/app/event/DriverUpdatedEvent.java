package eu.ralvara.app.event;

/**
 * Event to communicate that Driver data has been updated
 */

public class DriverUpdatedEvent {

    /**
     * Sets nothing, so every instance of this event is interchangeable.
     */
    public DriverUpdatedEvent() {

    }
}
