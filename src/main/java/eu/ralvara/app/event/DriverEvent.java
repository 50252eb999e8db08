/*
 * Wraps a Driver object; the constructor stores it and getDriver returns it.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Driver;

public class DriverEvent {
    private Driver driver;

    public DriverEvent( Driver driver ) {
        this.driver = driver;
    }

    public Driver getDriver() {
        return driver;
    }
}
