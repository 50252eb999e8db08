/*
 * Carries one truckbox string, set at construction; the getter that returns it is named
 * getTrailer.
 */
package eu.ralvara.app.event;

public class TruckboxConfigEvent {
    private String truckbox;

    public TruckboxConfigEvent(String truckbox) {
        this.truckbox = truckbox;

    }

    public String getTrailer() {
        return truckbox;
    }
}
