package eu.ralvara.app.event;

/**
 * This EventBus event is to tell that there is a new system notification
 */

public class NewSysNotificationEvent {
    /**
     * Sets nothing, so every instance is interchangeable and signals by type alone.
     */
    public NewSysNotificationEvent() {
    }

}
