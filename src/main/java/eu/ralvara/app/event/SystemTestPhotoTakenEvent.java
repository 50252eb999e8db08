/*
 * Carries an int result code in a public final field, fixed at construction.
 */
package eu.ralvara.app.event;

public class SystemTestPhotoTakenEvent {

    public final int resultCode;

    public SystemTestPhotoTakenEvent(int resultCode) {
        this.resultCode = resultCode;
    }

}
