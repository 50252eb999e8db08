/*
 * Carries a trailer as a plain string, set at construction and read back by getTrailer.
 */
package eu.ralvara.app.event;

public class TrailerSelectedEvent {
    private String trailer;

    public TrailerSelectedEvent(String trailer) {
        this.trailer = trailer;
    }

    public String getTrailer() {
        return trailer;
    }
}
