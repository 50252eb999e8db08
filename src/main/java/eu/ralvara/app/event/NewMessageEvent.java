/*
 * Carries a message id String, stored by the constructor and returned unchanged.
 */
package eu.ralvara.app.event;

public class NewMessageEvent {
    private String id;

    public NewMessageEvent(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
