/*
 * Carries a login outcome as a success flag plus a driver id String.
 */
package eu.ralvara.app.event;

public class LoginEvent {
    private boolean success;
    private String driverId;

    /**
     * The two values are stored independently; nothing checks that driverId is set when success is
     * true or empty when it is false.
     */
    public LoginEvent(boolean success, String driverId) {
        this.success = success;
        this.driverId = driverId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDriverId() {
        return driverId;
    }
}
