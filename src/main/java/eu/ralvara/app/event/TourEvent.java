/*
 * Carries one Tour, set in the constructor and read back by getTour.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Tour;

public class TourEvent
{
    private Tour tour;

    public TourEvent(Tour tour)
    {
        this.tour = tour;
    }

    public Tour getTour()
    {
        return tour;
    }
}
