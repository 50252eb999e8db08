/*
 * Carries one TourStop, set in the constructor and returned as is by getTourStop.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.TourStop;

public class TourStopEvent {

    private TourStop tourStop;

    public TourStopEvent(TourStop tourStop) {
        this.tourStop = tourStop;
    }

    public TourStop getTourStop() {
        return tourStop;
    }
}
