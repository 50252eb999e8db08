/*
 * Carries a single boolean outcome, stored by the constructor and returned by isSuccess.
 */
package eu.ralvara.app.event;

public class LogoutEvent {
    private boolean success;

    public LogoutEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
