/*
 * Carries an int result code in a public final field, fixed at construction.
 */
package eu.ralvara.app.event;

public class ChecklistItemPhotoTakenEvent {

    public final int resultCode;

    public ChecklistItemPhotoTakenEvent(int resultCode) {
        this.resultCode = resultCode;
    }
}
