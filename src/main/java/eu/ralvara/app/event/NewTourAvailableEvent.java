/*
 * Carries a tour id String, stored by the constructor and returned by getTourId.
 */
package eu.ralvara.app.event;

public class NewTourAvailableEvent {
    private String tourId;

    public NewTourAvailableEvent(String tourId){
        this.tourId = tourId;
    }

    public String getTourId(){
        return tourId;
    }
}
