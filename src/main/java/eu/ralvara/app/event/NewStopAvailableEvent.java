/*
 * Carries a tour id String, stored by the constructor and returned by getTourId.
 */
package eu.ralvara.app.event;

public class NewStopAvailableEvent {
    private String tourId;

    public NewStopAvailableEvent(String tourId){
        this.tourId = tourId;
    }

    public String getTourId(){
        return tourId;
    }
}
